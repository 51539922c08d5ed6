/*
 * Callback receiving each EEG block with its rate and pga.
 */
package tech.velvivan.fusi.sdk;

public interface OnEEGListener {
    void onEEG(EEG eeg);
}
