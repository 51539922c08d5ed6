package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * state is one of the DeviceConnectionState codes.
 */
public interface OnConnectionChangeCallback extends Callback {
    void invoke(String deviceMac, int state);
}
