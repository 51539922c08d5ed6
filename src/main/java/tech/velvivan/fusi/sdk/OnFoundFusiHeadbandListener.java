/*
 * Receives the search result list, which FusiSDK delivers even when it is empty.
 */
package tech.velvivan.fusi.sdk;

import java.util.List;

public interface OnFoundFusiHeadbandListener {
    void onFoundFusiHeadband(List<FusiHeadband> headbands);
}
