/*
 * Ends fusi_scan_wifi with a WifiInfo reference, a count and an error.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnWifiScanFinishedCallback extends Callback {
    void invoke(WifiInfo.ByReference wifiinfo, int count, FusiError.ByReference fusiError);
}
