/*
 * Native callback signalling a signal-quality warning, passing only the device identifier.
 */
package tech.velvivan.headband_sdk.focus1;

import com.sun.jna.Callback;

interface OnSignalQualityWarningCallback extends Callback {
    void invoke(String identifier);
}
