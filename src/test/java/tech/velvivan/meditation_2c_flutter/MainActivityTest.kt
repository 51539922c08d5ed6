package tech.velvivan.meditation_2c_flutter

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithEveryChannelAnswering() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = Dart(activity)
        assertEquals(true, dart.call("tech.velvivan/keep_alive", "stop").value)
        assertEquals("", dart.call("tech.velvivan.flutter_headband_sdk/headband", "setId", "abc").value)
        assertTrue(dart.call("tech.velvivan/nfeedback_util", "any").notImplemented)
        for ((channel, method) in listOf(
            "tech.velvivan/permission_util" to "checkPermission",
            "tech.velvivan.flutter_headband_sdk/focus1" to "batteryLevel",
            "tech.velvivan.headband_sdk/crimson" to "setLogLevel",
            "flutter_wifi" to "isEnabled",
            "plugins.prisavex.com/flutter_blue/methods" to "mtu",
        )) {
            assertTrue(channel, dart.call(channel, method).answered)
        }
    }
}
