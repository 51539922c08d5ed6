/*
 * Callback receiving the new connection state as a raw int.
 */
package tech.velvivan.fusi.sdk;

public interface OnConnectionChangeListener {
    void onConnectionChange(int state);
}
