package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

/**
 * state is an ordinal of HeadbandConnectivity where Focus1Headband consumes it.
 */
public interface OnConnectionChangeCallback extends Callback {
    void invoke(String deviceMac, int state);
}
