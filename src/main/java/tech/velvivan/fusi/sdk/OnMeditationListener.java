/*
 * Callback receiving one meditation value as a double.
 */
package tech.velvivan.fusi.sdk;

public interface OnMeditationListener {
    void onMeditation(double meditation);
}
