/*
 * Ends fusi_devices_search with a FusiDeviceInfo reference, a count and an error.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnFusiDeviceSearchFinishedCallback extends Callback {
    void invoke(FusiDeviceInfo.ByReference deviceInfo, int count, FusiError.ByReference error);
}
