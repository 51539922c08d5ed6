/*
 * Bridges a native headband library to Flutter by loading it, registering a method channel for
 * commands and nine event channels for streamed readings. Dart first listens on the event channels
 * it wants, which fills the matching sink fields, then calls setCallback with a device pointer and
 * a label to attach or detach a native callback for that reading. Each native callback posts its
 * work to the main looper through runOnMainThread, where it shapes the reading into lists and maps
 * and sends it to the current sink. The sinks are the shared state: a reading arriving while its
 * sink is null is dropped.
 */
package tech.velvivan.headband_sdk.crimson

import android.os.Handler
import android.os.Looper

import com.sun.jna.Pointer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import tech.velvivan.crimsonjna.bridge.Point3D
import tech.velvivan.crimsonsdk.CrimsonNative
import tech.velvivan.headband_sdk.CrimsonLogLevel

import timber.log.Timber

/**
 * Acts as both the plugin entry point and the handler for its own method channel, so one instance
 * owns the channel, the library-loaded flag and every event sink.
 */
class CrimsonPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Per-instance guard so that repeated attachment of this same object does not call
     * System.loadLibrary again.
     */
    private var isLibraryLoaded = false

    /**
     * Each sink below is set by its event channel's onListen and cleared by onCancel; callbacks
     * reach it with a safe call, so events are silently skipped while Dart has no listener.
     */
    private var attentionEventSink: EventSink? = null
    private var meditationEventSink: EventSink? = null
    private var socialEventSink: EventSink? = null
    private var eegEventSink: EventSink? = null
    private var brainWaveEventSink: EventSink? = null
    private var imuEventSink: EventSink? = null
    private var contactStateEventSink: EventSink? = null
    private var leadOffEventSink: EventSink? = null
    private var orientationEventSink: EventSink? = null

    /**
     * Converts a codec integer into a JNA Pointer; the Flutter standard codec delivers values that
     * fit 32 bits as Int and larger ones as Long, so both are widened, e.g. Int 32512 becomes
     * Pointer(32512), while a String or null gives null.
     */
    private fun toPointer(arguments: Any?): Pointer? {
        val pointerValue: Long? = when (arguments) {
            is Int -> arguments.toLong()
            is Long -> arguments
            else -> null
        }
        return pointerValue?.let { Pointer(it) }
    }

    /**
     * Handles the two supported commands, setLogLevel and setCallback, and replies notImplemented
     * to anything else.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "setLogLevel") {
            // A non-Int argument makes this cast throw ClassCastException.
            val level: Int = call.arguments as Int
            // Only levels from DEBUG to NONE reach the native library; others are answered false.
            if (level < CrimsonLogLevel.DEBUG.value || level > CrimsonLogLevel.NONE.value) {
                result.success(false)
                return
            }
            CrimsonNative.cmsn_set_log_level(level)
            result.success(true)
        } else if (call.method == "setCallback") {
            // A missing enabled, devicePointer or label key makes its !! throw
            // NullPointerException before any native call is made.
            val enabled: Boolean = call.argument<Boolean>("enabled")!!
            // The raw pointer number is kept as a Long because every event payload below sends it
            // back as the first list element, letting Dart tell several devices apart.
            val devicePointerValue: Long? = when (val devicePointerArgument = call.argument<Any>("devicePointer")!!) {
                is Int -> devicePointerArgument.toLong()
                is Long -> devicePointerArgument
                else -> null
            }
            val devicePointer: Pointer? = devicePointerValue?.let { toPointer(it) }
            // With an unusable pointer, or a label matched by no branch, nothing is registered yet
            // the call still answers true below.
            if (devicePointer !== null) {
                when (call.argument<String>("label")!!) {
                    "onBrainWave" -> {
                        if (enabled) {
                            // Forwards the six band powers as a map keyed by band name; dev and
                            // the closure's other parameters are not used in the payload.
                            CrimsonNative.cmsn_set_eeg_stats_callback(devicePointer) { dev, stats ->
                                runOnMainThread {
                                    brainWaveEventSink?.success(listOf(
                                        devicePointerValue,
                                        mapOf(
                                            "alpha" to stats.alpha,
                                            "theta" to stats.theta,
                                            "delta" to stats.delta,
                                            "gamma" to stats.gamma,
                                            "lowBeta" to stats.lowBeta,
                                            "highBeta" to stats.highBeta,
                                        ),
                                    ))
                                }

                            }
                        } else {
                            // Passing null to each setter is how a stream is detached at the
                            // native level; the Dart listener and sink are left as they are.
                            CrimsonNative.cmsn_set_eeg_stats_callback(devicePointer, null)
                        }
                    }

                    "onAttention" -> {
                        if (enabled) {
                            // Levels are sent as doubles so Dart receives the same type whatever
                            // numeric type the native side delivers.
                            CrimsonNative.cmsn_set_attention_callback(devicePointer) { dev, level ->
                                log("[${dev}] attention=$level")
                                runOnMainThread {
                                    attentionEventSink?.success(listOf(devicePointerValue, level.toDouble()))
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_attention_callback(devicePointer, null)
                        }
                    }

                    "onSocialEngagement" -> {
                        if (enabled) {
                            CrimsonNative.cmsn_set_social_engagement_callback(devicePointer) { dev, level ->
                                runOnMainThread {
                                    socialEventSink?.success(listOf(devicePointerValue, level.toDouble()))
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_social_engagement_callback(devicePointer, null)
                        }
                    }

                    "onOrientationChange" -> {
                        if (enabled) {
                            CrimsonNative.cmsn_set_orientation_change_callback(devicePointer) { dev, orientation ->
                                runOnMainThread {
                                    orientationEventSink?.success(listOf(devicePointerValue, orientation))
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_orientation_change_callback(devicePointer, null)
                        }
                    }

                    "onLeadOff" -> {
                        if (enabled) {
                            // Sends the center and side lead-off values as a map; status is only
                            // received, not forwarded.
                            CrimsonNative.cmsn_set_lead_off_status_callback(devicePointer) { dev, status, center, side ->
                                log("[${dev}], center=$center, side=$side")
                                runOnMainThread {
                                    leadOffEventSink?.success(
                                        listOf(
                                            devicePointerValue,
                                            mapOf("side" to side, "center" to center)
                                        )
                                    )
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_lead_off_status_callback(devicePointer, null)
                        }
                    }

                    "onMeditation" -> {
                        if (enabled) {
                            CrimsonNative.cmsn_set_meditation_callback(devicePointer) { dev, level ->
                                runOnMainThread {
                                    meditationEventSink?.success(listOf(devicePointerValue, level.toDouble()))
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_meditation_callback(devicePointer, null)
                        }
                    }

                    "onContactStateChange" -> {
                        if (enabled) {
                            // Push the current contact state right away, then follow changes
                            runOnMainThread {
                                contactStateEventSink?.success(
                                    listOf(
                                        devicePointerValue,
                                        CrimsonNative.cmsn_get_contact_state(devicePointer)
                                    )
                                )
                            }
                            CrimsonNative.cmsn_set_contact_state_change_callback(devicePointer) { dev, state ->
                                runOnMainThread {
                                    log("[${dev}] state=$state")
                                    contactStateEventSink?.success(listOf(devicePointerValue, state))
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_contact_state_change_callback(devicePointer, null)
                        }
                    }

                    "onSignalQualityWarning" -> {
                        if (enabled) {
                            // The quality value is not forwarded; instead Dart is asked through
                            // the method channel to run getLeadOffStatus with the device reference
                            // the callback received.
                            CrimsonNative.cmsn_set_signal_quality_warning_callback(devicePointer) { dev, quality ->
                                runOnMainThread {
                                    channel.invokeMethod("getLeadOffStatus", dev)
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_signal_quality_warning_callback(devicePointer, null)
                        }
                    }

                    "onEEGData" -> {
                        if (enabled) {
                            CrimsonNative.cmsn_set_eeg_data_callback(devicePointer) { _, data ->
                                runOnMainThread {
                                    eegEventSink?.success(
                                        listOf(
                                            devicePointerValue,
                                            data.eeg_data.getDoubleArray(0, data.eeg_size)
                                        )
                                    )
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_eeg_data_callback(devicePointer, null)
                        }
                    }

                    "onIMUData" -> {
                        if (enabled) {
                            CrimsonNative.cmsn_set_imu_data_callback(devicePointer) { _, data ->
                                runOnMainThread {
                                    // toArray views the native buffer as size Point3D structures;
                                    // the next lines split them into one list per axis, e.g.
                                    // points (1,2,3) and (4,5,6) become x=[1,4], y=[2,5], z=[3,6].
                                    val accData = data.acc_data.data.toArray(data.acc_data.size)
                                    val accX = accData.map { (it as Point3D).x }
                                    val accY = accData.map { (it as Point3D).y }
                                    val accZ = accData.map { (it as Point3D).z }

                                    val gyroData = data.gyro_data.data.toArray(data.gyro_data.size)
                                    val gyroX = gyroData.map { (it as Point3D).x }
                                    val gyroY = gyroData.map { (it as Point3D).y }
                                    val gyroZ = gyroData.map { (it as Point3D).z }

                                    // Each Euler angle is a separate native array of
                                    // euler_angle_data.size doubles, copied the same way as the
                                    // EEG samples.
                                    val yaw = data.euler_angle_data.yaw.getDoubleArray(0, data.euler_angle_data.size)
                                    val pitch = data.euler_angle_data.pitch.getDoubleArray(0, data.euler_angle_data.size)
                                    val roll = data.euler_angle_data.roll.getDoubleArray(0, data.euler_angle_data.size)


                                    // The result is a nested map of acc, gyro and eulerAngle, each
                                    // holding per-axis lists of equal length within its group.
                                    this.imuEventSink?.success(
                                        listOf(
                                            devicePointerValue,
                                            mapOf(
                                                "acc" to mapOf(
                                                    "x" to accX,
                                                    "y" to accY,
                                                    "z" to accZ,
                                                ),
                                                "gyro" to mapOf(
                                                    "x" to gyroX,
                                                    "y" to gyroY,
                                                    "z" to gyroZ,
                                                ),
                                                "eulerAngle" to mapOf(
                                                    "yaw" to yaw,
                                                    "pitch" to pitch,
                                                    "roll" to roll,
                                                ),
                                            )
                                        )
                                    )
                                }
                            }
                        } else {
                            CrimsonNative.cmsn_set_imu_data_callback(devicePointer, null)
                        }
                    }

                }
            }
            // setCallback reports true whenever it reaches here, whether or not a callback was
            // changed.
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Loads libcmsn.so; Android adds the lib prefix and .so suffix to the name given to
     * System.loadLibrary.
     */
    private fun loadLibrary() {
        if (this.isLibraryLoaded) return

        println("loadLibrary libcmsn.so")
        System.loadLibrary("cmsn")
        this.isLibraryLoaded = true
        println("loadLibrary libcmsn.so success")
    }


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Called first so the library is loaded before the first CrimsonNative call in this
        // method.
        loadLibrary()
        val binaryMessenger = flutterPluginBinding.binaryMessenger
        // Dart must use this exact channel name; changing it breaks every command from Dart.
        channel =
            MethodChannel(binaryMessenger, "tech.velvivan.headband_sdk/crimson")
        channel.setMethodCallHandler(this)

        // Native log lines are relayed to Dart as crimson_log calls, posted to the main thread
        // because method channel calls must be made from it.
        CrimsonNative.cmsn_set_log_callback { log ->
            runOnMainThread {
                channel.invokeMethod("crimson_log", log)
            }
        }


        // Each channel name must match the one Dart listens on; the anonymous handler only swaps
        // its sink field in and out, and a new onListen replaces the previous sink.
        EventChannel(binaryMessenger, "crimson_attention").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    attentionEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    attentionEventSink = null
                }
            })
        EventChannel(binaryMessenger, "crimson_meditation").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    meditationEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    meditationEventSink = null
                }
            })
        EventChannel(binaryMessenger, "crimson_social_engagement").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    socialEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    socialEventSink = null
                }
            })
        EventChannel(binaryMessenger, "crimson_eeg_data").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    eegEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    eegEventSink = null
                }
            })

        EventChannel(binaryMessenger, "crimson_brain_wave").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    brainWaveEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    brainWaveEventSink = null
                }
            })
        EventChannel(binaryMessenger, "crimson_imu_data").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    imuEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    imuEventSink = null
                }
            })
        EventChannel(binaryMessenger, "crimson_contact").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    contactStateEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    contactStateEventSink = null
                }
            })
        EventChannel(binaryMessenger, "crimson_lead_off").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    leadOffEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    leadOffEventSink = null
                }
            })
        EventChannel(binaryMessenger, "crimson_orientation").setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventSink) {
                    orientationEventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    orientationEventSink = null
                }
            })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed here; sink fields, stream handlers and native
        // callbacks are not changed by this method.
        channel.setMethodCallHandler(null)
    }
}

/**
 * Created on first use and shared by every plugin instance in the process, bound to the main
 * looper so posted actions run on Android's main thread.
 */
private val handler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Queues the action and returns at once; actions posted from any thread run one at a time in
 * posting order.
 */
fun runOnMainThread(action: () -> Unit) {
    handler.post(action)
}

/**
 * Writes through Timber at debug level; nothing is output unless a Timber tree is planted
 * elsewhere in the app.
 */
fun log(msg: String) {
    Timber.d(msg)
}
