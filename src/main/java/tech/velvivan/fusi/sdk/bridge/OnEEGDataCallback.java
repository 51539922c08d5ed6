/*
 * Native callback passing a device MAC and its EEGData by reference.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnEEGDataCallback extends Callback {
    void invoke(String deviceMac, EEGData.ByReference data);
}
