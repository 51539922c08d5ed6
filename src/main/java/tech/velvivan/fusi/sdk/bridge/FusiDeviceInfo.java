/*
 * JNA mirror of a native device description holding mac, name and ip strings; Focus1Headband fills
 * a ByValue copy of it to create a device handle.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class FusiDeviceInfo extends Structure {
    public String mac;
    public String name;
    public String ip;

    public static class ByValue extends FusiDeviceInfo implements Structure.ByValue { }
    public static class ByReference extends FusiDeviceInfo implements Structure.ByReference { }

    @Override
    public List getFieldOrder() {
        return Arrays.asList("mac", "name", "ip");
    }
}
