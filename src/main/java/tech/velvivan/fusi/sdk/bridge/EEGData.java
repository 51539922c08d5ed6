/*
 * JNA mirror of a native EEG block: a sample count, a data pointer, a sample rate and a pga value.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGData extends Structure {
    public static class ByReference extends EEGData implements Structure.ByReference {}

    public int size;
    public Pointer data;
    public double sample_rate;
    public double pga;

    /**
     * JNA lays out the fields in exactly this order.
     */
    @Override
    public List getFieldOrder() {
        return Arrays.asList("size", "data", "sample_rate", "pga");
    }
}
