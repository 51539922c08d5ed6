/*
 * Binds the native fusisdk library through JNA: each method name must match an exported C symbol,
 * and the declared argument types decide how JNA marshals each call. Most device calls take the
 * opaque Pointer returned by fusi_device_create, while the station-mode, Wi-Fi and restart calls
 * take the device description by value instead. The set_*_callback methods register Java callbacks
 * that native code invokes later.
 */
package tech.velvivan.fusi.sdk.bridge;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface FusiLibrary extends Library {
    /**
     * Loaded when the interface is first used; if the library cannot be found, JNA throws
     * UnsatisfiedLinkError at that point.
     */
    FusiLibrary INSTANCE = Native.loadLibrary("fusisdk", FusiLibrary.class);

    /**
     * Native code keeps the callbacks passed here, so each Java callback object must stay strongly
     * reachable for as long as native code may call it, as Focus1Headband does with fields.
     */
    int fusi_connect(Pointer device, OnConnectionChangeCallback onConnectionChange, int timeout);
    int fusi_disconnect(Pointer device);
    int fusi_set_forehead_led_color(Pointer device, int color);
    String get_firmware_version(Pointer device);
    String get_firmware_info(Pointer device);
    /**
     * data points at the firmware image in native memory, length bytes long.
     */
    int fusi_update_firmware(Pointer device, Pointer data, int length, OnFirmwareUpdateStatusCallback callback);
    int fusi_devices_search(OnFusiDeviceSearchFinishedCallback onSearchFinished, int timeout);
    /**
     * Returns the handle that the Pointer-taking methods expect.
     */
    Pointer fusi_device_create(FusiDeviceInfo.ByValue fusiDeviceInfo);
    int fusi_set_station_mode(FusiDeviceInfo.ByValue deviceInfo, int stationMode);
    int fusi_check_wifi_connectivity(FusiDeviceInfo.ByValue deviceInfo);
    int fusi_scan_wifi(FusiDeviceInfo.ByValue deviceInfo, OnWifiScanFinishedCallback onScanFinished);
    int fusi_switch_wifi(FusiDeviceInfo.ByValue deviceInfo, WifiInfo.ByValue wifiInfo, OnSwitchWifiFinishedCallback callback);
    int fusi_restart(FusiDeviceInfo.ByValue deviceInfo);
    double get_battery_level(Pointer device);
    int get_device_mode(Pointer device);
    double get_alpha_peak(Pointer device);
    int is_impedance_test_enabled(Pointer device);
    void set_impedance_test_enabled(Pointer device, int isEnabled);
    int is_charging(Pointer device);
    int get_device_orientation(Pointer device);
    int get_device_contact_state(Pointer device);
    int fusi_device_dispose(Pointer device);
    int set_device_connection_callback(Pointer device, OnConnectionChangeCallback func);
    int set_device_contact_state_callback(Pointer device, OnDeviceContactStateCallback func);
    int set_device_orientation_callback(Pointer device, OnOrientationChangeCallback func);
    int set_log_callback(OnLogCallback func);
    int set_error_callback(Pointer device, OnErrorCallback func);
    int set_eeg_data_callback(Pointer device, OnEEGDataCallback func);
    int set_attention_callback(Pointer device, OnAttentionCallback func);
    int set_meditation_callback(Pointer device, OnMeditationCallback func);
    int set_blink_callback(Pointer device, OnBlinkCallback func);
    int set_eeg_stats_callback(Pointer device, OnEEGStatsCallback func);
    int set_powerband_noise_callback(Pointer device, OnSignalQualityWarningCallback func);
    int set_ip(Pointer device, String ip);
}
