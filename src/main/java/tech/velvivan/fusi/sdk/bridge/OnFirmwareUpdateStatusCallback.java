package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * Reports the update status, or a negative error code, and the progress for the device with the
 * given MAC.
 */
public interface OnFirmwareUpdateStatusCallback extends Callback {
    void invoke(String mac, int otaStatus, int progress);
}
