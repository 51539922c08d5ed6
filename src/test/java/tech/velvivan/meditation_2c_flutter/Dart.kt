package tech.velvivan.meditation_2c_flutter

import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the app's channels, for the tests and the start script. */
class Dart(private val activity: FlutterActivity) {
    private val executor get() = activity.flutterEngine.dartExecutor

    /**
     * answered stays false until native code replies, which toString shows as "(no answer)".
     */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) { answered = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // Keeps only the code; the message and details are dropped.
            answered = true; error = errorCode
        }
        override fun notImplemented() { answered = true; notImplemented = true }

        override fun toString() = when {
            !answered -> "(no answer)"
            notImplemented -> "notImplemented"
            error != null -> "error $error"
            else -> show(value)
        }
    }

    /** Calls a method and lets the main thread run what it posted. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        // Runs what the handler posted to the main looper, so the reply is filled on return.
        executor.dartCall(channel, method, arguments, reply)
        idle()
        return reply
    }

    /** The method calls that native code sends on a channel; an event channel's events are "success" calls. */
    fun receive(channel: String): MutableList<MethodCall> {
        val calls = mutableListOf<MethodCall>()
        // The list is live. A later receive or listen on this channel replaces the handler.
        executor.setDartHandler(channel) { call, _ -> calls.add(call) }
        return calls
    }

    /** Listens to an event channel and gives its events as they come. */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = mutableListOf<Any?>()
        // Set before "listen" is sent, so events sent from onListen are caught; "error" and
        // "endOfStream" messages are dropped.
        executor.setDartHandler(channel) { call, _ -> if (call.method == "success") events.add(call.arguments) }
        call(channel, "listen", arguments)
        return events
    }

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the main thread run until the condition holds, for what comes from other threads. */
        fun until(condition: () -> Boolean) {
            // Throws "timed out" after 15 s. Each round sleeps 10 ms, then runs what other threads
            // posted.
            val end = System.currentTimeMillis() + 15000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(10)
                idle()
            }
        }

        /**
         * Quotes strings to tell "1" from 1. Arrays print their contents, not their identity.
         */
        fun show(value: Any?): String = when (value) {
            is String -> "\"$value\""
            is ByteArray -> value.contentToString()
            is IntArray -> value.contentToString()
            is LongArray -> value.contentToString()
            is DoubleArray -> value.contentToString()
            is List<*> -> value.joinToString(", ", "[", "]") { show(it) }
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { show(it.key) + ": " + show(it.value) }
            else -> value.toString()
        }
    }
}
