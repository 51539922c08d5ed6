/*
 * Drives MainActivity under Robolectric and checks it from outside. Dart plays the Dart side of
 * its channels, the shadow marks an instance as off the task root, and stored payloads are read
 * back from shared preferences. Each test builds fresh activities with setup, which runs creation
 * through resume before any call is made.
 */
package tech.velvivan.meditation_2c_flutter

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
            // Any answer passes here, since success, error and notImplemented each set answered.
            assertTrue(channel, dart.call(channel, method).answered)
        }
    }

    @Test
    fun secondLauncherInstanceOnTopOfTheTaskFinishesItself() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launcher)
        // Set before setup so the activity is already off the task root when it is created.
        shadowOf(controller.get()).setIsTaskRoot(false)
        assertTrue(controller.setup().get().isFinishing)

        val root = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        assertFalse(root.isFinishing)
        // An intent without the launcher category stays open even off the task root.
        val notLauncher = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW))
        shadowOf(notLauncher.get()).setIsTaskRoot(false)
        assertFalse(notLauncher.setup().get().isFinishing)
    }

    @Test
    fun notificationPayloadIsStoredForDartAndABlankOneKeepsTheEarlierValue() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("payload", "first")).setup()
        val preferences = controller.get().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("first", preferences.getString("flutter.remoteNotificationArguments", null))

        // newIntent hands the intent to the running activity, and its payload replaces the stored
        // one.
        controller.newIntent(Intent().putExtra("payload", "second"))
        assertEquals("second", preferences.getString("flutter.remoteNotificationArguments", null))
        controller.newIntent(Intent().putExtra("payload", " "))
        // Neither the blank payload nor a fresh launch without one overwrites "second".
        Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        assertEquals("second", preferences.getString("flutter.remoteNotificationArguments", null))
    }
}
