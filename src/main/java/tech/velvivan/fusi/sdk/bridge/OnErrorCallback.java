/*
 * Native callback passing a device MAC and a FusiError by value.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Callback;

public interface OnErrorCallback extends Callback {
    void invoke(String deviceMac, FusiError.ByValue error);
}
