/*
 * Builds and posts one reminder notification each time WorkManager runs this worker as the
 * periodic work enqueued by NotificationScheduler. doWork hands off to sendNotification, which
 * registers the channel on Android O and later and wraps the app's launch intent in an immutable
 * PendingIntent. It then posts the notification under the fixed id 1, so each run replaces the
 * previous notification instead of adding another.
 */
package mch.pavel.liedetector

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

class DailyNotificationWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        sendNotification()
        return Result.success()
    }

    private fun sendNotification() {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating the channel again with the same id keeps the
        // one channel rather than adding a second, so this runs on every execution.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "daily_notification_channel_ldt",
                "Daily Notifications Ldt",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        val intent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(applicationContext, "daily_notification_channel_ldt")
            .setSmallIcon(R.drawable.ic_fingerprintnotif)
            .setContentTitle(applicationContext.getString(R.string.notifTitle))
            .setContentText(applicationContext.getString(R.string.notifText))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(1, notification)
    }
}
