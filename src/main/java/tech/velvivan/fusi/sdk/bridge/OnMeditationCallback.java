/*
 * Receives a meditation value from native code for a device MAC.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnMeditationCallback extends Callback {
    void invoke(String deviceMac, double meditation);
}
