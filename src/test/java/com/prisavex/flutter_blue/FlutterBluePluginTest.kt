/*
 * Robolectric tests drive the flutter_blue channel through the app's MainActivity and the Dart
 * helper. The helper sends calls and records the calls the plugin makes back, and a shadow
 * BluetoothGatt plays the device. The first test takes one link through connect, notifications,
 * log level, mtu, read, write and disconnect. The second shows that a device without the stream
 * service is dropped. Links work on other threads, so the tests poll with settle instead of
 * asserting at once.
 */
package com.prisavex.flutter_blue

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import tech.velvivan.meditation_2c_flutter.Dart
import tech.velvivan.meditation_2c_flutter.MainActivity
import java.util.concurrent.TimeUnit
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FlutterBluePluginTest {
    private val dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    private val channel = "plugins.prisavex.com/flutter_blue/methods"
    /**
     * Every call the plugin sends to Dart on this channel, in order.
     */
    private val calls = dart.receive(channel)
    /**
     * The same BluetoothManager the plugin uses, so the device from getRemoteDevice shows the
     * plugin's GATT in its shadow.
     */
    private val adapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        }

    /**
     * The state codes in arrival order, using ProtoMaker's codes 0 to 3.
     */
    private fun states() = calls.filter { it.method == "DeviceState" }
        .map { Protos.DeviceStateResponse.parseFrom(it.arguments as ByteArray).stateValue }

    /** Lets the link run, the looper's clock and the real one both, until the condition holds. */
    private fun settle(condition: () -> Boolean) {
        // 200 rounds of 100 ms looper time and 10 ms of real sleep: about 2 s of real time and 20
        // s of looper time before it fails.
        repeat(200) {
            if (condition()) return
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // Idling the looper alone does not advance the link's background threads; the real
            // sleep lets them run.
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private val address = "00:11:22:33:44:55"
    private val stream = BluetoothGattService(FlutterBluePlugin.DATA_STREAM_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    /**
     * Write without response, matching the WITHOUT_RESPONSE request in the first test.
     */
    private val write = characteristic(FlutterBluePlugin.DATA_STREAM_WRITE_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
    private val notify = characteristic(FlutterBluePlugin.DATA_STREAM_NOTIFY_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    private val batteryService = BluetoothGattService(FlutterBluePlugin.BATTERY_LEVEL_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val battery = characteristic(FlutterBluePlugin.BATTERY_LEVEL_CHAR_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ)

    init {
        stream.addCharacteristic(write)
        stream.addCharacteristic(notify)
        batteryService.addCharacteristic(battery)
        // The adapter must be enabled for connect to go ahead.
        shadowOf(adapter).setEnabled(true)
    }

    /** Dart connects to a device whose GATT offers the given services; gives the device's GATT once the link settles. */
    private fun connect(vararg services: BluetoothGattService): BluetoothGatt {
        // mtu 247 is checked later through the "mtu" call.
        val request = Protos.ConnectRequest.newBuilder().setRemoteId(address).setMtu(247).setConnectionPriority(1).build()
        dart.call(channel, "connect", request.toByteArray())
        val device: BluetoothDevice = adapter.getRemoteDevice(address)
        // single() also checks that connect opened exactly one GATT.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // Services are added before gatt.connect so that discovery finds them.
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        // Without this, enabling notifications on these characteristics would not succeed.
        shadowOf(gatt).allowCharacteristicNotification(notify)
        shadowOf(gatt).allowCharacteristicNotification(battery)
        gatt.connect()
        // Waits until the link leaves connecting (1), either connected (2) or disconnecting (3).
        settle { states().last() != 1 }
        return gatt
    }

    private fun changed() = calls.filter { it.method == "OnCharacteristicChanged" }
        .map { Protos.OnCharacteristicChanged.parseFrom(it.arguments as ByteArray).characteristic }

    @Test
    fun theLinkCarriesNotificationsReadsAndWritesUntilDisconnected() {
        val gatt = connect(stream, batteryService)
        // Exactly connecting then connected, with no repeats.
        assertEquals(listOf(1, 2), states())

        // This arrives while the level is still EMERGENCY: it reaches Dart but is not logged, as
        // the log assertion below shows.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, battery, byteArrayOf(80))
        settle { changed().size == 1 }
        assertEquals(null, dart.call(channel, "setLogLevel", FlutterBluePlugin.LogLevel.DEBUG.ordinal).value)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify, byteArrayOf(1, 2, 3))
        settle { changed().size == 2 }
        assertEquals(listOf(battery.uuid.toString() to listOf<Byte>(80), notify.uuid.toString() to listOf<Byte>(1, 2, 3)),
            changed().map { it.uuid to it.value.toByteArray().toList() })
        // Only the 3-byte notification, sent after setLogLevel DEBUG, appears in the log.
        assertEquals(listOf("OnCharacteristicChanged, data len=3"),
            ShadowLog.getLogsForTag("FlutterBluePlugin").map { it.msg }.filter { it.startsWith("OnCharacteristicChanged") })

        val mtu = dart.call(channel, "mtu", address).value as ByteArray
        assertEquals(247, Protos.MtuSizeResponse.parseFrom(mtu).mtu)

        // 64 differs from the 80 notified earlier, so the assertion proves that a read took place.
        battery.value = byteArrayOf(64)
        dart.call(channel, "readCharacteristic", Protos.ReadCharacteristicRequest.newBuilder().setRemoteId(address)
            .setServiceUuid(batteryService.uuid.toString()).setCharacteristicUuid(battery.uuid.toString()).build().toByteArray())
        settle { calls.any { it.method == "ReadCharacteristicResponse" } }
        val read = Protos.ReadCharacteristicResponse.parseFrom(calls.last { it.method == "ReadCharacteristicResponse" }.arguments as ByteArray)
        assertEquals(listOf<Byte>(64), read.characteristic.value.toByteArray().toList())

        // Values 0 to 299 wrap to bytes, so 128 becomes -128.
        val value = ByteArray(300) { it.toByte() }
        dart.call(channel, "writeCharacteristic", Protos.WriteCharacteristicRequest.newBuilder().setRemoteId(address)
            .setServiceUuid(stream.uuid.toString()).setCharacteristicUuid(write.uuid.toString())
            .setWriteType(Protos.WriteCharacteristicRequest.WriteType.WITHOUT_RESPONSE)
            .setValue(com.google.protobuf.ByteString.copyFrom(value)).build().toByteArray())
        settle { calls.any { it.method == "WriteCharacteristicResponse" } }
        val written = Protos.WriteCharacteristicResponse.parseFrom(calls.last { it.method == "WriteCharacteristicResponse" }.arguments as ByteArray)
        assertEquals(true, written.success)
        // With mtu 247, each packet carries 244 bytes, 247 minus the 3-byte ATT header. 300 bytes
        // go out as 244 + 56, and the last write holds bytes 244 to 299.
        assertEquals(value.copyOfRange(244, 300).toList(), shadowOf(gatt).latestWrittenBytes.toList())

        dart.call(channel, "disconnect", address)
        settle { states().last() == 0 }
        // Disconnect passes through disconnecting (3) before disconnected (0).
        assertEquals(listOf(1, 2, 3, 0), states())
    }

    @Test
    fun aDeviceWithoutTheStreamServiceIsNotSupported() {
        connect(batteryService)
        settle { states().last() == 0 }
        // There is no connected (2): without the stream service, the link goes from connecting
        // straight to disconnecting.
        assertEquals(listOf(1, 3, 0), states())
    }
}
