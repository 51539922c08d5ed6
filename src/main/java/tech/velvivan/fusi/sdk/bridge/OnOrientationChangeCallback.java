/*
 * Native callback passing a device MAC and an integer orientation code.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnOrientationChangeCallback extends Callback {
    void invoke(String deviceMac, int orientation);
}
