/*
 * Same shape as FusiDeviceMap, but stores native device Pointers keyed by MAC; has tells a stored
 * null apart from a missing key, which get alone cannot.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

public class FusiDevicePointerMap {
    private static Map<String, Pointer> devicePointerMap = new HashMap<>();

    public static Pointer get(String mac){
        return devicePointerMap.get(mac);
    }

    public static void set(String mac, Pointer devicePointer){
        devicePointerMap.put(mac, devicePointer);
    }

    public static boolean has(String mac){
        return devicePointerMap.containsKey(mac);
    }

    public static void remove(String mac) { devicePointerMap.remove(mac); }
}
