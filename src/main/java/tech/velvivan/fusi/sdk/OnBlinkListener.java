/*
 * Callback that takes no arguments and signals a blink event.
 */
package tech.velvivan.fusi.sdk;

public interface OnBlinkListener {
    void onBlink();
}
