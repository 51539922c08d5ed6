/*
 * Listener for Focus1Headband connectivity, contact, attention and meditation updates, each posted
 * through MainThreadHandler.
 */
package tech.velvivan.headband_sdk.focus1;

public interface Focus1HeadbandDelegate {

    void onConnectivityChanged(HeadbandConnectivity newConnectivity);
    void onContactStateChange(HeadbandContactState newContactState);
    void onAttention(double attention);
    void onMeditation(double meditation);
}
