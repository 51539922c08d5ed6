/*
 * Holds one reading of six band values, set once through the constructor and read back through the
 * getters; nothing is computed or checked, so any double, including NaN or a negative value,
 * passes through unchanged.
 */
package tech.velvivan.fusi.sdk;

public class BrainWave {
    private final double delta;
    private final double theta;
    private final double alpha;
    private final double lowBeta;
    private final double highBeta;
    private final double gamma;

    public BrainWave(double delta, double theta, double alpha, double lowBeta, double highBeta, double gamma) {
        this.delta = delta;
        this.theta = theta;
        this.alpha = alpha;
        this.lowBeta = lowBeta;
        this.highBeta = highBeta;
        this.gamma = gamma;
    }

    public double getDelta() {
        return delta;
    }

    public double getTheta() {
        return theta;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getLowBeta() {
        return lowBeta;
    }

    public double getHighBeta() {
        return highBeta;
    }

    public double getGamma() {
        return gamma;
    }
}
