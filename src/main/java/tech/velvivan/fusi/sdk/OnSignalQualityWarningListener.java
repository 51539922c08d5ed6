/*
 * Callback that takes no arguments and raises a signal-quality warning.
 */
package tech.velvivan.fusi.sdk;

public interface OnSignalQualityWarningListener {
    void onWarning();
}
