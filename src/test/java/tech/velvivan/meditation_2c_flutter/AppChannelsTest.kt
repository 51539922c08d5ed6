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

    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Calls "start" and gives the intent that it starts the service with. */
    private fun start(id: Int?): Intent {
        val arguments = mapOf(
            "notification_title" to "Title", "notification_message" to "Message", "ticker_text" to "Ticker",
            "notification_channel_id" to "keep_alive", "notification_channel_name" to "Keep alive",
            "notification_channel_description" to "Keeps the headband connected", "notification_id" to id,
        )
        assertEquals(true, dart.call("tech.velvivan/keep_alive", "start", arguments).value)
        return shadowOf(app).nextStartedService
    }

    @Test
    fun keepAliveRunsTheServiceInTheForegroundAndStopsIt() {
        val service = Robolectric.buildService(KeepAliveService::class.java, start(7)).create().startCommand(0, 1).get()
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Title", shadowOf(notification).contentTitle)
        assertEquals(R.mipmap.launcher_icon, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals("Keep alive", manager.getNotificationChannel("keep_alive").name)

        assertEquals(true, dart.call("tech.velvivan/keep_alive", "stop").value)
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(dart.call("tech.velvivan/keep_alive", "pause").notImplemented)
    }

    @Test
    fun aStartWithAnotherIdReplacesTheNotificationAndNoIdMeans999() {
        val service = Robolectric.buildService(KeepAliveService::class.java, start(null)).create().startCommand(0, 1).get()
        assertEquals(999, shadowOf(service).lastForegroundNotificationId)
        service.onStartCommand(start(8), 0, 2)
        assertEquals(8, shadowOf(service).lastForegroundNotificationId)
        assertNull(shadowOf(manager).getNotification(999))
    }
}
