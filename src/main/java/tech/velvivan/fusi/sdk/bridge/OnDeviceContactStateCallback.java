package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * state is one of the DeviceContactState codes.
 */
public interface OnDeviceContactStateCallback extends Callback {
    void invoke(String deviceMac, int state);
}
