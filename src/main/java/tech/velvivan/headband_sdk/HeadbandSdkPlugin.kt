/*
 * Registers a Flutter method channel that lets Dart push headband fields and readings into
 * FlutterGlobalHeadband. It also forwards engine attach and detach to two child plugins. Each
 * method name selects one setter, its argument is cast directly to String, Int or Double, and
 * every handled call replies with an empty string. The child plugins are created once per instance
 * and reused across reattachments. The channel lives in a companion field shared by all instances,
 * so the most recent attach wins.
 */
package tech.velvivan.headband_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import tech.velvivan.headband_sdk.crimson.CrimsonPlugin
import tech.velvivan.headband_sdk.focus1.Focus1Plugin

class HeadbandSdkPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var focus1Plugin: Focus1Plugin
    private lateinit var crimsonPlugin: CrimsonPlugin
    /**
     * Filled on the first attach only; later attaches reuse the same child instances.
     */
    private val plugins = mutableListOf<FlutterPlugin>()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Overwrites the shared companion channel, so after a second engine attaches, channel
        // points at that engine's messenger.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tech.velvivan.flutter_headband_sdk/headband")
        channel.setMethodCallHandler(this)

        // The isEmpty guard stops a reattachment from adding the children twice, which would
        // attach and detach each of them more than once.
        if (plugins.isEmpty()) {
            if (!::focus1Plugin.isInitialized) {
                focus1Plugin = Focus1Plugin()
            }
            if (!::crimsonPlugin.isInitialized) {
                crimsonPlugin = CrimsonPlugin()
            }
            plugins.addAll(listOf(focus1Plugin, crimsonPlugin))
        }

        // Children attach after the handler is set, in list order: Focus1 first, then Crimson.
        plugins.forEach {
            it.onAttachedToEngine(flutterPluginBinding)
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        println(call.method)
        println(call.arguments.toString())
        // Arguments are cast with as, so a mismatched Dart type throws ClassCastException before
        // any result call is made.
        when (call.method) {
            "setId" -> {
                val id = call.arguments as String
                FlutterGlobalHeadband.id = id
                result.success("")
            }
            "setName" -> {
                val name = call.arguments as String
                FlutterGlobalHeadband.name = name
                result.success("")
            }
            "setSerialNumber" -> {
                val serialNumber = call.arguments as String
                FlutterGlobalHeadband.serialNumber = serialNumber
                result.success("")
            }
            "setFirmwareRevision" -> {
                val firmwareRevision = call.arguments as String
                FlutterGlobalHeadband.firmwareRevision = firmwareRevision
                result.success("")
            }
            "setType" -> {
                // The code goes through HeadbandType.fromInt, so 2 becomes CRIMSON, and an unknown
                // code throws before the field is written, leaving the type unchanged.
                val type = call.arguments as Int
                FlutterGlobalHeadband.type = HeadbandType.fromInt(type)
                result.success("")
            }
            "setState" -> {
                // As with type, 5 maps to CONTACTED, while 7 throws because no state has that
                // code.
                val state = call.arguments as Int
                FlutterGlobalHeadband.state = HeadbandState.fromInt(state)
                result.success("")
            }
            "setBatteryLevel" -> {
                // Stored and emitted as sent, with no range check.
                val batteryLevel = call.arguments as Int
                FlutterGlobalHeadband.batteryLevel = batteryLevel
                result.success("")
            }
            "setAttention" -> {
                // Readings are emitted but not stored. A Dart int arrives as a Java integer and
                // fails the Double cast, so Dart must send doubles.
                val attention = call.arguments as Double
                FlutterGlobalHeadband.setAttention(attention)
                result.success("")
            }
            "setMeditation" -> {
                val meditation = call.arguments as Double
                FlutterGlobalHeadband.setMeditation(meditation)
                result.success("")
            }
            "setSocialEngagement" -> {
                val socialEngagement = call.arguments as Double
                FlutterGlobalHeadband.setSocialEngagement(socialEngagement)
                result.success("")
            }
            else -> {
                // Unknown method names reply notImplemented rather than throwing.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared first, so no calls arrive while the child plugins detach. It is
        // cleared on this engine's messenger, as the shared channel may belong to a later engine.
        MethodChannel(binding.binaryMessenger, "tech.velvivan.flutter_headband_sdk/headband").setMethodCallHandler(null)
        // Every child detaches with this binding, but the list is kept so a later attach reuses
        // the same children.
        plugins.forEach {
            it.onDetachedFromEngine(binding)
        }
    }

    companion object {
        /**
         * Assigned on each attach; reading it before the first attach throws
         * UninitializedPropertyAccessException.
         */
        lateinit var channel: MethodChannel
    }
}
