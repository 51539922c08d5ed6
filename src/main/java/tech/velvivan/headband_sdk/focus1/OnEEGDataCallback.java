/*
 * Native callback handing over a device's EEG data as a structure passed by reference.
 */
package tech.velvivan.headband_sdk.focus1;

import com.sun.jna.Callback;

interface OnEEGDataCallback extends Callback {
    void invoke(String identifier, EEGData.ByReference data);
}
