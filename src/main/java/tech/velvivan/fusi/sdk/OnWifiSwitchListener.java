/*
 * Callback receiving the boolean result of a Wi-Fi switch.
 */
package tech.velvivan.fusi.sdk;

public interface OnWifiSwitchListener {
    void onWifiSwitch(boolean result);
}
