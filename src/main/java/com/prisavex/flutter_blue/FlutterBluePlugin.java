/*
 * Connects Dart to Bluetooth LE devices, one ObservableBle link per device, kept in a map keyed by
 * the remote id string from the connect request. Requests arrive as protobuf bytes. Each call's
 * MethodChannel.Result is answered at once, and read values and write outcomes reach Dart later
 * through invokeMethodUIThread. mtu and connectionPriority are static, so a connect request sets
 * them for whichever link initializes next. The channel is static too, so link code can reach
 * Dart, and posts are dropped once the engine detaches.
 */
package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The flutter_blue channel: Dart runs one ObservableBle link per device through it. Requests and
 * answers are Protos messages.
 */
public class FlutterBluePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Both log helpers use this tag, and the test filters the log by it.
     */
    private static final String TAG = "FlutterBluePlugin";
    /**
     * The channel is NAMESPACE + "/methods", and the Dart side must use the same name.
     */
    private static final String NAMESPACE = "plugins.prisavex.com/flutter_blue";

    static final UUID BATTERY_LEVEL_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_STREAM_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID DATA_STREAM_WRITE_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID DATA_STREAM_NOTIFY_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * Read by ObservableBle when a link initializes; set by each connect request.
     */
    static int mtu;
    /**
     * Static like mtu, so every link reads the one value that the latest connect request wrote.
     */
    static int connectionPriority;

    /**
     * Order matters: setLogLevel indexes this enum by the number Dart sends, from EMERGENCY at 0
     * to DEBUG at 7.
     */
    enum LogLevel { EMERGENCY, ALERT, CRITICAL, ERROR, WARNING, NOTICE, INFO, DEBUG }

    /**
     * Until Dart raises it, only EMERGENCY messages pass onLogLevelRecord.
     */
    private static LogLevel logLevel = LogLevel.EMERGENCY;
    /**
     * Null before attach and after detach. invokeMethodUIThread checks it when the post runs.
     */
    private static MethodChannel channel;
    /**
     * MethodChannel.invokeMethod must be called on the main thread, so callbacks from link threads
     * are posted through this handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Context context;
    private final Map<String, ObservableBle> links = new HashMap<>();

    /**
     * Logs without checking logLevel.
     */
    static void onLogRecord(String message) {
        Log.d(TAG, message);
    }

    /**
     * A message passes when it is at least as severe as the level: with WARNING (4) set, ERROR (3)
     * is logged and DEBUG (7) is dropped.
     */
    static void onLogLevelRecord(LogLevel level, String message) {
        if (level.ordinal() <= logLevel.ordinal()) {
            Log.d(TAG, message);
        }
    }

    /**
     * Calls Dart from the main thread, whichever thread the link reports on.
     */
    static void invokeMethodUIThread(final String name, final byte[] bytes) {
        // The null check sits inside the runnable because the engine may detach between the post
        // and the run.
        handler.post(() -> {
            if (channel != null) {
                channel.invokeMethod(name, bytes);
            }
        });
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The application context is kept for system services and for creating links.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), NAMESPACE + "/methods");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Setting channel to null makes later invokeMethodUIThread posts do nothing.
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            switch (call.method) {
                case "setLogLevel":
                    // An index outside 0 to 7 throws here, and the catch below handles only
                    // protobuf parse errors.
                    logLevel = LogLevel.values()[(int) call.arguments];
                    result.success(null);
                    break;
                case "connect": {
                    Protos.ConnectRequest request = Protos.ConnectRequest.parseFrom((byte[]) call.arguments);
                    // Stored before the link is created so the new link reads this request's
                    // values when it initializes.
                    mtu = request.getMtu();
                    connectionPriority = request.getConnectionPriority();
                    // getRemoteDevice throws IllegalArgumentException for a string that is not a
                    // valid address, and nothing here catches it.
                    BluetoothDevice device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                            .getAdapter().getRemoteDevice(request.getRemoteId());
                    ObservableBle link = new ObservableBle(context);
                    // Stored before enqueueing so later calls find the link while it is still
                    // connecting. It replaces any earlier link under the same id.
                    links.put(request.getRemoteId(), link);
                    link.connect(device).enqueue();
                    // Connection progress reaches Dart later as DeviceState messages, not through
                    // this result.
                    result.success(null);
                    break;
                }
                case "disconnect": {
                    // Removed first so no later call reaches the link. An unknown id still answers
                    // success.
                    ObservableBle link = links.remove((String) call.arguments);
                    if (link != null) {
                        link.unpair();
                        link.disconnect().enqueue();
                    }
                    result.success(null);
                    break;
                }
                case "mtu": {
                    String remoteId = (String) call.arguments;
                    // On a null link, link() has already answered with an error, so only the found
                    // case answers here.
                    ObservableBle link = link(remoteId, result);
                    if (link != null) {
                        result.success(Protos.MtuSizeResponse.newBuilder()
                                .setRemoteId(remoteId).setMtu(link.getMtuSize()).build().toByteArray());
                    }
                    break;
                }
                case "readCharacteristic": {
                    final Protos.ReadCharacteristicRequest request = Protos.ReadCharacteristicRequest.parseFrom((byte[]) call.arguments);
                    ObservableBle link = link(request.getRemoteId(), result);
                    // Every path answers the result exactly once: link() or characteristic() sends
                    // the error, and the break below then skips the success.
                    final BluetoothGattCharacteristic characteristic = link == null ? null
                            : characteristic(link, request.getServiceUuid(), request.getCharacteristicUuid(), result);
                    if (characteristic == null) break;
                    // Success and failure are only logged, so a failed read sends nothing to Dart.
                    // The value goes out through the data callback.
                    link.readData(characteristic,
                            device -> onLogRecord("read success"),
                            (device, status) -> onLogRecord("read failed: " + status),
                            (device, data) -> invokeMethodUIThread("ReadCharacteristicResponse",
                                    Protos.ReadCharacteristicResponse.newBuilder()
                                            .setRemoteId(request.getRemoteId())
                                            .setCharacteristic(ProtoMaker.from(device, characteristic, link.gatt, data))
                                            .build().toByteArray()));
                    result.success(null);
                    break;
                }
                case "writeCharacteristic": {
                    final Protos.WriteCharacteristicRequest request = Protos.WriteCharacteristicRequest.parseFrom((byte[]) call.arguments);
                    ObservableBle link = link(request.getRemoteId(), result);
                    // The characteristic is looked up only to check that it exists, because
                    // writeData takes no characteristic.
                    if (link == null || characteristic(link, request.getServiceUuid(), request.getCharacteristicUuid(), result) == null) break;
                    // WITHOUT_RESPONSE maps to true, and every other write type maps to false.
                    link.writeData(request.getWriteType() == Protos.WriteCharacteristicRequest.WriteType.WITHOUT_RESPONSE,
                            request.getValue().toByteArray(),
                            device -> invokeMethodUIThread("WriteCharacteristicResponse", writeResponse(request, true)),
                            (device, status) -> invokeMethodUIThread("WriteCharacteristicResponse", writeResponse(request, false)),
                            (device, data) -> onLogLevelRecord(LogLevel.DEBUG, "written " + data.size() + " bytes"));
                    result.success(null);
                    break;
                }
                default:
                    result.notImplemented();
            }
        } catch (InvalidProtocolBufferException e) {
            // Only malformed protobuf bytes end here, reported with the code "RuntimeException".
            result.error("RuntimeException", e.getMessage(), null);
        }
    }

    /**
     * Sends the error itself when no link exists, so callers must not answer the result again
     * after a null.
     */
    private ObservableBle link(String remoteId, MethodChannel.Result result) {
        ObservableBle link = links.get(remoteId);
        if (link == null) {
            result.error("no_instance_for_device", "no link for device " + remoteId, null);
        }
        return link;
    }

    /**
     * Services are matched by UUID.toString(), which is lowercase, so an uppercase service UUID
     * from Dart never matches. The characteristic UUID goes through UUID.fromString, which accepts
     * either case. With services still null, every lookup ends in the error.
     */
    private static BluetoothGattCharacteristic characteristic(ObservableBle link, String serviceUuid, String characteristicUuid, MethodChannel.Result result) {
        if (link.services != null) {
            for (BluetoothGattService service : link.services) {
                if (service.getUuid().toString().equals(serviceUuid)) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
                    if (characteristic != null) {
                        return characteristic;
                    }
                }
            }
        }
        result.error("characteristic_not_found", "characteristic " + characteristicUuid + " not found in service " + serviceUuid, null);
        return null;
    }

    /**
     * Echoes the whole request, value included, so Dart can tell which write the answer belongs
     * to.
     */
    private static byte[] writeResponse(Protos.WriteCharacteristicRequest request, boolean success) {
        return Protos.WriteCharacteristicResponse.newBuilder()
                .setRequest(request).setSuccess(success).build().toByteArray();
    }
}
