/*
 * Callback receiving a list of Wifi hotspot entries.
 */
package tech.velvivan.fusi.sdk;

import java.util.List;

public interface OnFoundWifiListener {
    void onFoundWifi(List<Wifi> wifiList);
}
