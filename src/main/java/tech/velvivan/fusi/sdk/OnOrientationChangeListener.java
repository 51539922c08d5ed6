/*
 * Callback receiving the new orientation as a raw int code.
 */
package tech.velvivan.fusi.sdk;

public interface OnOrientationChangeListener {
    void onOrientationChange(int orientation);
}
