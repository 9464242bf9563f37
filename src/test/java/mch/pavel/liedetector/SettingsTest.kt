/*
 * Checks SettingActivity's controls: the answer modes kept as the "setting" preference, the reward
 * dialog that guards fixed modes for a free user, the rating dialog, the notification switch and
 * the link buttons. In these tests, 1 pairs with chbRand, 2 with chbTruth and 3 with chbFalce. A
 * free user's fixed mode is unlocked by a rewarded ad that stamps adTime. The tests set adTime to
 * now, nine minutes back or eleven minutes back, to land on either side of a ten-minute limit.
 * click() idles the looper so that dialogs and posted work settle before the checks.
 */
package mch.pavel.liedetector

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private val elevenMinutesAgo get() = System.currentTimeMillis() - 11 * 60_000

    /**
     * Reads chbRand, chbTruth and chbFalce in that order, so [true, false, false] means random.
     */
    private fun checked(setting: SettingActivity) =
        listOf(R.id.chbRand, R.id.chbTruth, R.id.chbFalce).map { setting.findViewById<CheckBox>(it).isChecked }

    private fun click(setting: SettingActivity, id: Int) {
        setting.findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun theChosenModeIsSavedAndAnswersTheNextScan() {
        // adTime at now keeps a free user inside the unlocked window, so btnTrue and btnFalce
        // switch at once without the reward dialog.
        prefs.edit().putLong("adTime", System.currentTimeMillis()).commit()
        val main = main()
        val setting = settings(main)
        click(setting, R.id.btnTrue)
        assertEquals(listOf(false, true, false), checked(setting))
        assertEquals(2, prefs.getInt("setting", 0))
        click(setting, R.id.btnRand)
        assertEquals(listOf(true, false, false), checked(setting))
        click(setting, R.id.btnFalce)
        assertEquals(listOf(false, false, true), checked(setting))
        // back finishes the settings screen. The scan on the still-open MainActivity must then
        // answer li, because btnFalce was chosen last.
        click(setting, R.id.back)
        assertTrue(setting.isFinishing)
        touch(main.findViewById(R.id.tvFinger), MotionEvent.ACTION_DOWN)
        idle(7500)
        assertEquals(app.getString(R.string.li), main.findViewById<TextView>(R.id.tvResult).text.toString())
    }

    @Test
    fun aFreeUsersModeFallsBackToRandomTenMinutesAfterTheReward() {
        // Nine minutes after the reward, lie holds. At eleven minutes a new SettingActivity shows
        // random and writes 1, and MainActivity alone also resets a saved 2 to 1.
        prefs.edit().putInt("setting", 3).putLong("adTime", System.currentTimeMillis() - 9 * 60_000).commit()
        assertEquals(listOf(false, false, true), checked(settings(main())))
        prefs.edit().putLong("adTime", elevenMinutesAgo).commit()
        assertEquals(listOf(true, false, false), checked(Robolectric.buildActivity(SettingActivity::class.java).setup().get()))
        assertEquals(1, prefs.getInt("setting", 0))
        prefs.edit().putInt("setting", 2).commit()
        main()
        assertEquals(1, prefs.getInt("setting", 0))
    }

    /**
     * With adTime eleven minutes back, clicking item opens the reward dialog and leaves random
     * checked until the reward is earned.
     */
    private fun rewardDialog(item: Int): Pair<SettingActivity, ShadowAlertDialog> {
        prefs.edit().putLong("adTime", elevenMinutesAgo).commit()
        val setting = settings(main())
        click(setting, item)
        assertEquals(listOf(true, false, false), checked(setting))
        return setting to shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun aRewardedAdUnlocksTheLockedMode() {
        val (setting, dialog) = rewardDialog(R.id.btnFalce)
        // button_rew should show the rewarded ad and, once rewarded, save mode 3, restamp adTime
        // within the last minute, toast unlocked and close the dialog. Another fixed mode then
        // switches without a dialog.
        dialog.view.findViewById<View>(R.id.button_rew).performClick()
        assertEquals(listOf(false, false, true), checked(setting))
        assertEquals(3, prefs.getInt("setting", 0))
        assertTrue(System.currentTimeMillis() - prefs.getLong("adTime", 0) < 60_000)
        assertEquals(app.getString(R.string.unlocked), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        click(setting, R.id.btnTrue)
        assertEquals(listOf(false, true, false), checked(setting))
    }

    @Test
    fun theRewardDialogWithoutAnAdPaysOrCloses() {
        val (setting, dialog) = rewardDialog(R.id.btnTrue)
        // With setMRewardedAd(null), button_rew should only toast noLoadAd and keep mode 1.
        // button_pay still starts the purchase, and close_rev leaves random checked.
        setMRewardedAd(null)
        dialog.view.findViewById<View>(R.id.button_rew).performClick()
        assertEquals(app.getString(R.string.noLoadAd), ShadowToast.getTextOfLatestToast())
        assertEquals(1, prefs.getInt("setting", 0))
        dialog.view.findViewById<View>(R.id.button_pay).performClick()
        assertTrue(logged("BillingClient", "launchBillingFlow liedetector.premium.version"))
        dialog.view.findViewById<View>(R.id.close_rev).performClick()
        assertEquals(listOf(true, false, false), checked(setting))
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun rateOpensTheStoreOnlyForFiveStars() {
        val setting = settings(main())
        // Four stars should thank with the tnx toast and start nothing; five stars should open the
        // app's Play Store page. started is null when nothing started, so the ?. comparison is
        // false then.
        for ((star, store) in listOf(R.id.st4 to false, R.id.st5 to true)) {
            click(setting, R.id.btnRate)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<View>(star).performClick()
            dialog.findViewById<View>(R.id.button_rev).performClick()
            val started = shadowOf(setting).nextStartedActivity
            assertEquals(store, started?.dataString == "https://play.google.com/store/apps/details?id=mch.pavel.liedetector")
            if (!store) assertEquals(app.getString(R.string.tnx), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun theSwitchSchedulesOrCancelsTheDailyWork() {
        val setting = settings(main())
        val switch = setting.findViewById<Switch>(R.id.notifications_switch)
        // The switch starts off in a fresh app. Each click flips the flag and schedules or cancels
        // the unique work, and a flag set from outside shows on the next settings screen.
        assertFalse(switch.isChecked)
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("DailyNotificationWorkLDT").get().single().state }
        switch.performClick()
        assertTrue(SettingActivity.isNotificationsEnabled(app))
        assertEquals(WorkInfo.State.ENQUEUED, work())
        switch.performClick()
        assertFalse(SettingActivity.isNotificationsEnabled(app))
        assertEquals(WorkInfo.State.CANCELLED, work())
        SettingActivity.setNotificationsEnabled(app, true)
        assertTrue(settings(main()).findViewById<Switch>(R.id.notifications_switch).isChecked)
    }

    @Test
    fun theLinksOpenTheirPages() {
        val setting = settings(main())
        // Each link button should start an ACTION_VIEW intent. The three data strings must equal
        // appsLink, privacyLink and mail in that order, and no further start may be left over.
        val pages = listOf(R.id.otherapps, R.id.btnPrivacy, R.id.btnSend).map {
            click(setting, it)
            shadowOf(setting).nextStartedActivity.also { intent -> assertEquals(Intent.ACTION_VIEW, intent.action) }.dataString
        }
        assertEquals(listOf(appsLink, privacyLink, mail), pages)
        assertTrue(mail.startsWith("mailto:"))
        assertNull(shadowOf(setting).nextStartedActivity)
    }
}
