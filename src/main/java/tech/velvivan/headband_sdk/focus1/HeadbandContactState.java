package tech.velvivan.headband_sdk.focus1;

/**
 * Ordinals are the native codes of DeviceContactState.
 */
public enum HeadbandContactState {
    /**
     * CONTACT is 0, NO_CONTACT 1 and CHECKING_CONTACT_STATE 2. Inserting or reordering constants
     * shifts them.
     */
    CONTACT,
    NO_CONTACT,
    CHECKING_CONTACT_STATE
}
