/*
 * Two callbacks: stage reports arrive as FirmwareUpdateStatus and failures as FusiHeadbandError.
 */
package tech.velvivan.fusi.sdk;

public interface OnFirmwareUpdateListener {
    void onUpdate(FirmwareUpdateStatus updateStatus);
    void onError(FusiHeadbandError error);
}
