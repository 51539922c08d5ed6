/*
 * Same layout as the bridge EEGData, but package-private to focus1: a count, a data pointer, a
 * sample rate and a pga value, in this JNA field order.
 */
package tech.velvivan.headband_sdk.focus1;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

class EEGData extends Structure {
    public static class ByReference extends EEGData implements Structure.ByReference {}

    public int size;
    public Pointer data;
    public double sample_rate;
    public double pga;

    @Override
    public List getFieldOrder() {
        return Arrays.asList("size", "data", "sample_rate", "pga");
    }
}
