/*
 * Native callback delivering a device's meditation value as a double, with its identifier.
 */
package tech.velvivan.headband_sdk.focus1;

import com.sun.jna.Callback;

interface OnMeditationCallback extends Callback {
    void invoke(String identifier, double meditation);
}
