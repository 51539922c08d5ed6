package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * state is an ordinal of HeadbandContactState where Focus1Headband consumes it.
 */
public interface OnDeviceContactStateCallback extends Callback {
    void invoke(String deviceMac, int state);
}
