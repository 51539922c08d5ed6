/*
 * Native warning carrying only a MAC, registered through set_powerband_noise_callback.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnSignalQualityWarningCallback extends Callback {
    void invoke(String deviceMac);
}
