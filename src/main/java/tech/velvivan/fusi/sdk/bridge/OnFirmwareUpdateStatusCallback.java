package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Reports the device mode and update status for the device with the given MAC.
 */
public interface OnFirmwareUpdateStatusCallback extends Callback {
    void invoke(String mac, int device_mode, int status);
}
