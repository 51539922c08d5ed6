/*
 * Holds one block of samples together with its sample rate and pga value; the array is stored and
 * returned as the same reference, so callers share it.
 */
package tech.velvivan.fusi.sdk;

public class EEG {

    private final double sampleRate;

    private final double[] data;

    private final double pga;

    public EEG(double sampleRate, double[] data, double pga) {
        this.sampleRate = sampleRate;
        this.data = data;
        this.pga = pga;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public double[] getData() {
        return data;
    }

    public double getPga() {
        return pga;
    }
}
