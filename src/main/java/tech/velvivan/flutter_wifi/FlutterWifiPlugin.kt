/*
 * Connects the Flutter "flutter_wifi" method channel to one shared WifiPluginHandler, and supports
 * both the static registerWith path and the engine-binding path. Whichever path runs last stores
 * its handler in the companion field, and the activity callbacks work on that handler. On attach,
 * the activity callbacks give the handler the activity and register it for permission results. On
 * detach, they remove that listener and clear the activity. The activity callbacks only reach a
 * handler if the engine attach or registerWith has already run.
 */
package tech.velvivan.flutter_wifi

import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class FlutterWifiPlugin : FlutterPlugin, ActivityAware {
    companion object {
        /**
         * Lives in the companion, so it is shared by every plugin instance and both registration
         * paths; a later registration replaces the earlier handler.
         */
        private var wifiPluginHandler: WifiPluginHandler? = null
        const val TAG = "FlutterWifiPlugin"

        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            Log.d(TAG, "registerWith")
            val channel =
                    MethodChannel(registrar.messenger(), "flutter_wifi")

            wifiPluginHandler = WifiPluginHandler(registrar.activeContext()).apply {
                channel.setMethodCallHandler(this)
            }

            // Calls the same teardown as onDetachedFromEngine when the view is destroyed.
            registrar.addViewDestroyListener {
                wifiPluginHandler?.onDetachFromEngine()
                false
            }
        }
    }

    private var activityPluginBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine")
        val channel =
                MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "flutter_wifi")

        // The first apply stores the handler so the activity callbacks can reach it, and the
        // second makes it the channel's call handler.
        WifiPluginHandler(flutterPluginBinding.applicationContext)
                .apply { wifiPluginHandler = this }
                .apply { channel.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onDetachedFromEngine")
        wifiPluginHandler?.onDetachFromEngine()
    }

    override fun onDetachedFromActivity() {
        Log.d(TAG, "onDetachedFromActivity")
        detachFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        Log.d(TAG, "onReattachedToActivityForConfigChanges")
        attachToActivity(binding)
    }

    private fun attachToActivity(binding: ActivityPluginBinding) {
        wifiPluginHandler?.apply {
            activity = binding.activity
        }

        // The binding is kept so detachFromActivity can remove the same listener from the same
        // binding later.
        activityPluginBinding = binding.apply {
            wifiPluginHandler?.apply {
                Log.d(TAG, "addRequestPermissionsResultListener")
                addRequestPermissionsResultListener(this)
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(TAG, "onAttachedToActivity")
        attachToActivity(binding)
    }

    private fun detachFromActivity() {
        // If no handler exists, nothing is removed and the activity is left untouched.
        wifiPluginHandler?.apply {
            activityPluginBinding?.removeRequestPermissionsResultListener(this)
            activity = null
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        Log.d(TAG, "onDetachedFromActivityForConfigChanges")
        detachFromActivity()
    }
}
