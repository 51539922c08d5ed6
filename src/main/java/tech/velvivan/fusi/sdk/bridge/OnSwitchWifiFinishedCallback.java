/*
 * Reports that fusi_switch_wifi has finished, as one integer code.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnSwitchWifiFinishedCallback extends Callback {
    void invoke(int code);
}
