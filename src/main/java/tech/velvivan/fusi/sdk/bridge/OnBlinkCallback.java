/*
 * Native blink notification carrying only the device MAC string.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnBlinkCallback extends Callback {
    void invoke(String deviceMac);
}
