/*
 * Drives one headband through the native SDK at FusiSDK.shared. connect creates a native handle
 * for the MAC on first use, keeps it in a static map shared by all instances, registers callbacks
 * and starts connecting; disconnect reports DISCONNECTED, unsets the callbacks and drops the
 * handle. Other operations look the handle up by MAC and return a sentinel when none is stored.
 * Native callbacks update connectivity and contactState, then post to the delegate through
 * MainThreadHandler.
 */
package tech.velvivan.headband_sdk.focus1;

import android.util.Log;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

import tech.velvivan.fusi.sdk.MainThreadHandler;
import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo;
import tech.velvivan.fusi.sdk.bridge.FusiError;

public class Focus1Headband {
    private static final String TAG = "Focus1";

    final String mac;
    final String name;
    final String ip;
    /**
     * May be null; each callback checks for null and then only logs.
     */
    final Focus1HeadbandDelegate delegate;

    /**
     * Changed only by the connection callback and by disconnect; connect treats any value other
     * than DISCONNECTED as already connected.
     */
    private HeadbandConnectivity connectivity = HeadbandConnectivity.DISCONNECTED;
    /**
     * Holds the last contact state reported by native code, starting at NO_CONTACT.
     */
    private HeadbandContactState contactState = HeadbandContactState.NO_CONTACT;

    /**
     * Static, so every instance with the same MAC shares one native handle; an entry lives from
     * the first connect until disconnect removes it.
     */
    private static Map<String, Pointer> devicePointerMap = new HashMap<>();

    Focus1Headband(String mac, String name, String ip, Focus1HeadbandDelegate delegate) {
        this.mac = mac;
        this.name = name;
        this.ip = ip;
        this.delegate = delegate;
    }

    void connect() {
        // A second connect on a live device creates no new handle and only re-reports the current
        // state to the delegate.
        if (connectivity != HeadbandConnectivity.DISCONNECTED) {
            Log.i(TAG, "Device already connected");
            // Not null here, because connectivity leaves DISCONNECTED only once this callback has
            // run.
            this.onConnectionChangeNativeCallback.invoke(this.mac, connectivity.ordinal());
            return;
        }

        Pointer devicePointer;
        // A handle left by an earlier connect is reused, so impedance testing is switched on below
        // only for a newly created handle.
        if (devicePointerMap.containsKey(this.mac)) {
            devicePointer = devicePointerMap.get(this.mac);
        } else {
            FusiDeviceInfo.ByValue fusiDeviceInfo = new FusiDeviceInfo.ByValue();
            fusiDeviceInfo.mac = mac;
            fusiDeviceInfo.name = name;
            fusiDeviceInfo.ip = ip;
            devicePointer = FusiSDK.shared.fusi_device_create(fusiDeviceInfo);
            devicePointerMap.put(this.mac, devicePointer);
            // Must come after the put, because setImpedanceTestEnabled looks the handle up in
            // devicePointerMap and would otherwise only log.
            setImpedanceTestEnabled(true);
        }

        // Builds the callbacks before fusi_connect, so the connection callback passed there is not
        // null; this repeats on every connect, even with a reused handle.
        setDelegate(devicePointer);

        Log.i(TAG, "connecting...");
        // The result arrives later through onConnectionChangeNativeCallback, which sets
        // connectivity; the returned int is ignored.
        FusiSDK.shared.fusi_connect(devicePointer, onConnectionChangeNativeCallback, 1);
    }

    /**
     * If already disconnected, this only re-reports the state, once a connect has created the
     * callbacks. Otherwise it notifies DISCONNECTED before dropping the callbacks and the handle.
     */
    void disconnect() {
        Pointer devicePointer = null;
        if (connectivity == HeadbandConnectivity.DISCONNECTED) {
            Log.i(TAG, "Device is already disconnected...");
            if (onConnectionChangeNativeCallback != null)
                this.onConnectionChangeNativeCallback.invoke(this.mac, connectivity.ordinal());
            return;
        }

        Log.i(TAG, "disconnecting...");
        // The handle can be missing here when another instance with the same MAC has already
        // disconnected, since the map is shared.
        if (devicePointerMap.containsKey(this.mac)) {
            devicePointer = devicePointerMap.get(this.mac);
            FusiSDK.shared.fusi_disconnect(devicePointer);
        } else {
            Log.i(TAG, "devicePointerMap already cleared this device");
        }

        // Invoking the callback directly means the delegate hears DISCONNECTED even if native code
        // reports nothing; the ordinal maps back to the same enum value.
        connectivity = HeadbandConnectivity.DISCONNECTED;
        this.onConnectionChangeNativeCallback.invoke(this.mac, connectivity.ordinal());

        if (devicePointer != null) {
            // Runs after the notification above, so the handle stops calling into this instance's
            // callbacks.
            removeDelegate(devicePointer);
        }
        // With the entry gone, the next connect creates a fresh handle through fusi_device_create.
        devicePointerMap.remove(this.mac);
    }

    void setLEDColor(int r, int g, int b) {
        if (devicePointerMap.containsKey(this.mac)) {
            Log.d(TAG, "setLEDColor");
            Pointer devicePointer = devicePointerMap.get(this.mac);
            // Packs r, g and b into the top three bytes and leaves the low byte zero: r=255,
            // g=128, b=0 gives 0xFF800000, a negative int.
            FusiSDK.shared.fusi_set_forehead_led_color(devicePointer, (r << 24 | (g << 16) | (b << 8)));
        } else {
            Log.i(TAG, "setLEDColor, devicePointerMap not found device");
        }
    }

    /**
     * The native call is skipped without a handle; this getter and getFirmwareInfo then return an
     * empty string.
     */
    String getFirmwareVersion() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            return FusiSDK.shared.get_firmware_version(devicePointer);
        } else {
            Log.i(TAG, "FusiHeadband:Calling getFirmwareVersion before connect");
            return "";
        }
    }

    String getFirmwareInfo() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            return FusiSDK.shared.get_firmware_info(devicePointer);
        } else {
            Log.i(TAG, "FusiHeadband:Calling getFirmwareInfo before connect");
            return "";
        }
    }

    Double getBatteryLevel() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            Double batteryLevel = FusiSDK.shared.get_battery_level(devicePointer);
            Log.i(TAG, "getBatteryLevel=" + String.valueOf(batteryLevel));
            return batteryLevel;
        } else {
            Log.i(TAG, "FusiHeadband:Calling getBatteryLevel before connect");
            return -1d;
        }
    }

    int getDeviceMode() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            return FusiSDK.shared.get_device_mode(devicePointer);
        } else {
            Log.i(TAG, "FusiHeadband:Calling getDeviceMode before connect");
            // -1 when no handle exists; otherwise the native mode code is returned unchanged.
            return -1;
        }
    }

    Double getAlphaPeak() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            Double alphaPeak = FusiSDK.shared.get_alpha_peak(devicePointer);
            // Callers get three kinds of result: a positive peak as is, null for a native value of
            // zero or below, and -1 with no handle.
            return (alphaPeak > 0) ? alphaPeak : null;
        } else {
            Log.i(TAG, "FusiHeadband:Calling getAlphaPeak before connect");
            return -1d;
        }
    }

    public boolean isImpedanceTestEnabled() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            // Any positive native int counts as enabled, and zero or a negative value as disabled.
            return FusiSDK.shared.is_impedance_test_enabled(devicePointer) > 0;
        } else {
            Log.i(TAG, "FusiHeadband:Calling isImpedanceTestEnabled before connect");
            return false;
        }
    }

    public void setImpedanceTestEnabled(boolean isEnabled) {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            // The boolean reaches native code as 1 or 0; without a handle the call is only logged.
            FusiSDK.shared.set_impedance_test_enabled(devicePointer, isEnabled ? 1 : 0);
        } else {
            Log.i(TAG, "FusiHeadband:Calling setImpedanceTestEnabled before connect");
        }
    }

    public boolean isCharging() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            return FusiSDK.shared.is_charging(devicePointer) > 0;
        } else {
            Log.i(TAG, "FusiHeadband:Calling isCharging before connect");
            return false;
        }
    }

    public int getDeviceOrientation() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            return FusiSDK.shared.get_device_orientation(devicePointer);
        } else {
            Log.i(TAG, "FusiHeadband:Calling getDeviceOrientation before connect");
            return -1;
        }
    }

    public int getDeviceContactState() {
        if (devicePointerMap.containsKey(this.mac)) {
            Pointer devicePointer = devicePointerMap.get(this.mac);
            return FusiSDK.shared.get_device_contact_state(devicePointer);
        } else {
            Log.i(TAG, "FusiHeadband:Calling getDeviceContactState before connect");
            // Without a handle it returns NO_CONTACT's ordinal, the same encoding the contact
            // callback decodes with values().
            return HeadbandContactState.NO_CONTACT.ordinal();
        }
    }

    /**
     * Nulls the connection callback and the five callbacks that setDelegate registers, so native
     * code stops calling these objects.
     */
    void removeDelegate(Pointer devicePtr) {
        // To remove the callbacks we unset them
        FusiSDK.shared.set_device_connection_callback(devicePtr, null);
        FusiSDK.shared.set_device_contact_state_callback(devicePtr, null);
        FusiSDK.shared.set_attention_callback(devicePtr, null);
        FusiSDK.shared.set_meditation_callback(devicePtr, null);
        FusiSDK.shared.set_powerband_noise_callback(devicePtr, null);
        FusiSDK.shared.set_error_callback(devicePtr, null);
    }

    /**
     * Kept in fields so the callback objects stay reachable while native code holds them; each
     * connect replaces all six.
     */
    private OnConnectionChangeCallback onConnectionChangeNativeCallback;
    private OnDeviceContactStateCallback onContactStateChangeNativeCallback;
    private OnAttentionCallback onAttentionNativeCallback;
    private OnMeditationCallback onMeditationNativeCallback;
    private OnSignalQualityWarningCallback onSignalQualityWarningNativeCallback;
    private OnErrorCallback onErrorNativeCallback;

    /**
     * Builds new callback objects on each call and registers five of them on devicePtr; connect
     * passes the connection callback to fusi_connect itself.
     */
    void setDelegate(Pointer devicePtr) {
        onConnectionChangeNativeCallback = new OnConnectionChangeCallback(){
            @Override
            public void invoke(String deviceMac, final int state) {
                // The native int is used as an ordinal, so native codes must follow
                // HeadbandConnectivity's declaration order; a code outside that range throws
                // ArrayIndexOutOfBoundsException here.
                connectivity = HeadbandConnectivity.values()[state];
                Log.i(TAG, "OnConnectivityCallback=" + connectivity.name());

                if (delegate != null) {
                    // Listener calls are posted to the main thread with the state this callback
                    // received, so rapid changes are each delivered in order.
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onConnectivityChanged(HeadbandConnectivity.values()[state]);
                        }
                    });
                }
            }
        };

        onContactStateChangeNativeCallback = new OnDeviceContactStateCallback(){
            @Override
            public void invoke(String deviceMac, final int state) {
                // Same ordinal mapping as the connection callback, against HeadbandContactState's
                // declaration order.
                contactState = HeadbandContactState.values()[state];
                Log.i(TAG, "OnContactStateCallback=" + contactState.name());

                if (delegate != null) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onContactStateChange(HeadbandContactState.values()[state]);
                        }
                    });
                }
            }
        };

        onAttentionNativeCallback = new OnAttentionCallback(){
            @Override
            public void invoke(String deviceMac, final double value) {
                Log.i(TAG, "OnAttentionCallback=" + String.valueOf(value));

                if (delegate != null) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onAttention(value);
                        }
                    });
                }
            }
        };

        onMeditationNativeCallback = new OnMeditationCallback(){
            @Override
            public void invoke(String deviceMac, final double value) {
                Log.i(TAG, "OnMeditationCallback=" + String.valueOf(value));

                if (delegate != null) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            delegate.onMeditation(value);
                        }
                    });
                }
            }
        };

        // Only logs; the delegate has no method for this warning, so it goes no further.
        onSignalQualityWarningNativeCallback = new OnSignalQualityWarningCallback(){

            @Override
            public void invoke(String deviceMac) {
                Log.i(TAG, "OnSignalQualityWarningCallback");
            }
        };

        onErrorNativeCallback = new OnErrorCallback(){

            @Override
            public void invoke(String deviceMac, FusiError.ByValue error) {
                // Only the message is logged; the error code is not read.
                Log.i(TAG, "OnErrorCallback=" + error.message);
            }
        };

        FusiSDK.shared.set_device_contact_state_callback(devicePtr, onContactStateChangeNativeCallback);
        FusiSDK.shared.set_attention_callback(devicePtr, onAttentionNativeCallback);
        FusiSDK.shared.set_meditation_callback(devicePtr, onMeditationNativeCallback);
        FusiSDK.shared.set_powerband_noise_callback(devicePtr, onSignalQualityWarningNativeCallback);
        FusiSDK.shared.set_error_callback(devicePtr, onErrorNativeCallback);
    }
}
