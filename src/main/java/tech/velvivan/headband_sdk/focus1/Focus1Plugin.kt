/*
 * Connects Flutter to the shared Focus1Manager: calls on one method channel go to the manager and
 * its headband, and headband callbacks go out as events on four event channels. onAttachedToEngine
 * must run first. It creates the channels and sets the manager's delegate, which bind passes to
 * each new headband. Each of the four sink fields holds the listener Dart currently has, or null
 * when there is none, so an event that arrives with no listener is simply not sent.
 * onDetachedFromEngine removes every handler and releases the delegate if it is still this plugin.
 */
package tech.velvivan.headband_sdk.focus1

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import timber.log.Timber

class Focus1Plugin : FlutterPlugin, MethodChannel.MethodCallHandler, Focus1HeadbandDelegate {
    private lateinit var context: Context
    private lateinit var focus1MethodChannel: MethodChannel
    private lateinit var connectivityChannel: EventChannel
    private lateinit var contactStateChannel: EventChannel
    private lateinit var attentionEventChannel: EventChannel
    private lateinit var meditationEventChannel: EventChannel

    /**
     * Each sink is set by its stream handler's onListen and cleared by its onCancel. The delegate
     * callbacks read it, so a reading reported before Dart subscribes is lost rather than queued.
     */
    private var connectivityEventSink: EventChannel.EventSink? = null
    private var contactStateEventSink: EventChannel.EventSink? = null
    private var attentionEventSink: EventChannel.EventSink? = null
    private var meditationEventSink: EventChannel.EventSink? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // This must come before any "bind" call, because Focus1Manager.bind passes delegate!! to
        // the new headband and throws while the delegate is null.
        Focus1Manager.shared.delegate = this
        val messenger = flutterPluginBinding.binaryMessenger
        focus1MethodChannel = MethodChannel(
            messenger,
            "tech.velvivan.flutter_headband_sdk/focus1"
        )
        focus1MethodChannel.setMethodCallHandler(this)
        connectivityChannel = EventChannel(
            messenger,
            "tech.velvivan.flutter_headband_sdk/focus1_connectivity_event"
        )
        contactStateChannel = EventChannel(
            messenger,
            "tech.velvivan.flutter_headband_sdk/focus1_contact_state_event"
        )
        attentionEventChannel = EventChannel(
            messenger,
            "tech.velvivan.flutter_headband_sdk/focus1_attention_event"
        )
        meditationEventChannel = EventChannel(
            messenger,
            "tech.velvivan.flutter_headband_sdk/focus1_meditation_event"
        )
        connectivityChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                connectivityEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                connectivityEventSink = null
            }
        })
        contactStateChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                contactStateEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                contactStateEventSink = null
            }
        })
        attentionEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                attentionEventSink= events
            }

            override fun onCancel(arguments: Any?) {
                attentionEventSink= null
            }
        })
        meditationEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                meditationEventSink= events
            }

            override fun onCancel(arguments: Any?) {
                meditationEventSink= null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "bind" -> {
                // Each argument is force-unwrapped, so a bind call that lacks mac, name or ip
                // throws before the manager is touched.
                val mac = call.argument<String>("mac")!!
                val name = call.argument<String>("name")!!
                val ip=call.argument<String>("ip")!!
                Focus1Manager.shared.bind(mac, name,ip)
                result.success(true)
            }
            "unbind" -> {
                Focus1Manager.shared.unbind()
                result.success(true)
            }
            "autoConnect" -> {
                // With no bound headband the safe call does nothing, yet Dart is still told true,
                // so true does not confirm that a connection was attempted.
                Focus1Manager.shared.headband?.connect()
                result.success(true)
            }
            "batteryLevel" -> {
                // Without a headband, -1.0 is returned instead of a level, so Dart gets a number
                // in both branches.
                if (Focus1Manager.shared.headband == null) {
                    result.success(-1.0)
                }else{
                    result.success(Focus1Manager.shared.headband!!.batteryLevel)
                }

            }
            "setLEDColor" -> {
                // Returning false here lets Dart tell "no headband" apart from a colour that was
                // sent.
                if (Focus1Manager.shared.headband == null) {
                    result.success(false)
                }else{
                    // The argument is one Int packed as 0xRRGGBB. For example, 0x12AB34 gives
                    // r=0x12, g=0xAB and b=0x34, and the 0xFF masks drop any bits above the low
                    // 24. An argument that is not an Int throws a ClassCastException.
                    val rgb =  call.arguments as Int
                    val r = (rgb shr 16) and 0xFF
                    val g = (rgb shr 8) and 0xFF
                    val b = rgb and 0xFF
                    Timber.d("set led color ${r.toString(16)} ${g.toString(16)} ${b.toString(16)}")
                    Focus1Manager.shared.headband!!.setLEDColor(r,g,b)
                    result.success(true)
                }
            }


            "getFirmwareVersion"->{
                // Without a headband an empty version string is returned rather than an error.
                if (Focus1Manager.shared.headband==null){
                    result.success("")
                }else{
                    result.success(Focus1Manager.shared.headband!!.firmwareVersion)
                }
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After these handlers are removed, Dart calls and stream subscriptions no longer reach
        // this instance.
        focus1MethodChannel.setMethodCallHandler(null)
        connectivityChannel.setStreamHandler(null)
        contactStateChannel.setStreamHandler(null)
        attentionEventChannel.setStreamHandler(null)
        meditationEventChannel.setStreamHandler(null)
        // Clearing the delegate stops callbacks to a detached plugin; a later bind would then
        // throw until the plugin attaches again. A delegate set by a later engine stays.
        if (Focus1Manager.shared.delegate === this) Focus1Manager.shared.delegate = null
    }

    override fun onConnectivityChanged(connectivity: HeadbandConnectivity) {
        // States cross the channel as enum ordinals, so the Dart side must list them in the same
        // order. Reordering HeadbandConnectivity or HeadbandContactState changes the numbers that
        // are sent.
        connectivityEventSink?.success(connectivity.ordinal)
    }

    override fun onContactStateChange(contactState: HeadbandContactState) {
        contactStateEventSink?.success(contactState.ordinal)
    }

    /**
     * Attention and meditation values are passed through unchanged as Doubles, with no scaling or
     * rounding on this side.
     */
    override fun onAttention(attention: Double) {
        attentionEventSink?.success(attention)
    }

    override fun onMeditation(meditation: Double) {
        meditationEventSink?.success(meditation)
    }
}
