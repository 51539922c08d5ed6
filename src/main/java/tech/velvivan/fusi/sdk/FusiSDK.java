/*
 * Static entry point that wraps the native library through JNA: it holds SDK-wide settings, runs
 * headband discovery, creates native device handles and routes native logging to the Android log.
 * A search hands native code a callback that receives either a device array or an error. The
 * callback builds FusiHeadband objects and posts the results to the main thread through
 * MainThreadHandler. A timeout set through config applies to searches started afterwards without
 * an explicit timeout.
 */
package tech.velvivan.fusi.sdk;

import android.util.Log;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tech.velvivan.fusi.sdk.bridge.FusiDeviceInfo;
import tech.velvivan.fusi.sdk.bridge.FusiError;
import tech.velvivan.fusi.sdk.bridge.FusiLibrary;
import tech.velvivan.fusi.sdk.bridge.OnFusiDeviceSearchFinishedCallback;
import tech.velvivan.fusi.sdk.bridge.OnLogCallback;

public class FusiSDK {

    /**
     * Default search timeout used by the two-argument searchHeadbands; config can overwrite it.
     */
    protected static int headbandScanTimeout = 1000;
    protected static OnLogCallback onLogCallback = new OnLogCallback() {
        @Override
        public void invoke(String msg) {
            Log.i("FusiSDK", msg);
        }
    };
    /**
     * Holds the latest search callback, which native code may call after the search returns; JNA
     * keeps no strong reference to it.
     */
    protected static OnFusiDeviceSearchFinishedCallback onSearchFinishedCallback;

    /**
     * Reads only the headbandScanTimeout key. A Double is truncated toward zero, so 2500.9 becomes
     * 2500, and an Integer is used as it is. Any other type, or a missing key, leaves the current
     * value in place.
     */
    public static void config(Map<String, Object> options) {
        if (options.containsKey("headbandScanTimeout")) {
            Object value = options.get("headbandScanTimeout");
            if (value instanceof Double) {
                headbandScanTimeout = ((Double) value).intValue();
            }
            if (value instanceof Integer) {
                headbandScanTimeout = (Integer) value;
            }
        }
    }

    public static int searchHeadbands(OnFoundFusiHeadbandListener onFoundFusiHeadbandListener, OnErrorListener onError) {
        return searchHeadbands(onFoundFusiHeadbandListener, onError, headbandScanTimeout);
    }

    /**
     * Returns the native call's int directly; found devices and errors reach the listeners only
     * through the callback.
     */
    public static int searchHeadbands(final OnFoundFusiHeadbandListener onFoundFusiHeadbandListener, final OnErrorListener onError, int timeoutMs) {
        return FusiLibrary.INSTANCE.fusi_devices_search(onSearchFinishedCallback = new OnFusiDeviceSearchFinishedCallback() {
            @Override
            public void invoke(FusiDeviceInfo.ByReference deviceInfoList, int size, FusiError.ByReference error) {
                final List<FusiHeadband> headbandArrayList = new ArrayList<>();
                // A negative size means failure: the error is posted to onError if one is set, and
                // the listener still receives an empty list afterwards. A size of zero produces
                // only the empty list.
                if (size < 0) {
                    final FusiHeadbandError headbandError = new FusiHeadbandError(error.code, error.message);
                    if (onError != null) {
                        MainThreadHandler.run(new Runnable() {
                            @Override
                            public void run() {
                                onError.onError(headbandError);
                            }
                        });
                    }
                } else if (size > 0) {
                    // toArray reads size consecutive structures starting at the first element, so
                    // size must not exceed the number of entries that native code wrote.
                    Structure[] structures = deviceInfoList.toArray(size);
                    for (int i = 0; i < size; i++) {
                        FusiDeviceInfo.ByReference info = (FusiDeviceInfo.ByReference) structures[i];
                        headbandArrayList.add(FusiHeadband.createFusiHeadband(info.mac, info.name, info.ip));
                    }
                }
                // Posted on every path, including after an error, so the found-listener must not
                // be null.
                MainThreadHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        onFoundFusiHeadbandListener.onFoundFusiHeadband(headbandArrayList);
                    }
                });
            }
        }, timeoutMs);
    }

    protected static Pointer createDevice(String mac, String name, String ip) {
        FusiDeviceInfo.ByValue device = new FusiDeviceInfo.ByValue();
        device.mac = mac;
        device.name = name;
        device.ip = ip;
        return FusiLibrary.INSTANCE.fusi_device_create(device);
    }


    /**
     * Installs the shared callback, which forwards each native log line to Log.i under the FusiSDK
     * tag.
     */
    public static void startLogging() {
        FusiLibrary.INSTANCE.set_log_callback(onLogCallback);
    }

}
