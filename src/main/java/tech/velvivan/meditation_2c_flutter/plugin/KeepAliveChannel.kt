/*
 * Turns Dart "start" and "stop" calls into start and stop requests for KeepAliveService. "start"
 * copies seven call arguments into intent extras, using the keys from KeepAliveServiceKt. An
 * argument Dart leaves out becomes a null extra. The service treats a null channel id, name or
 * description as a hard failure. The result reports only that a request was sent, not that the
 * service is running.
 */
package tech.velvivan.meditation_2c_flutter.plugin

import android.content.Context
import android.content.Intent
import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class KeepAliveChannel(private val context: Context) :
    MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                val notificationTitle = call.argument<String>("notification_title")
                val notificationMessage = call.argument<String>("notification_message")
                val tickerText = call.argument<String>("ticker_text")
                val notificationChannelId =
                    call.argument<String>("notification_channel_id")
                val notificationChannelName =
                    call.argument<String>("notification_channel_name")
                val notificationChannelDescription =
                    call.argument<String>("notification_channel_description")
                // If Dart sends no id, the service finds no int under this key and uses 999.
                val notificationId = call.argument<Int>("notification_id")
                val intent = Intent(context, KeepAliveService::class.java)
                intent.putExtra(NOTIFICATION_TITLE, notificationTitle)
                intent.putExtra(NOTIFICATION_MESSAGE, notificationMessage)
                intent.putExtra(TICKER_TEXT, tickerText)
                intent.putExtra(NOTIFICATION_CHANNEL_ID, notificationChannelId)
                intent.putExtra(
                    NOTIFICATION_CHANNEL_NAME,
                    notificationChannelName
                )
                intent.putExtra(
                    NOTIFICATION_CHANNEL_DESCRIPTION,
                    notificationChannelDescription
                )
                intent.putExtra(NOTIFICATION_ID, notificationId)

                // From API 26 on, the service is started as a foreground service. KeepAliveService
                // then calls startForeground in onStartCommand when the id is new.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                result.success(true)
            }
            "stop" -> {
                val intent = Intent(context, KeepAliveService::class.java)
                // Stopping also removes the service's foreground notification; true is returned
                // whether or not the service was running.
                context.stopService(intent)
                result.success(true)
            }
            else -> {
                // Any other method name is reported to Dart as not implemented.
                result.notImplemented()
            }
        }
    }
}
