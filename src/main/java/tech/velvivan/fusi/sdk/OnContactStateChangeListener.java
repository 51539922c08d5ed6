/*
 * Callback receiving the new contact state as a raw int code.
 */
package tech.velvivan.fusi.sdk;

public interface OnContactStateChangeListener {
    void onContactStateChange(int state);
}
