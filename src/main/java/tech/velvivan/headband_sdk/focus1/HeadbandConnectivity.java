package tech.velvivan.headband_sdk.focus1;

/**
 * Ordinals are the native codes of DeviceConnectionState.
 */
public enum HeadbandConnectivity {
    /**
     * The ordinals are the codes: CONNECTING 0 to DISCONNECTED 3. Inserting or reordering
     * constants shifts them.
     */
    CONNECTING,
    CONNECTED,
    INTERRUPTED,
    DISCONNECTED
}
