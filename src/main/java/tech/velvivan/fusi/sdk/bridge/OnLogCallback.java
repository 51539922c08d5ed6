/*
 * Receives log strings; registered globally through set_log_callback, not per device.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnLogCallback extends Callback {
    void invoke(String message);
}
