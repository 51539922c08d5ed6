/*
 * Tests the app's own method channels through a MainActivity built by Robolectric. keep_alive
 * starts and stops KeepAliveService, permission_util checks and requests a permission, and the
 * headband channel's setters fill FlutterGlobalHeadband and emit on its streams. The Dart helper
 * sends each call and returns its value, error or notImplemented flag. For keep_alive, start
 * captures the intent the channel sends, so the test can run the service itself with it.
 */
package tech.velvivan.meditation_2c_flutter

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.velvivan.headband_sdk.FlutterGlobalHeadband
import tech.velvivan.headband_sdk.HeadbandState
import tech.velvivan.headband_sdk.HeadbandType
import tech.velvivan.meditation_2c_flutter.plugin.KeepAliveService

@RunWith(RobolectricTestRunner::class)
class AppChannelsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity)
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Used to read the notification channel and to see which notifications are still posted.
     */
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Calls "start" and gives the intent that it starts the service with. */
    private fun start(id: Int?): Intent {
        // notification_id may be null, in which case the service uses 999.
        val arguments = mapOf(
            "notification_title" to "Title", "notification_message" to "Message", "ticker_text" to "Ticker",
            "notification_channel_id" to "keep_alive", "notification_channel_name" to "Keep alive",
            "notification_channel_description" to "Keeps the headband connected", "notification_id" to id,
        )
        assertEquals(true, dart.call("tech.velvivan/keep_alive", "start", arguments).value)
        // Robolectric does not run the started service, so this returns the intent for the test to
        // start it with.
        return shadowOf(app).nextStartedService
    }

    @Test
    fun keepAliveRunsTheServiceInTheForegroundAndStopsIt() {
        // The service goes to the foreground with id 7, the title Title, the launcher icon and a
        // tap intent that opens MainActivity, and it creates the keep_alive channel on the way.
        val service = Robolectric.buildService(KeepAliveService::class.java, start(7)).create().startCommand(0, 1).get()
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Title", shadowOf(notification).contentTitle)
        assertEquals(R.mipmap.launcher_icon, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("Keep alive", manager.getNotificationChannel("keep_alive").name)

        // stop sends a stop for KeepAliveService; pause, a method the channel lacks, is answered
        // as not implemented.
        assertEquals(true, dart.call("tech.velvivan/keep_alive", "stop").value)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(dart.call("tech.velvivan/keep_alive", "pause").notImplemented)
    }

    @Test
    fun aStartWithAnotherIdReplacesTheNotificationAndNoIdMeans999() {
        val service = Robolectric.buildService(KeepAliveService::class.java, start(null)).create().startCommand(0, 1).get()
        assertEquals(999, shadowOf(service).lastForegroundNotificationId)
        // A second start command with id 8 on the same service moves the foreground notification
        // to 8 and removes the one posted as 999.
        service.onStartCommand(start(8), 0, 2)
        assertEquals(8, shadowOf(service).lastForegroundNotificationId)
        assertNull(shadowOf(manager).getNotification(999))
    }

    @Test
    fun permissionUtilChecksAndRequestsOnePermission() {
        val channel = "tech.velvivan/permission_util"
        val location = Manifest.permission.ACCESS_FINE_LOCATION
        // Before the grant both calls answer false, and requestPermission asks the activity for
        // exactly this one permission.
        assertEquals(false, dart.call(channel, "checkPermission", location).value)
        assertEquals(false, dart.call(channel, "requestPermission", location).value)
        assertEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(location)
        assertEquals(true, dart.call(channel, "checkPermission", location).value)
        assertEquals(true, dart.call(channel, "requestPermission", location).value)
        // A blank permission name is answered with an error rather than a value; openSettings is
        // not implemented.
        assertEquals("参数错误", dart.call(channel, "checkPermission", " ").error)
        assertTrue(dart.call(channel, "openSettings").notImplemented)
    }

    @Test
    fun headbandSettersStoreTheirValuesAndEmit() {
        val channel = "tech.velvivan.flutter_headband_sdk/headband"
        val states = FlutterGlobalHeadband.onStateChanged().test()
        val levels = FlutterGlobalHeadband.onBatteryLevelChanged().test()
        val attention = FlutterGlobalHeadband.onAttention().test()
        val meditation = FlutterGlobalHeadband.onMeditation().test()
        // Every setter answers an empty string; setState 5 stores CONTACTED, and each observed
        // stream emits once with the value sent, while setSocialEngagement has no observer here.
        for ((method, value) in listOf("setState" to 5, "setBatteryLevel" to 80, "setAttention" to 0.5,
                "setMeditation" to 0.25, "setSocialEngagement" to 0.75)) {
            assertEquals("", dart.call(channel, method, value).value)
        }
        assertEquals(HeadbandState.CONTACTED, FlutterGlobalHeadband.state)
        states.assertValues(HeadbandState.CONTACTED)
        levels.assertValues(80)
        attention.assertValues(0.5)
        meditation.assertValues(0.25)
        assertTrue(dart.call(channel, "getId", "").notImplemented)
    }

    @Test
    fun headbandChangesOnceIdAndNameOrTheSerialNumberAreSet() {
        val channel = "tech.velvivan.flutter_headband_sdk/headband"
        val changes = FlutterGlobalHeadband.onHeadbandChanged().test()
        // With the id and serial number empty, setting the name, type and firmware revision emits
        // nothing.
        dart.call(channel, "setId", "")
        dart.call(channel, "setName", "Focus")
        dart.call(channel, "setSerialNumber", "")
        dart.call(channel, "setType", 1)
        dart.call(channel, "setFirmwareRevision", "2.0")
        changes.assertNoValues()

        // Setting a non-empty id while the name is already set emits one change; setType adds
        // none.
        dart.call(channel, "setId", "AA:BB")
        dart.call(channel, "setType", 2)
        changes.assertValueCount(1)
        // The serial number emits a second change; the firmware revision adds none, and type 2
        // reads back as CRIMSON.
        dart.call(channel, "setSerialNumber", "SN1")
        dart.call(channel, "setFirmwareRevision", "2.1")
        changes.assertValueCount(2)
        assertEquals(HeadbandType.CRIMSON, FlutterGlobalHeadband.type)
        assertEquals("AA:BB Focus SN1 2.1", FlutterGlobalHeadband.run { "$id $name $serialNumber $firmwareRevision" })
    }
}
