/*
 * Binds the native library "cmsn" through JNA. Kotlin builds the object on first use, and that is
 * when the library loads. Each setter first records its callback in the callbacks map and then
 * hands it to native code. A key is the callback kind plus the device pointer, so each device
 * holds at most one callback per kind, and the log callback is held once under a single key.
 * Passing null removes the held entry at the same time native code is told to clear the callback.
 */
package tech.velvivan.crimsonsdk

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

import tech.velvivan.crimsonjna.bridge.OnEEGDataCallback
import tech.velvivan.crimsonjna.bridge.OnEEGStatsCallback
import tech.velvivan.crimsonjna.bridge.OnIMUDataCallback
import tech.velvivan.crimsonjna.bridge.OnLeadOffStatusCallback
import tech.velvivan.crimsonjna.bridge.OnLevelCallback
import tech.velvivan.crimsonjna.bridge.OnLogCallback
import tech.velvivan.crimsonjna.bridge.OnStateCallback

/**
 * JNA binding of the native library "cmsn". A null callback clears the device's callback of that
 * kind. JNA keeps no strong reference to a callback handed to native code, so each one is held
 * here until it is replaced or cleared.
 */
object CrimsonNative {
    /**
     * JNA binds each method by name and parameter types, so these must match the native
     * declarations exactly.
     */
    interface Cmsn : Library {
        fun cmsn_set_log_level(level: Int)
        fun cmsn_set_log_callback(callback: OnLogCallback?)
        fun cmsn_get_contact_state(device: Pointer): Int
        fun cmsn_set_eeg_stats_callback(device: Pointer, callback: OnEEGStatsCallback?)
        fun cmsn_set_attention_callback(device: Pointer, callback: OnLevelCallback?)
        fun cmsn_set_meditation_callback(device: Pointer, callback: OnLevelCallback?)
        fun cmsn_set_social_engagement_callback(device: Pointer, callback: OnLevelCallback?)
        fun cmsn_set_orientation_change_callback(device: Pointer, callback: OnStateCallback?)
        fun cmsn_set_contact_state_change_callback(device: Pointer, callback: OnStateCallback?)
        fun cmsn_set_signal_quality_warning_callback(device: Pointer, callback: OnStateCallback?)
        fun cmsn_set_lead_off_status_callback(device: Pointer, callback: OnLeadOffStatusCallback?)
        fun cmsn_set_eeg_data_callback(device: Pointer, callback: OnEEGDataCallback?)
        fun cmsn_set_imu_data_callback(device: Pointer, callback: OnIMUDataCallback?)
    }

    /**
     * If the library can't be loaded, the object's first use fails, and every later use of the
     * object fails as well.
     */
    private val cmsn: Cmsn = Native.load("cmsn", Cmsn::class.java)
    /**
     * Keys look like "attention native@0x1f00". JNA's Pointer.toString is built from the address,
     * so two Pointer objects for the same device share keys.
     */
    private val callbacks = mutableMapOf<String, Callback>()

    /**
     * Returns its argument so a call can pass it straight to native code. Because the callback is
     * held before the native call runs, it stays reachable for as long as native code has it. A
     * new callback under the same key lets the old one go.
     */
    private fun <T : Callback> hold(key: String, callback: T?): T? {
        if (callback == null) callbacks.remove(key) else callbacks[key] = callback
        return callback
    }

    /**
     * Level and contact state take no callback, so nothing is held for them.
     */
    fun cmsn_set_log_level(level: Int) = cmsn.cmsn_set_log_level(level)

    /**
     * One global key, so a new log callback always replaces the previous one.
     */
    fun cmsn_set_log_callback(callback: OnLogCallback?) =
        cmsn.cmsn_set_log_callback(hold("log", callback))

    fun cmsn_get_contact_state(device: Pointer) = cmsn.cmsn_get_contact_state(device)

    fun cmsn_set_eeg_stats_callback(device: Pointer, callback: OnEEGStatsCallback?) =
        cmsn.cmsn_set_eeg_stats_callback(device, hold("eeg_stats $device", callback))

    /**
     * Attention, meditation and social engagement share OnLevelCallback but use separate keys, so
     * one instance used for all three is held under three keys.
     */
    fun cmsn_set_attention_callback(device: Pointer, callback: OnLevelCallback?) =
        cmsn.cmsn_set_attention_callback(device, hold("attention $device", callback))

    fun cmsn_set_meditation_callback(device: Pointer, callback: OnLevelCallback?) =
        cmsn.cmsn_set_meditation_callback(device, hold("meditation $device", callback))

    fun cmsn_set_social_engagement_callback(device: Pointer, callback: OnLevelCallback?) =
        cmsn.cmsn_set_social_engagement_callback(device, hold("social_engagement $device", callback))

    /**
     * Orientation, contact state and signal quality share OnStateCallback in the same way, each
     * under its own key.
     */
    fun cmsn_set_orientation_change_callback(device: Pointer, callback: OnStateCallback?) =
        cmsn.cmsn_set_orientation_change_callback(device, hold("orientation $device", callback))

    fun cmsn_set_contact_state_change_callback(device: Pointer, callback: OnStateCallback?) =
        cmsn.cmsn_set_contact_state_change_callback(device, hold("contact_state $device", callback))

    fun cmsn_set_signal_quality_warning_callback(device: Pointer, callback: OnStateCallback?) =
        cmsn.cmsn_set_signal_quality_warning_callback(device, hold("signal_quality $device", callback))

    fun cmsn_set_lead_off_status_callback(device: Pointer, callback: OnLeadOffStatusCallback?) =
        cmsn.cmsn_set_lead_off_status_callback(device, hold("lead_off $device", callback))

    fun cmsn_set_eeg_data_callback(device: Pointer, callback: OnEEGDataCallback?) =
        cmsn.cmsn_set_eeg_data_callback(device, hold("eeg_data $device", callback))

    fun cmsn_set_imu_data_callback(device: Pointer, callback: OnIMUDataCallback?) =
        cmsn.cmsn_set_imu_data_callback(device, hold("imu_data $device", callback))
}
