/*
 * Binds the native fusisdk library through JNA so Java code can drive a headband device.
 * fusi_device_create returns an opaque Pointer handle that every other call takes: connecting,
 * registering callbacks, setting the LED, and querying battery, firmware, orientation and contact
 * state. fusi_device_dispose takes that handle to release it. JNA resolves each method by name, so
 * names and parameter types must match the native symbols exactly.
 */
package tech.velvivan.headband_sdk.focus1;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo;

public interface FusiSDK extends Library {
    /**
     * Loaded once, when the interface is first initialized; if the library cannot be found,
     * initialization fails with an error.
     */
    FusiSDK shared = Native.load("fusisdk", FusiSDK.class);

    Pointer fusi_device_create(FusiDeviceInfo.ByValue deviceInfo);

    int fusi_device_dispose(Pointer device);

    /**
     * JNA callback objects passed here must stay strongly referenced in Java for as long as native
     * code may invoke them.
     */
    int fusi_connect(Pointer device, OnConnectionChangeCallback onConnectionChange, int timeout);

    int fusi_disconnect(Pointer device);

    int fusi_set_forehead_led_color(Pointer device, int color);

    int set_eeg_data_callback(Pointer device, OnEEGDataCallback onEEGData );

    int set_attention_callback(Pointer device, OnAttentionCallback onAttention);

    int set_meditation_callback(Pointer device, OnMeditationCallback onMeditation);

    int set_powerband_noise_callback(Pointer device, OnSignalQualityWarningCallback onWarning);

    int set_device_connection_callback(Pointer device, OnConnectionChangeCallback onConnectionChange);

    int set_device_contact_state_callback(Pointer device, OnDeviceContactStateCallback onDeviceContact);

    int set_error_callback(Pointer device, OnErrorCallback onError);

    String get_firmware_version(Pointer device);

    String get_firmware_info(Pointer device);

    int set_ip(Pointer device, String ip);

    double get_battery_level(Pointer device);

    int is_charging(Pointer device);

    double get_alpha_peak(Pointer device);

    int get_device_contact_state(Pointer device);

    int get_device_orientation(Pointer device);

    int get_device_mode(Pointer device);

    int is_impedance_test_enabled(Pointer device);

    void set_impedance_test_enabled(Pointer device, int enable);
}
