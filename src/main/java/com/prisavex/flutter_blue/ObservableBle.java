/*
 * Wraps a Nordic BleManager around one BLE device and passes its connection state, notifications,
 * reads and writes to the Flutter plugin. When the library checks services,
 * isRequiredServiceSupported stores the gatt, its service list and up to three characteristics. If
 * that check passes, initialize queues connection priority, MTU and notification requests as one
 * atomic batch. Connection events go to Flutter as DeviceState protobuf bytes and notifications go
 * as OnCharacteristicChanged. reset clears the stored characteristics on disconnect, failure or
 * unpair, so writeData does nothing until services are checked again.
 */
package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.prisavex.flutter_blue.Protos.DeviceStateResponse.BluetoothDeviceState;

import java.util.List;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.RequestQueue;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class ObservableBle extends BleManager {

    /**
     * Assigned on every service check and left untouched by reset, so after a disconnect they
     * still hold the last connection's values.
     */
    public BluetoothGatt gatt;
    public List<BluetoothGattService> services;
    /**
     * True only when both data-stream characteristics exist and the write one allows
     * write-without-response.
     */
    private boolean supported;

    /**
     * Filled by isRequiredServiceSupported and nulled by reset; null means the device lacks it or
     * services have not been checked yet.
     */
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic dataStreamNotifyCharacteristic;
    private BluetoothGattCharacteristic dataStreamWriteCharacteristic;

    /**
     * Static so the anonymous callbacks and lambdas below can log through the plugin.
     */
    public static void onLogRecord(final String data) {
        FlutterBluePlugin.onLogRecord(data);
    }


    /**
     * True makes the library clear the device's GATT cache on disconnect, so the next connection
     * discovers services again.
     */
    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        return true;
    }

    /**
     * BluetoothGatt callbacks object.
     */
    protected BleManagerGattCallback _gattCallback;

    /**
     * The observer turns library connection events into DeviceState messages for Flutter.
     */
    public ObservableBle(Context context) {
        super(context);
        setConnectionObserver(new ConnectionObserver() {

            @Override
            public void onDeviceConnecting(BluetoothDevice device) {
                // Ready is sent to Flutter as CONNECTED and a failed connection as DISCONNECTED;
                // connected without ready sends nothing.
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, BluetoothDeviceState.CONNECTING_VALUE).toByteArray());
            }

            // Nothing is sent here because ready, reported as CONNECTED, only comes after the
            // service check and initialize have run.
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
            }

            @Override
            public void onDeviceReady(BluetoothDevice device) {
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, BluetoothDeviceState.CONNECTED_VALUE).toByteArray());
            }

            @Override
            public void onDeviceDisconnecting(BluetoothDevice device) {
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, BluetoothDeviceState.DISCONNECTING_VALUE).toByteArray());
            }

            // reset queues disable requests only while still connected, so here it mainly drops
            // the stored characteristics.
            @Override
            public void onDeviceDisconnected(BluetoothDevice device, int reason) {
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, BluetoothDeviceState.DISCONNECTED_VALUE).toByteArray());
                reset();
            }

            @Override
            public void onDeviceFailedToConnect(BluetoothDevice device, int reason) {
                FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.from(device, BluetoothDeviceState.DISCONNECTED_VALUE).toByteArray());
                reset();
            }
        });
    }

    /**
     * Built once and cached, so every call returns the same callback object.
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        if (_gattCallback == null) {
            _gattCallback = new BleManagerGattCallback() {
                // Logs the payload size, wraps the data with the device address and the stored
                // gatt into an OnCharacteristicChanged message, and sends it on the UI thread.
                void onDataReceived(final BluetoothDevice device, final Data data, BluetoothGattCharacteristic flutterChar) {
                    FlutterBluePlugin.onLogLevelRecord(FlutterBluePlugin.LogLevel.DEBUG, "OnCharacteristicChanged, data len=" + data.size());
                    // The lambdas read the field when a notification arrives, so one that arrives
                    // after reset gets null here and is dropped.
                    if (flutterChar == null) return;
                    Protos.OnCharacteristicChanged.Builder result = Protos.OnCharacteristicChanged.newBuilder();
                    result.setRemoteId(device.getAddress());
                    result.setCharacteristic(ProtoMaker.from(device, flutterChar, gatt, data));
                    FlutterBluePlugin.invokeMethodUIThread("OnCharacteristicChanged", result.build().toByteArray());
                }
                @Override
                protected void initialize() {

                    // Requests added to the atomic queue run back to back, with no other request
                    // between them, once it is enqueued at the end of this method.
                    RequestQueue requestQueue = beginAtomicRequestQueue();

                    // request the configured connection priority
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Only 1 and 2 are accepted, so 0 or any out-of-range value sends no
                        // priority request.
                        if (FlutterBluePlugin.connectionPriority > 0 && FlutterBluePlugin.connectionPriority < 3) {
                            requestQueue
                                .add(requestConnectionPriority(FlutterBluePlugin.connectionPriority))
                                .done(device -> onLogRecord("requestHighPriority success"))
                                .fail((device, status) -> onLogRecord("requestHighPriority failed: " + status));
                        }
                    }

                    // request larger mtu, if needed
                    if (FlutterBluePlugin.mtu >= 23 && FlutterBluePlugin.mtu <= 517) mtuRequest: {
                        // The labeled block lets this break skip the MTU request. For example, a
                        // current MTU of 247 skips it, while the default of 23 requests the
                        // configured value, such as 517.
                        if (getMtu() >= 244) { // 244 = 247 - 3
                            break mtuRequest;
                        }
                        onLogRecord("requestMtu " + FlutterBluePlugin.mtu);
                        requestQueue
                            .add(requestMtu(FlutterBluePlugin.mtu)
                                .with((device, mtu) -> onLogRecord("MTU set to " + mtu))
                                .done(device -> onLogRecord("requestMtu success"))
                                .fail((device, status) -> onLogRecord("Requested MTU not supported: " + status))
                            );
                    }

                    // setup notifications
                    if (dataStreamNotifyCharacteristic != null) {
                        // The callback sends each notification from this characteristic to
                        // Flutter, and the queued request turns notifications on at the device. A
                        // failure is only logged.
                        setNotificationCallback(dataStreamNotifyCharacteristic)
                            .with((device, data) -> onDataReceived(device, data, dataStreamNotifyCharacteristic));
                        requestQueue
                            .add(enableNotifications(dataStreamNotifyCharacteristic)
                                .done(device -> onLogRecord("enable notifyCharacteristic success"))
                                .fail((device, status) -> onLogRecord("enable notifyCharacteristic failed: " + status))
                            );
                    }

                    // setup battery notifications
                    if (batteryLevelCharacteristic != null) {
                        // Battery updates take the same path as stream data and reach Flutter as
                        // OnCharacteristicChanged, told apart by the characteristic they carry.
                        setNotificationCallback(batteryLevelCharacteristic)
                            .with((device, data) -> onDataReceived(device, data, batteryLevelCharacteristic));
                        requestQueue
                            .add(enableNotifications(batteryLevelCharacteristic)
                                .done(device -> onLogRecord("enable batteryCharacteristic success"))
                                .fail((device, status) -> onLogRecord("enable batteryCharacteristic failed: " + status))
                            );
                    }

                    // Enqueues the whole batch; the done log runs once the queue completes.
                    requestQueue
                        .done(device -> onLogRecord("GattCallback initialized"))
                        .enqueue();
                }

                // Only logs; the stored characteristics are not cleared here.
                @Override
                protected void onServicesInvalidated() {
                    onLogRecord("GattCallback onServicesInvalidated");
                }

                @Override
                public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
                    // Qualified with ObservableBle.this because the parameter shadows the field.
                    ObservableBle.this.gatt = gatt;
                    services = gatt.getServices();

                    // getService returns null for a service the device lacks, so the
                    // characteristic keeps the null left by reset.
                    BluetoothGattService batteryLevelService = gatt.getService(FlutterBluePlugin.BATTERY_LEVEL_SERVICE_UUID);
                    if (batteryLevelService != null) {
                        batteryLevelCharacteristic = batteryLevelService.getCharacteristic(FlutterBluePlugin.BATTERY_LEVEL_CHAR_UUID);
                    }

                    BluetoothGattService dataStreamService = gatt.getService(FlutterBluePlugin.DATA_STREAM_SERVICE_UUID);
                    if (dataStreamService != null) {
                        dataStreamNotifyCharacteristic = dataStreamService.getCharacteristic(FlutterBluePlugin.DATA_STREAM_NOTIFY_CHAR_UUID);
                        dataStreamWriteCharacteristic = dataStreamService.getCharacteristic(FlutterBluePlugin.DATA_STREAM_WRITE_CHAR_UUID);
                    }

                    // Masks the property bits. For example, properties 0x0C (write plus
                    // write-no-response) & 0x04 gives 4, so true; 0x08 alone gives 0, so false.
                    boolean writeNoResponse = dataStreamWriteCharacteristic != null && (dataStreamWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                    supported = (dataStreamNotifyCharacteristic != null && dataStreamWriteCharacteristic != null && writeNoResponse);

                    // Logs both characteristics so a failed check shows which one was missing.
                    if (!supported) {
                        onLogRecord("writeCharacteristic: " + dataStreamWriteCharacteristic);
                        onLogRecord("notifyCharacteristic: " + dataStreamNotifyCharacteristic);
                    }

                    // Only a true result lets the library go on to initialize.
                    return supported;
                }
            };
        }
        return _gattCallback;
    }

    int getMtuSize() {
        return getMtu();
    }

    /**
     * Cancels pending requests before clearing the characteristics, so queued operations don't run
     * against fields that are about to become null.
     */
    void unpair() {
        cancelQueue();

        reset();
    }

    /**
     * Disable requests need a live link, so they are queued only while connected. The fields are
     * nulled in every case, which makes later writes return early and late notifications get
     * dropped.
     */
    void reset() {
        if (isConnected()) {
            if (batteryLevelCharacteristic != null)
                disableNotifications(batteryLevelCharacteristic).enqueue();
            if (dataStreamNotifyCharacteristic != null)
                disableNotifications(dataStreamNotifyCharacteristic).enqueue();
        }
        batteryLevelCharacteristic = null;
        dataStreamNotifyCharacteristic = null;
        dataStreamWriteCharacteristic = null;
    }

    /**
     * Reads whatever characteristic the caller passes, not only the stored ones, with all three
     * callbacks attached to the request.
     */
    void readData(BluetoothGattCharacteristic flutterChar, SuccessCallback success, FailCallback fail, DataReceivedCallback with) {
        readCharacteristic(flutterChar).with(with).fail(fail).done(success).enqueue();

    }

    /**
     * With no write characteristic it returns at once and calls neither success nor fail, so the
     * caller gets no callback.
     */
    void writeData(boolean withoutResponse, byte[] value, SuccessCallback success, FailCallback fail, DataSentCallback with) {
        if (dataStreamWriteCharacteristic == null) {
            return;
        }
        int writeType = withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        // data longer than ATT_MTU - 3 is split into several writes
        if (value.length > (getMtu() - 3)) {
            // split() breaks the value into MTU-3 sized packets. For example, with an MTU of 23, a
            // 50-byte value goes out as writes of 20, 20 and 10 bytes.
            writeCharacteristic(dataStreamWriteCharacteristic, value, writeType).split().with(with).fail(fail).done(success).enqueue();
        } else {
            // The value fits in one packet, so it is written in a single request.
            writeCharacteristic(dataStreamWriteCharacteristic, value, writeType).with(with).fail(fail).done(success).enqueue();
        }
    }
}
