/*
 * JNA mirror of native EEG statistics: a device pointer followed by six double values named delta
 * through gamma, delivered through OnEEGStatsCallback.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class EEGStats extends Structure{
    public static class ByReference extends EEGStats implements Structure.ByReference {}

    public Pointer device;
    public double delta, theta, alpha, lowBeta, highBeta, gamma;

    @Override
    public List getFieldOrder() {
        return Arrays.asList("device", "delta", "theta", "alpha", "lowBeta", "highBeta", "gamma");
    }
}
