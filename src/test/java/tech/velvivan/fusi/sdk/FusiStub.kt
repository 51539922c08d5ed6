/*
 * Binds the tests to the native library fusisdk through JNA, where each interface function maps by
 * name to a C function of that library. The library acts as the headband, so tests can seed
 * devices and networks for a MAC, read back what the SDK wrote, and fire device events. The
 * companion loads the library once and builds the native device for a MAC.
 */
package tech.velvivan.fusi.sdk

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo

/** The stand-in library "fusisdk" as the tests reach it, acting as the headband. */
interface FusiStub : Library {
    /**
     * Takes the device info struct by value; device below fills in only its mac.
     */
    fun fusi_device_create(info: FusiDeviceInfo.ByValue): Pointer
    /**
     * Answers as an Int flag; Focus1ChannelTest expects 1 once autoConnect has run.
     */
    fun is_impedance_test_enabled(device: Pointer): Int
    fun stub_add_headband(mac: String, name: String, ip: String)
    fun stub_add_network(mac: String, ssid: String, bssid: String, encryption: String)
    fun stub_fail_next_search(code: Int, message: String)
    fun stub_set_battery_level(mac: String, level: Double)
    fun stub_set_alpha_peak(mac: String, peak: Double)
    fun stub_set_charging(mac: String, charging: Int)
    fun stub_set_mode(mac: String, mode: Int)
    fun stub_set_orientation(mac: String, orientation: Int)
    fun stub_set_contact_state(mac: String, state: Int)
    fun stub_set_firmware(mac: String, version: String, info: String)
    /**
     * Reads back the colour the SDK last wrote, as one packed Int.
     */
    fun stub_get_led_color(mac: String): Int
    fun stub_get_station_mode(mac: String): Int
    fun stub_fire_attention(mac: String, value: Double)
    fun stub_fire_meditation(mac: String, value: Double)
    fun stub_fire_blink(mac: String)
    fun stub_fire_signal_warning(mac: String)
    /**
     * size tells the library how many entries of samples to pass on.
     */
    fun stub_fire_eeg_data(mac: String, samples: DoubleArray, size: Int, sampleRate: Double, pga: Double)
    fun stub_fire_eeg_stats(mac: String, delta: Double, theta: Double, alpha: Double, lowBeta: Double, highBeta: Double, gamma: Double)
    fun stub_fire_error(mac: String, code: Int, message: String)
    fun stub_fire_orientation(mac: String, orientation: Int)
    fun stub_fire_contact_state(mac: String, state: Int)
    fun stub_fire_connection_state(mac: String, state: Int)

    companion object {
        // Loaded once by the companion and shared by every caller, so library state lives as long
        // as this object.
        val headband: FusiStub = Native.load("fusisdk", FusiStub::class.java)

        /** The native device of a MAC, as the library hands it out. */
        fun device(mac: String): Pointer = headband.fusi_device_create(FusiDeviceInfo.ByValue().apply { this.mac = mac })
    }
}
