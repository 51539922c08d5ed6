/*
 * Callback receiving a FusiHeadbandError; searchHeadbands uses it when a search fails.
 */
package tech.velvivan.fusi.sdk;

public interface OnErrorListener {
    void onError(FusiHeadbandError error);
}
