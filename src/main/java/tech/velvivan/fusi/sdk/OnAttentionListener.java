/*
 * Callback receiving one attention value as a double.
 */
package tech.velvivan.fusi.sdk;

public interface OnAttentionListener {
    void onAttention(double attention);
}
