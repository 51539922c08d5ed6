/*
 * JNA mirror of a Wi-Fi network entry with ssid, mac, encryption and password strings;
 * fusi_switch_wifi takes it by value, and scan results arrive by reference together with a count.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class WifiInfo extends Structure {
    public String ssid;
    public String mac;
    public String encryption;
    public String password;

    public static class ByValue extends WifiInfo implements Structure.ByValue { }
    public static class ByReference extends WifiInfo implements Structure.ByReference { }

    @Override
    public List getFieldOrder() {
        return Arrays.asList("ssid", "mac", "encryption", "password");
    }
}
