/*
 * Wraps one headband, keyed by its MAC address, around a native device handle reached through JNA,
 * and turns the native callbacks into listener calls. Instances live in FusiDeviceMap and native
 * handles in FusiDevicePointerMap, both keyed by MAC, so createFusiHeadband returns the same
 * object for a repeated MAC. Each setOn...Listener stores its listener and registers a native
 * callback only when a handle already exists; connect creates the handle if needed and then
 * replays the stored listeners. Most callbacks post to the main thread through MainThreadHandler,
 * and the device-query methods throw a RuntimeException until a handle exists.
 */
package tech.velvivan.fusi.sdk;

import android.util.Log;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;

import tech.velvivan.fusi.sdk.bridge.EEGData;
import tech.velvivan.fusi.sdk.bridge.EEGStats;
import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo;
import tech.velvivan.fusi.sdk.bridge.FusiDeviceMap;
import tech.velvivan.fusi.sdk.bridge.FusiDevicePointerMap;
import tech.velvivan.fusi.sdk.bridge.FusiError;
import tech.velvivan.fusi.sdk.bridge.FusiLibrary;
import tech.velvivan.fusi.sdk.bridge.OnAttentionCallback;
import tech.velvivan.fusi.sdk.bridge.OnBlinkCallback;
import tech.velvivan.fusi.sdk.bridge.OnConnectionChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnDeviceContactStateCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGDataCallback;
import tech.velvivan.fusi.sdk.bridge.OnEEGStatsCallback;
import tech.velvivan.fusi.sdk.bridge.OnErrorCallback;
import tech.velvivan.fusi.sdk.bridge.OnFirmwareUpdateStatusCallback;
import tech.velvivan.fusi.sdk.bridge.OnMeditationCallback;
import tech.velvivan.fusi.sdk.bridge.OnOrientationChangeCallback;
import tech.velvivan.fusi.sdk.bridge.OnSignalQualityWarningCallback;
import tech.velvivan.fusi.sdk.bridge.OnSwitchWifiFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.OnWifiScanFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.WifiInfo;

/**
 * Instances are built only through createFusiHeadband, which keeps one object per MAC, so listener
 * and state fields set on it persist across repeated creation calls.
 */
public class FusiHeadband {
    /**
     * The MAC is the key into both FusiDeviceMap and FusiDevicePointerMap, and being final it ties
     * this object to one entry in each.
     */
    final private String mac;
    /**
     * Name and ip can be changed by createFusiHeadband; getDeviceInfo and FusiSDK.createDevice
     * read their current values at call time.
     */
    private String name;
    private String ip;

    /**
     * DISCONNECTED is the state disconnect() writes, and createFusiHeadband treats it as "not in
     * use". Native connection callbacks overwrite it with whatever state they report.
     */
    private int connectionState = DeviceConnectionState.DISCONNECTED;

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Holds the last state a native connection callback reported, or DISCONNECTED after
     * disconnect(); it is written on the callback's thread before any listener is posted.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Replaces whatever connection callback connect registered with one that reads the listener
     * field when the event is delivered, so a later call here changes who is notified. Passing
     * null clears the field but leaves the native callback in place; its posted runnable then
     * finds null and does nothing, while the connection state is still recorded.
     */
    public void setOnConnectionChangeListener(final OnConnectionChangeListener connectionListener) {
        this.onConnectionChangeListener = connectionListener;
        // With no handle yet only the field is stored; connect does not replay this listener
        // itself but uses its own argument, although createFusiHeadband's reconnect passes this
        // field to connect.
        if (FusiDevicePointerMap.has(mac) && connectionListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            onConnectionChangeNativeCallback = new OnConnectionChangeCallback() {
                @Override
                public void invoke(String mac, final int state) {
                    // Recording the state before posting means getConnectionState already returns
                    // the new state by the time the listener runs.
                    onConnectionChange(state);
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            // The field is read when the runnable runs, not when the event
                            // arrives, so a listener cleared in between never sees that event.
                            if (that.onConnectionChangeListener != null) {
                                that.onConnectionChangeListener.onConnectionChange(state);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_device_connection_callback(device, onConnectionChangeNativeCallback);
        }
    }

    /**
     * Follows the same pattern as the connection listener: native attention values arrive on the
     * callback thread and are posted to whatever listener the field holds when the runnable runs.
     */
    public void setOnAttentionListener(final OnAttentionListener onAttentionListener) {
        this.onAttentionListener = onAttentionListener;
        if (FusiDevicePointerMap.has(mac) && onAttentionListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            // Storing the callback in a field keeps it strongly reachable; JNA callback objects
            // that lose their last Java reference can be collected while native code still holds
            // them.
            onAttentionNativeCallback = new OnAttentionCallback() {
                @Override
                public void invoke(String mac, final double value) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onAttentionListener != null) {
                                that.onAttentionListener.onAttention(value);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_attention_callback(device, onAttentionNativeCallback);
        }
    }

    /**
     * Meditation values are delivered the same way as attention values, as a double posted to the
     * main thread.
     */
    public void setOnMeditationListener(final OnMeditationListener onMeditationListener) {
        this.onMeditationListener = onMeditationListener;
        if (FusiDevicePointerMap.has(mac) && onMeditationListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            onMeditationNativeCallback = new OnMeditationCallback() {
                @Override
                public void invoke(String mac, final double value) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onMeditationListener != null) {
                                that.onMeditationListener.onMeditation(value);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_meditation_callback(device, onMeditationNativeCallback);
        }
    }

    /**
     * Blink events carry no value beyond the MAC, so the listener receives a bare onBlink call.
     */
    public void setOnBlinkListener(final OnBlinkListener onBlinkListener) {
        this.onBlinkListener = onBlinkListener;
        if (FusiDevicePointerMap.has(mac) && onBlinkListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            onBlinkNativeCallback = new OnBlinkCallback() {
                @Override
                public void invoke(String mac) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onBlinkListener != null) {
                                that.onBlinkListener.onBlink();
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_blink_callback(device, onBlinkNativeCallback);
        }
    }

    /**
     * Registers through set_powerband_noise_callback; each native event becomes one onWarning call
     * on the main thread.
     */
    public void setOnSignalQualityListener(final OnSignalQualityWarningListener onSignalQualityWarningListener) {
        this.onSignalQualityWarningListener = onSignalQualityWarningListener;
        if (FusiDevicePointerMap.has(mac) && onSignalQualityWarningListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            this.onSignalQualityWarningNativeCallback = new OnSignalQualityWarningCallback() {
                @Override
                public void invoke(String mac) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onSignalQualityWarningListener != null) {
                                that.onSignalQualityWarningListener.onWarning();
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_powerband_noise_callback(device, this.onSignalQualityWarningNativeCallback);
        }
    }

    public void setOnBrainWaveListener(final OnBrainWaveListener onBrainWaveListener) {
        this.onBrainWaveListener = onBrainWaveListener;
        if (FusiDevicePointerMap.has(mac) && onBrainWaveListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            onBrainWaveNativeCallback = new OnEEGStatsCallback() {
                @Override
                public void invoke(String mac, EEGStats.ByReference stats) {
                    // The six band values are read from the native struct on the callback thread
                    // and packed into a BrainWave before posting, so the runnable holds only Java
                    // values.
                    final BrainWave bw = new BrainWave(stats.delta, stats.theta, stats.alpha, stats.lowBeta, stats.highBeta, stats.gamma);
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onBrainWaveListener != null) {
                                that.onBrainWaveListener.onBrainWave(bw);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_eeg_stats_callback(device, onBrainWaveNativeCallback);
        }
    }

    public void setOnContactStateChangeListener(final OnContactStateChangeListener onContactStateChangeListener) {
        this.onContactStateChangeListener = onContactStateChangeListener;
        if (FusiDevicePointerMap.has(mac) && onContactStateChangeListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            onContactStateChangeNativeCallback = new OnDeviceContactStateCallback() {
                @Override
                public void invoke(String mac, final int state) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onContactStateChangeListener != null) {
                                that.onContactStateChangeListener.onContactStateChange(state);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_device_contact_state_callback(device, onContactStateChangeNativeCallback);
        }
    }

    public void setOnEEGListener(final OnEEGListener onEEGListener) {
        this.onEEGListener = onEEGListener;
        if (FusiDevicePointerMap.has(mac) && onEEGListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            // Turns each native EEG frame into an EEG object holding a Java array, the sample rate
            // and pga.
            onEEGNativeCallback = new OnEEGDataCallback() {
                @Override
                public void invoke(String mac, EEGData.ByReference eeg) {
                    // Copy the samples out of the native buffer before handing them to the main thread
                    Pointer pointer = new Memory(eeg.size * Native.getNativeSize(double.class));
                    // Each sample sits at i times the native size of a double; with 8-byte doubles
                    // and size 256, offsets run from 0 to 2040 in a 2048-byte block.
                    for (int i = 0; i < eeg.size; i++) {
                        pointer.setDouble(i * Native.getNativeSize(double.class), eeg.data.getDouble(i * Native.getNativeSize(double.class)));
                    }
                    // getDoubleArray copies the size samples into a new Java array, so the EEG
                    // object posted below does not refer to the native memory.
                    final EEG eegData = new EEG(eeg.sample_rate, pointer.getDoubleArray(0, eeg.size), eeg.pga);
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onEEGListener != null) {
                                that.onEEGListener.onEEG(eegData);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_eeg_data_callback(device, onEEGNativeCallback);
        }
    }

    public void setOnErrorListener(final OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
        if (FusiDevicePointerMap.has(mac) && onErrorListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            onErrorNativeCallback = new OnErrorCallback() {
                @Override
                public void invoke(String mac, FusiError.ByValue error) {
                    // Code and message are copied into a FusiHeadbandError on the callback thread,
                    // before the by-value struct goes out of scope.
                    final FusiHeadbandError headbandError = new FusiHeadbandError(error.code, error.message);
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onErrorListener != null) {
                                that.onErrorListener.onError(headbandError);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_error_callback(device, onErrorNativeCallback);
        }
    }

    /**
     * Orientation values are passed through as the native int, posted to the main thread.
     */
    public void setOnOrientationChangeListener(final OnOrientationChangeListener onOrientationChangeListener) {
        this.onOrientationChangeListener = onOrientationChangeListener;
        if (FusiDevicePointerMap.has(mac) && onOrientationChangeListener != null) {
            final FusiHeadband that = this;
            Pointer device = FusiDevicePointerMap.get(mac);
            onOrientationChangeNativeCallback = new OnOrientationChangeCallback() {
                @Override
                public void invoke(String mac, final int orientation) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            if (that.onOrientationChangeListener != null) {
                                that.onOrientationChangeListener.onOrientationChange(orientation);
                            }
                        }
                    });
                }
            };
            FusiLibrary.INSTANCE.set_device_orientation_callback(device, onOrientationChangeNativeCallback);
        }
    }

    /**
     * Each listener below is paired with the native callback that forwards to it: the posted
     * runnables read the listener field, and the callback field keeps the JNA callback reachable
     * while it is registered.
     */
    private OnAttentionListener onAttentionListener;
    private OnAttentionCallback onAttentionNativeCallback;

    private OnMeditationListener onMeditationListener;
    private OnMeditationCallback onMeditationNativeCallback;

    private OnBlinkListener onBlinkListener;
    private OnBlinkCallback onBlinkNativeCallback;

    private OnSignalQualityWarningListener onSignalQualityWarningListener;
    private OnSignalQualityWarningCallback onSignalQualityWarningNativeCallback;

    private OnBrainWaveListener onBrainWaveListener;
    private OnEEGStatsCallback onBrainWaveNativeCallback;

    private OnEEGListener onEEGListener;
    private OnEEGDataCallback onEEGNativeCallback;

    private OnErrorListener onErrorListener;
    private OnErrorCallback onErrorNativeCallback;

    private OnOrientationChangeListener onOrientationChangeListener;
    private OnOrientationChangeCallback onOrientationChangeNativeCallback;

    private OnConnectionChangeListener onConnectionChangeListener;
    private OnConnectionChangeCallback onConnectionChangeNativeCallback;

    private OnDeviceContactStateCallback onContactStateChangeNativeCallback;
    private OnContactStateChangeListener onContactStateChangeListener;

    /**
     * The firmware listener is read directly on the native callback thread by updateFirmware's
     * callback, unlike the listeners above.
     */
    private OnFirmwareUpdateListener onFirmwareUpdateListener;
    private OnFirmwareUpdateStatusCallback onFirmwareUpdateStatusNativeCallback;

    /**
     * The Wi-Fi scan and switch callbacks are held the same way, each until the next one replaces
     * it.
     */
    private OnWifiScanFinishedCallback onWifiScanFinishedNativeCallback;
    private OnSwitchWifiFinishedCallback onSwitchWifiFinishedNativeCallback;

    private FusiHeadband(String mac, String name, String ip) {
        this.mac = mac;
        this.name = name;
        this.ip = ip;
    }

    /**
     * Returns the cached instance for a known MAC, always overwriting its name. The ip is touched
     * only when it differs: it is pushed to an existing native handle, and a device not
     * DISCONNECTED is disconnected and reconnected. For example, a connected band moved from one
     * address to another gets set_ip, then disconnect, then connect on the main thread 500 ms
     * later.
     */
    public static FusiHeadband createFusiHeadband(String mac, final String name, final String ip) {
        if (FusiDeviceMap.has(mac)) {
            final FusiHeadband headband = FusiDeviceMap.get(mac);
            headband.name = name;
            if (!headband.ip.equals(ip)) {
                headband.ip = ip;
                if (FusiDevicePointerMap.has(mac)) {
                    FusiLibrary.INSTANCE.set_ip(FusiDevicePointerMap.get(mac), ip);
                }

                // Reconnect to the new address if the device was in use
                if (headband.connectionState != DeviceConnectionState.DISCONNECTED) {
                    // disconnect leaves the handle in FusiDevicePointerMap, so the delayed connect
                    // reuses the handle that already received the new ip.
                    headband.disconnect();
                    MainThreadHandler.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The reconnect passes the listener stored by
                            // setOnConnectionChangeListener; a listener given only as the argument
                            // of an earlier connect call is not carried over, and null here still
                            // records state changes.
                            headband.connect(headband.onConnectionChangeListener);
                        }
                    }, 500);
                }
            }

            return headband;
        } else {
            // A new instance is registered in FusiDeviceMap before it is returned; no native
            // handle exists until connect or updateFirmware creates one.
            FusiHeadband headband = new FusiHeadband(mac, name, ip);
            FusiDeviceMap.set(mac, headband);
            return headband;
        }
    }

    /**
     * A native level of zero or below is reported as null, so callers can tell an unavailable
     * reading from a real one; 0.0 gives null and 0.85 gives 0.85.
     */
    public Double getBatteryLevel() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling getBatteryLevel before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        double level = FusiLibrary.INSTANCE.get_battery_level(device);
        return level > 0 ? level : null;
    }

    public String getFirmwareVersion() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling getFirmwareVersion before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_firmware_version(device);
    }

    public String getFirmwareInfo() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling getFirmwareInfo before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_firmware_info(device);
    }

    public int getDeviceMode() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling getDeviceMode before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_device_mode(device);
    }

    /**
     * Same convention as getBatteryLevel: any native value not above zero comes back as null.
     */
    public Double getAlphaPeak() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling getAlphaPeak before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        double alphaPeak = FusiLibrary.INSTANCE.get_alpha_peak(device);
        return alphaPeak > 0 ? alphaPeak : null;
    }

    /**
     * Any positive native int counts as enabled; zero and negative values give false.
     */
    public boolean isImpedanceTestEnabled() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling isImpedanceTestEnabled before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.is_impedance_test_enabled(device) > 0;
    }

    /**
     * The boolean crosses to native code as 1 or 0.
     */
    public void setImpedanceTestEnabled(boolean enable) {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling setImpedanceTestEnabled before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        FusiLibrary.INSTANCE.set_impedance_test_enabled(device, enable ? 1 : 0);
    }

    /**
     * As with the impedance flag, only a positive native result means charging.
     */
    public boolean isCharging() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling isCharging before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.is_charging(device) > 0;
    }

    public int getDeviceOrientation() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling getDeviceOrientation before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_device_orientation(device);
    }

    public int getDeviceContactState() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling getDeviceContactState before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        return FusiLibrary.INSTANCE.get_device_contact_state(device);
    }

    /**
     * This method and the Wi-Fi methods identify the device by a FusiDeviceInfo struct built from
     * mac, name and ip rather than by the handle, so they make no before-connect check and return
     * the native int unchanged.
     */
    public int restart() {
        return FusiLibrary.INSTANCE.fusi_restart(getDeviceInfo());
    }

    public int scanWifi(final OnFoundWifiListener onFoundWifiListener, final OnErrorListener onError) {
        // Each scan overwrites the stored callback, which keeps the latest one reachable until the
        // next scan replaces it.
        return FusiLibrary.INSTANCE.fusi_scan_wifi(getDeviceInfo(), onWifiScanFinishedNativeCallback = new OnWifiScanFinishedCallback() {
            @Override
            public void invoke(WifiInfo.ByReference wifiInfoList, int length, FusiError.ByReference error) {
                final List<Wifi> result = new ArrayList<>();
                // A negative length signals failure: the error struct is read only here, sent to
                // onError when one is given, and onFoundWifi is still called below with an empty
                // list.
                if (length < 0) {
                    final FusiHeadbandError headbandError = new FusiHeadbandError(error.code, error.message);
                    if (onError != null) {
                        MainThreadHandler.run(new Runnable() {
                            @Override
                            public void run() {
                                onError.onError(headbandError);
                            }
                        });
                    }
                } else if (length > 0) {
                    // toArray(length) views length consecutive structs starting at the one passed
                    // in, creating elements of the same class, which is what makes the ByReference
                    // cast valid.
                    Structure[] structures = wifiInfoList.toArray(length);
                    for (int i = 0; i < length; i++) {
                        WifiInfo.ByReference wifiInfo = (WifiInfo.ByReference) structures[i];
                        result.add(new Wifi(wifiInfo.ssid, wifiInfo.mac, wifiInfo.encryption));
                    }
                }
                // The result list is posted in every case, empty for length zero or an error,
                // filled in native order otherwise.
                MainThreadHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        onFoundWifiListener.onFoundWifi(result);
                    }
                });
            }
        });
    }

    public int switchWifi(Wifi wifi, String password, final OnWifiSwitchListener switchListener) {
        // The Wifi fields and the password are copied into a by-value struct so they are passed to
        // the native call directly rather than by reference.
        WifiInfo.ByValue wifiInfo = new WifiInfo.ByValue();
        wifiInfo.ssid = wifi.getSsid();
        wifiInfo.mac = wifi.getMac();
        wifiInfo.encryption = wifi.getEncryption();
        wifiInfo.password = password;
        return FusiLibrary.INSTANCE.fusi_switch_wifi(getDeviceInfo(), wifiInfo, onSwitchWifiFinishedNativeCallback = new OnSwitchWifiFinishedCallback() {
            @Override
            public void invoke(final int error) {
                // Only error 0 counts as success; -3 gives onWifiSwitch(false) plus a log line,
                // while a positive code also gives false but is not logged. With no listener the
                // result is dropped.
                if (switchListener != null) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            switchListener.onWifiSwitch(error == 0);
                            if (error < 0) {
                                Log.e("switchWifi", "Failed with error:" + Integer.toString(error));
                            }
                        }
                    });
                }
            }
        });
    }

    public int checkWifiConnectivity() {
        return FusiLibrary.INSTANCE.fusi_check_wifi_connectivity(getDeviceInfo());
    }

    public int setStationMode(int stationMode) {
        return FusiLibrary.INSTANCE.fusi_set_station_mode(getDeviceInfo(), stationMode);
    }

    /**
     * Each component is expected in 0 to 255: the shifts leave 8 bits per field, so larger or
     * negative values would overlap the neighbouring field. Red 255, green 128, blue 0 packs to
     * 0xFF800000.
     */
    public void setForeheadLEDLight(int red, int green, int blue) {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling setForeheadLEDLight before connect");
        }
        Pointer device = FusiDevicePointerMap.get(mac);
        // Color is packed as 0xRRGGBB00
        FusiLibrary.INSTANCE.fusi_set_forehead_led_color(device, (red << 24) | (green << 16) | (blue << 8));
    }

    /**
     * Reuses the handle for this MAC or creates and stores one, replays every stored listener
     * except the connection one, then connects with a callback that captures the argument.
     */
    public void connect(final OnConnectionChangeListener connectionListener) {
        Pointer device;
        if (FusiDevicePointerMap.has(mac)) {
            device = FusiDevicePointerMap.get(mac);
        } else {
            device = FusiSDK.createDevice(mac, name, ip);
            FusiDevicePointerMap.set(mac, device);
        }

        // Replaying happens after the handle exists, which each setter requires, and before
        // fusi_connect, so these callbacks are registered before the connect call is made.
        if (onAttentionListener != null) {
            setOnAttentionListener(onAttentionListener);
        }
        if (onBrainWaveListener != null) {
            setOnBrainWaveListener(onBrainWaveListener);
        }
        if (onMeditationListener != null) {
            setOnMeditationListener(onMeditationListener);
        }
        if (onBlinkListener != null) {
            setOnBlinkListener(onBlinkListener);
        }
        if (onSignalQualityWarningListener != null) {
            setOnSignalQualityListener(onSignalQualityWarningListener);
        }
        if (onContactStateChangeListener != null) {
            setOnContactStateChangeListener(onContactStateChangeListener);
        }
        if (onEEGListener != null) {
            setOnEEGListener(onEEGListener);
        }
        if (onErrorListener != null) {
            setOnErrorListener(onErrorListener);
        }
        if (onOrientationChangeListener != null) {
            setOnOrientationChangeListener(onOrientationChangeListener);
        }

        // This assignment overwrites any callback set through setOnConnectionChangeListener, so
        // after connect the argument listener is the one notified; the onConnectionChangeListener
        // field itself is left unchanged.
        onConnectionChangeNativeCallback = new OnConnectionChangeCallback() {
            @Override
            public void invoke(String mac, final int state) {
                // State is recorded even when no listener was given.
                onConnectionChange(state);
                if (connectionListener != null) {
                    MainThreadHandler.run(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnectionChange(state);
                        }
                    });
                }
            }
        };

        FusiLibrary.INSTANCE.fusi_connect(device, onConnectionChangeNativeCallback, 1);
    }

    /**
     * Requires a handle, but leaves it in FusiDevicePointerMap, so the query methods keep working
     * and a later connect reuses the same handle.
     */
    public void disconnect() {
        if (!FusiDevicePointerMap.has(mac)) {
            throw new RuntimeException("FusiHeadband:Calling disconnect before connect");
        }
        // The state is set to DISCONNECTED before the native call, so it reads DISCONNECTED even
        // when fusi_disconnect returns an error.
        connectionState = DeviceConnectionState.DISCONNECTED;
        Pointer device = FusiDevicePointerMap.get(mac);
        int ret = FusiLibrary.INSTANCE.fusi_disconnect(device);
        // A failing native disconnect is only logged; the method neither throws nor restores the
        // previous state.
        if (ret != 0) {
            Log.w("FusiHeadband", "Device disconnect failure:" + ret);
        }
    }

    /**
     * A fresh by-value struct is built on every call, so Wi-Fi and restart calls always carry the
     * name and ip as they stand at that moment.
     */
    private FusiDeviceInfo.ByValue getDeviceInfo() {
        FusiDeviceInfo.ByValue device = new FusiDeviceInfo.ByValue();
        device.mac = mac;
        device.name = name;
        device.ip = ip;

        return device;
    }

    /**
     * Creates a handle the same way connect does but neither connects nor replays listeners, then
     * hands a native copy of the image to fusi_update_firmware. The listener field is overwritten
     * first and read on each status event.
     */
    public void updateFirmware(byte[] data, final OnFirmwareUpdateListener onFirmwareUpdateListener) {
        this.onFirmwareUpdateListener = onFirmwareUpdateListener;
        Pointer device;
        if (FusiDevicePointerMap.has(mac)) {
            device = FusiDevicePointerMap.get(mac);
        } else {
            device = FusiSDK.createDevice(mac, name, ip);
            FusiDevicePointerMap.set(mac, device);
        }
        final FusiHeadband that = this;

        onFirmwareUpdateStatusNativeCallback = new OnFirmwareUpdateStatusCallback() {
            @Override
            public void invoke(String mac, int otaStatus, int progress) {
                // Status events are handled on the native callback thread, not posted; a negative
                // otaStatus becomes an onError message and any other value an onUpdate status
                // carrying the progress.
                if (that.onFirmwareUpdateListener != null) {
                    if (otaStatus < 0) {
                        that.onFirmwareUpdateListener.onError(FusiOTAMessageFactory.getFirmwareUpdateError(otaStatus));
                    } else {
                        that.onFirmwareUpdateListener.onUpdate(FusiOTAMessageFactory.getFirmwareUpdateStatus(otaStatus, progress));
                    }
                }
            }
        };
        // The image is copied into a native block of exactly data.length bytes, and that length is
        // passed along with it.
        Pointer nativeData = new Memory(data.length);
        nativeData.write(0, data, 0, data.length);
        int ret = FusiLibrary.INSTANCE.fusi_update_firmware(device, nativeData, data.length, onFirmwareUpdateStatusNativeCallback);
        // A non-zero return is only logged; the listener is not told about it.
        if (ret != 0) {
            Log.e("FusiHeadband", "Device update firmware failure:" + ret);
        }
    }

    /**
     * Runs on the native callback thread, before any listener is posted, and is the only place
     * besides disconnect that changes connectionState.
     */
    private void onConnectionChange(int state) {
        this.connectionState = state;
        Log.w("fusiheadband", "new connection state: " + state);
    }

    /**
     * Includes mac, name and ip but not the connection state or listeners.
     */
    @Override
    public String toString() {
        return "FusiHeadband{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
