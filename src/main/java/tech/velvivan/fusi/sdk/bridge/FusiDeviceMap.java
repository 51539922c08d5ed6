/*
 * Process-wide registry from a MAC string to its FusiHeadband, held in one static HashMap; set
 * replaces any earlier entry for that MAC, and get returns null when none exists.
 */
package tech.velvivan.fusi.sdk.bridge;

import java.util.HashMap;
import java.util.Map;

import tech.velvivan.fusi.sdk.FusiHeadband;

public class FusiDeviceMap {
    private static Map<String, FusiHeadband> headbandMap = new HashMap<>();

    public static FusiHeadband get(String mac){
        return headbandMap.get(mac);
    }

    public static void set(String mac, FusiHeadband fusiHeadband){
        headbandMap.put(mac, fusiHeadband);
    }

    public static boolean has(String mac){
        return headbandMap.containsKey(mac);
    }

    public static void remove(String mac) { headbandMap.remove(mac); }
}
