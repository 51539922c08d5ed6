/*
 * Turns Android Bluetooth objects into the protobuf messages sent to Dart. A device and a state
 * code become a DeviceStateResponse, and a characteristic with received data becomes a
 * BluetoothCharacteristic, as in a ReadCharacteristicResponse. The remote id is always the device
 * address, the same string FlutterBluePlugin uses as its link key.
 */
package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.protobuf.ByteString;

import no.nordicsemi.android.ble.data.Data;

/**
 * Builds the messages that go to Dart.
 */
class ProtoMaker {

    /**
     * state is one of DeviceStateResponse's codes: 0 disconnected, 1 connecting, 2 connected, 3
     * disconnecting.
     */
    static Protos.DeviceStateResponse from(BluetoothDevice device, int state) {
        // setStateValue takes the raw number, so the code is passed on without being checked
        // against the enum.
        return Protos.DeviceStateResponse.newBuilder()
                .setRemoteId(device.getAddress())
                .setStateValue(state)
                .build();
    }

    /**
     * The characteristic must belong to a service, since the service UUID is read from it.
     */
    static Protos.BluetoothCharacteristic from(BluetoothDevice device, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, Data data) {
        Protos.BluetoothCharacteristic.Builder builder = Protos.BluetoothCharacteristic.newBuilder()
                .setRemoteId(device.getAddress())
                .setUuid(characteristic.getUuid().toString())
                .setServiceUuid(characteristic.getService().getUuid().toString());
        // With no value, the field stays unset and Dart sees empty bytes. copyFrom copies, so
        // later changes to the buffer don't reach the message.
        if (data.getValue() != null) {
            builder.setValue(ByteString.copyFrom(data.getValue()));
        }
        return builder.build();
    }
}
