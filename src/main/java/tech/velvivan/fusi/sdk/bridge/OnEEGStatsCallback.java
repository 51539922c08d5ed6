/*
 * Native callback passing a device MAC and its EEGStats by reference.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnEEGStatsCallback extends Callback {
    void invoke(String deviceMac, EEGStats.ByReference data);
}
