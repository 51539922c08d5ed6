/*
 * Receives an attention value from native code for a device MAC.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnAttentionCallback extends Callback {
    void invoke(String deviceMac, double attention);
}
