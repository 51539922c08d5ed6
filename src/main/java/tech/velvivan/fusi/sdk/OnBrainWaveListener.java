/*
 * Callback receiving each BrainWave object of six band values.
 */
package tech.velvivan.fusi.sdk;

public interface OnBrainWaveListener {
    void onBrainWave(BrainWave brainWave);
}
