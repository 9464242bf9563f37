package mch.pavel.liedetector

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.BillingClient
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

/** Starts the app as Android does: the manifest's providers, then the launcher activity. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        BillingClient.reset()
        // frames follow the clock, so that a 7 s animation does not move the clock by itself
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // androidx.startup, WorkManager and the settings screen's banner live in statics that outlive one test's application
        for ((type, name) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                Class.forName("mch.pavel.liedetector.SettingActivityKt") to "mAdView")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    fun launch(): ActivityController<Activity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(launcher, intent).setup().also { idle(100) }
    }

    /** Starts the activity that [from] last started, as Android would. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(type, intent).setup().get().also { idle(100) }
    }

    /** Lets [millis] pass frame by frame, as a device's clock does. */
    fun idle(millis: Long = 0) {
        for (step in 0..millis / 16) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(minOf(16, millis)))
    }

    val prefs get() = app.getSharedPreferences("PREFERENCE_NAME", 0)

    fun main() = launch().get() as MainActivity

    fun settings(main: MainActivity): SettingActivity {
        main.findViewById<View>(R.id.setting).performClick()
        return follow(main, SettingActivity::class.java)
    }

    fun touch(view: View, action: Int) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0))
        idle()
    }

    /** Whether a stand-in logged [message] under [tag]. */
    fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }
}
