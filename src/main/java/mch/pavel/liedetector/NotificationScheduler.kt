/*
 * Registers DailyNotificationWorker as unique periodic work that repeats every day, starts one day
 * after the call and runs only when the battery is not low.
 */
package mch.pavel.liedetector

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object NotificationScheduler {
    fun scheduleDailyNotification(context: Context) {
        val workManager = WorkManager.getInstance(context)

        // Cancelling first means each call leaves a single request under this name, with its
        // one-day initial delay counted from the latest call.
        workManager.cancelUniqueWork("DailyNotificationWorkLDT")

        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(true)
            .build()

        val dailyWorkRequest = PeriodicWorkRequest.Builder(DailyNotificationWorker::class.java, 1,
            TimeUnit.DAYS)
            .setInitialDelay(1, TimeUnit.DAYS)
            .setConstraints(constraints)
            .build()

        workManager.enqueueUniquePeriodicWork(
            "DailyNotificationWorkLDT",
            ExistingPeriodicWorkPolicy.UPDATE,
            dailyWorkRequest
        )
    }
}
