/*
 * Native callback reporting a device error, with the FusiError structure passed by value.
 */
package tech.velvivan.headband_sdk.focus1;

import com.sun.jna.Callback;

import tech.velvivan.fusi.sdk.bridge.FusiError;

interface OnErrorCallback extends Callback {
    void invoke(String identifier, FusiError.ByValue error);
}
