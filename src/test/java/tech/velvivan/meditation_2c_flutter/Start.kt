package tech.velvivan.meditation_2c_flutter

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start (not one of the tests): launches MainActivity under Robolectric with the
 * stand-ins, then plays the Dart side from the script that -Dscript names. Each line is
 * `call CHANNEL METHOD [ARGUMENTS]` or `listen CHANNEL [ARGUMENTS]`, arguments in JSON. It prints
 * each reply, each event and each call that native code sends.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        val heard = mutableSetOf<String>()
        for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // Limit 4 for call and 3 for listen keeps JSON with spaces whole: `call ch m {"a": 1}`
            // gives call, ch, m and {"a": 1}.
            val words = line.split(Regex("\\s+"), limit = if (line.startsWith("call")) 4 else 3)
            val channel = words[1]
            // There is one printing handler per channel. It is set before the first call, so
            // events sent during listen are printed too.
            if (heard.add(channel)) {
                activity.flutterEngine.dartExecutor.setDartHandler(channel) { call, _ ->
                    println("$channel ${call.method} <- ${Dart.show(call.arguments)}")
                }
            }
            when (words[0]) {
                "call" -> println("$channel ${words[2]} -> ${dart.call(channel, words[2], words.getOrNull(3)?.let { parse(it) })}")
                "listen" -> println("$channel listen -> ${dart.call(channel, "listen", words.getOrNull(2)?.let { parse(it) })}")
                else -> println("unknown line: $line")
            }
        }
        // What the devices send a little later still gets printed.
        repeat(10) {
            // Ten rounds of 100 ms, about 1 s, each running what was posted to the main looper.
            Thread.sleep(100)
            Dart.idle()
        }
    }

    private fun parse(json: String): Any? = convert(JSONTokener(json).nextValue())

    /**
     * Objects and arrays become Map and List so the value passes the executor's check.
     * JSONObject.NULL becomes null.
     */
    private fun convert(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { convert(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
