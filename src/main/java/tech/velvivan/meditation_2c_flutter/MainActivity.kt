/*
 * Hosts the Flutter UI and hands data from a launching notification to the Dart side. A non-blank
 * "payload" string extra is copied into the shared preferences file that Flutter's
 * shared_preferences plugin reads. This happens both when the activity is created and when a new
 * intent reaches the running instance. configureFlutterEngine wires three method channels to their
 * native handlers; the Dart code must use the same channel names.
 */
package tech.velvivan.meditation_2c_flutter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import tech.velvivan.meditation_2c_flutter.plugin.KeepAliveChannel
import tech.velvivan.meditation_2c_flutter.plugin.PermissionUtil
import unnamed.NFeedbackUtil

class MainActivity : FlutterActivity() {
    private val channelNameKeepAlive = "tech.velvivan/keep_alive"
    private val channelPermissionUtil = "tech.velvivan/permission_util"
    private val channelNfeedbackUtil = "tech.velvivan/nfeedback_util"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w("MainActivity", "onCreate1 ${intent.extras}")
        handlePayload()
        // A launcher start on top of an existing task only closes this extra instance
        if (!isTaskRoot) {
            val action: String? = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                finish()
            }
        }
    }

    /**
     * Only a non-null, non-blank payload is written; a missing or blank extra leaves any earlier
     * stored value in place. The "flutter." key prefix lets Dart read the value as
     * "remoteNotificationArguments".
     */
    private fun handlePayload() {
        val payload = intent.getStringExtra("payload")
        if (!payload.isNullOrBlank()) {
            val sharedPrefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val editor = sharedPrefs.edit()
            editor.putString("flutter.remoteNotificationArguments", payload)
            // apply saves to disk in the background, so onCreate is not blocked.
            editor.apply()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.w("MainActivity", "onNewIntent ${intent.extras}")
        // handlePayload reads the activity's intent, so setIntent must come first; without it the
        // old launch intent would be read again.
        setIntent(intent)
        handlePayload()
    }

    @SuppressLint("NewApi")
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)

        // Each channel name must match the Dart-side name exactly, or calls from Dart reach no
        // handler.
        flutterEngine.dartExecutor.binaryMessenger.let {
            MethodChannel(it, channelNameKeepAlive).setMethodCallHandler(KeepAliveChannel(this))
            MethodChannel(it, channelPermissionUtil).setMethodCallHandler(PermissionUtil(this))
            MethodChannel(it, channelNfeedbackUtil).setMethodCallHandler(NFeedbackUtil())
        }
    }
}
