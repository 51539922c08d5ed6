/*
 * Native callback reporting a device's connection state as an integer, with its identifier.
 */
package tech.velvivan.headband_sdk.focus1;

import com.sun.jna.Callback;

interface OnConnectionChangeCallback extends Callback {
    void invoke(String identifier, int connectionState);
}
