/*
 * Serializable value object for one hotspot, holding its SSID, MAC address and encryption type as
 * plain strings fixed at construction. All of its fields are Strings, so default Java
 * serialization needs no extra handling. toString quotes each field and prints null for any field
 * that is missing.
 */
package tech.velvivan.fusi.sdk;

import java.io.Serializable;

public class Wifi implements Serializable {
    /**
     * wifi hotspot name
     */
    private final String ssid;

    /**
     * wifi hotspot mac address
     */
    private final String mac;

    /**
     * wifi hotspot encryption type
     */
    private final String encryption;

    public Wifi(String ssid, String mac, String encryption) {
        this.ssid = ssid;
        this.mac = mac;
        this.encryption = encryption;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMac() {
        return mac;
    }

    public String getEncryption() {
        return encryption;
    }

    @Override
    public String toString() {
        return "Wifi{" +
                "ssid='" + ssid + '\'' +
                ", mac='" + mac + '\'' +
                ", encryption='" + encryption + '\'' +
                '}';
    }
}
