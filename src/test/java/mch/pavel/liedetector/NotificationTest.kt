/*
 * Checks the daily notification: the POST_NOTIFICATIONS request that MainActivity makes, the
 * enabled flag read and written through SettingActivity.isNotificationsEnabled and
 * setNotificationsEnabled, and the unique work DailyNotificationWorkLDT that follows that flag.
 * work() reads that work's states, so single() asserts exactly one entry, and ENQUEUED or
 * CANCELLED tells whether it is on. The last test also checks the manifest entries Android needs
 * to run and reschedule the work. It then runs DailyNotificationWorker by hand and reads the
 * notification it posts.
 */
package mch.pavel.liedetector

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemalarm.RescheduleReceiver
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class NotificationTest : AppTest() {
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("DailyNotificationWorkLDT").get()

    /**
     * AppTest grants the permission before each test, so it is denied first to make MainActivity
     * ask. The answer is fed straight to onRequestPermissionsResult with the activity's own
     * request code, as Android would after the user's choice.
     */
    private fun answerPermission(result: Int) {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val main = main()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun grantingThePermissionTurnsTheDailyNotificationOn() {
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertTrue(SettingActivity.isNotificationsEnabled(app))
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
    }

    @Test
    fun denyingThePermissionTurnsItOff() {
        // The flag starts true here, so the denial is seen to switch both the flag and the work
        // off.
        SettingActivity.setNotificationsEnabled(app, true)
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertFalse(SettingActivity.isNotificationsEnabled(app))
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test
    fun olderAndroidTurnsItOnAtTheFirstLaunchOnly() {
        // S_V2 is below the API level at which POST_NOTIFICATIONS is a runtime permission. The
        // test expects only the first launch to turn notifications on, so the off choice made
        // afterward survives the second launch.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            main()
            assertTrue(SettingActivity.isNotificationsEnabled(app))
            SettingActivity.setNotificationsEnabled(app, false)
            main()
            assertFalse(SettingActivity.isNotificationsEnabled(app))
        } finally {
            // Runs even when an assertion fails, so SDK_INT is put back.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    @Test
    fun eachResumeFollowsTheSwitch() {
        SettingActivity.setNotificationsEnabled(app, true)
        // The controller is kept so that the same MainActivity can be paused and resumed after the
        // flag changes.
        val controller = launch()
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        SettingActivity.setNotificationsEnabled(app, false)
        controller.pause().resume()
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test
    fun theDailyWorkPostsANotificationThatOpensTheApp() {
        SettingActivity.setNotificationsEnabled(app, true)
        launch()
        val scheduled = work().single()
        assertTrue(DailyNotificationWorker::class.java.name in scheduled.tags)
        // Android runs the work through a job whose service it must find and bind with the job scheduler's permission
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.packageManager.getServiceInfo(job.service, 0).permission)
        // a reboot drops that job: Android tells WorkManager, which schedules it again
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        assertEquals(listOf(RescheduleReceiver::class.java.name), app.packageManager.queryBroadcastReceivers(boot, 0).map { it.activityInfo.name })
        assertTrue(Manifest.permission.RECEIVE_BOOT_COMPLETED in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        // WorkerParameters built from the scheduled work's id and tags, with WorkManager's own
        // executors and updaters, let the configured factory create the worker. doWork can then
        // run on the test thread without waiting for the job.
        val wm = WorkManagerImpl.getInstance(app)
        val params = WorkerParameters(scheduled.id, Data.EMPTY, scheduled.tags, WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(
            app, DailyNotificationWorker::class.java.name, params) as DailyNotificationWorker
        worker.doWork()
        // Reads the notification posted with id 1.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("daily_notification_channel_ldt", notification.channelId)
        assertEquals(app.getString(R.string.notifTitle), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notifText), notification.extras.getString(Notification.EXTRA_TEXT))
        // savedIntent is the Intent the PendingIntent wraps, so tapping the notification should
        // open MainActivity.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }
}
