/*
 * Runs as a foreground service that shows one ongoing notification, built from the extras
 * KeepAliveChannel puts on the intent. Each start command first makes sure the notification
 * channel exists. It then builds a notification that opens MainActivity when tapped, and calls
 * startForeground only when the notification id differs from the last one shown.
 * lastShownNotificationId is the only state and lasts as long as the service instance. The service
 * cannot be bound.
 */
package tech.velvivan.meditation_2c_flutter.plugin

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import tech.velvivan.meditation_2c_flutter.MainActivity
import tech.velvivan.meditation_2c_flutter.R

class KeepAliveService : Service() {
    /**
     * Stays null until the first startForeground call, and then holds the id of the notification
     * that is currently shown.
     */
    private var lastShownNotificationId: Int? = null

    @SuppressLint("NewApi")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The default return value of super.onStartCommand is START_STICKY. A restart by the
        // system can therefore deliver a null intent, and such a start does nothing here.
        if (intent != null) {
            val notificationTitle = intent.getStringExtra(NOTIFICATION_TITLE)
            val notificationMessage = intent.getStringExtra(NOTIFICATION_MESSAGE)
            val tickerText = intent.getStringExtra(TICKER_TEXT)
            // The channel id, name and description must all be present, because each "!!" throws
            // if its extra is missing.
            val notificationChannelId = intent.getStringExtra(NOTIFICATION_CHANNEL_ID)!!
            val notificationChannelName = intent.getStringExtra(NOTIFICATION_CHANNEL_NAME)!!
            val notificationChannelDescription =
                intent.getStringExtra(NOTIFICATION_CHANNEL_DESCRIPTION)!!
            val notificationId = intent.getIntExtra(NOTIFICATION_ID, 999)

            prepareChannel(
                notificationChannelId,
                notificationChannelName,
                notificationChannelDescription
            )

            val notificationIntent = Intent(this, MainActivity::class.java)
            // Request code 0 with the same target intent gives back the same PendingIntent on
            // every start. From API 31 on, a mutability flag is required, so FLAG_IMMUTABLE is
            // used.
            val pendingIntent = PendingIntent.getActivity(
                this,
                0, notificationIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
            )

            val notification = NotificationCompat.Builder(this, notificationChannelId)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setSmallIcon(R.mipmap.launcher_icon)
                .setContentIntent(pendingIntent)
                .setTicker(tickerText)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .build()

            // Example: start with id 5 sees null, calls startForeground(5) and sets 5. A second
            // start with id 5 is skipped, so a new title does not appear. Start with id 7 cancels
            // 5 and calls startForeground(7).
            if ((lastShownNotificationId == null) || (notificationId != lastShownNotificationId)) {
                lastShownNotificationId?.let {
                    (getSystemService(NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(it)
                }
                startForeground(notificationId, notification)
                lastShownNotificationId = notificationId
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Creates the channel only if no channel with this id exists yet, so a changed name or
     * description is not applied to an existing one. Below API 26 nothing is created.
     */
    private fun prepareChannel(channelId: String, channelName: String, channelDescription: String) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_LOW
                var notificationChannel: NotificationChannel? = notificationManager.getNotificationChannel(channelId)
                if (notificationChannel == null) {
                    notificationChannel = NotificationChannel(channelId, channelName, importance)
                    notificationChannel.description = channelDescription
                    notificationManager.createNotificationChannel(notificationChannel)
                }
            }
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
