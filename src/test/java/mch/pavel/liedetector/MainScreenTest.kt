/*
 * Drives MainActivity's scan: a finger is held down on tvFinger, AppTest.idle advances the looper
 * clock in 16 ms frames, and the answer text, background colour and controls are read back. scan()
 * holds the finger for 7.5 s, which the tests treat as enough for a scan to end. rescan() adds the
 * refresh click that resets the screen for the next scan. Other tests follow the scan counter kept
 * in the LieDetectorPrefs file, the review dialog and interstitial ad that rescans bring up in
 * turn, the saved answer mode, and the ad and purchase controls a free user sees.
 */
package mch.pavel.liedetector

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class MainScreenTest : AppTest() {
    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun background(main: MainActivity) = (main.findViewById<View>(R.id.mact).background as ColorDrawable).color
    private fun finger(main: MainActivity) = main.findViewById<View>(R.id.tvFinger)

    private fun scan(main: MainActivity) {
        touch(finger(main), MotionEvent.ACTION_DOWN)
        idle(7500)
    }

    /**
     * The trailing idle lets work posted by the refresh click run before the next assertion or
     * scan.
     */
    private fun rescan(main: MainActivity) {
        scan(main)
        main.findViewById<View>(R.id.refresh).performClick()
        idle()
    }

    @Test
    fun holdingTheFingerScansAndAnswers() {
        val main = main()
        touch(finger(main), MotionEvent.ACTION_DOWN)
        // Two seconds in, the result should list text1 to text3 on separate lines, and the
        // progress should read a two-digit percentage, 10% to 99% by the regex.
        idle(2000)
        val steps = listOf(R.string.text1, R.string.text2, R.string.text3).map { app.getString(it) }
        assertEquals(steps.joinToString("\n"), text(main, R.id.tvResult))
        assertTrue(text(main, R.id.progress).matches(Regex("[1-9][0-9]%")))
        // Another 5.5 s makes 7.5 s in all, past the scan's end. The answer is random here, so the
        // expected colour is chosen from whichever answer appeared.
        idle(5500)
        val answer = text(main, R.id.tvResult)
        val colour = if (answer == app.getString(R.string.tr)) R.color.truecol else R.color.lie
        assertTrue(answer in listOf(app.getString(R.string.tr), app.getString(R.string.li)))
        assertEquals(app.getColor(colour), background(main))
        assertEquals(View.INVISIBLE, finger(main).visibility)
        assertFalse(finger(main).isEnabled)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.refresh).visibility)
        // The first finished scan shows scan_result_0; the refresh test below expects
        // scan_result_1 from the second.
        assertEquals(app.getString(R.string.scan_result_0), text(main, R.id.progress))
    }

    @Test
    fun theSavedModeFixesTheAnswer() {
        // Modes 2 and 3 fix the answer to tr and li. adTime set to now keeps them, since
        // SettingsTest shows a free user's fixed mode falling back to random ten minutes after
        // adTime.
        for ((mode, answer, colour) in listOf(Triple(2, R.string.tr, R.color.truecol), Triple(3, R.string.li, R.color.lie))) {
            prefs.edit().putInt("setting", mode).putLong("adTime", System.currentTimeMillis()).commit()
            val main = main()
            scan(main)
            assertEquals(app.getString(answer), text(main, R.id.tvResult))
            assertEquals(app.getColor(colour), background(main))
        }
    }

    @Test
    fun liftingTheFingerEarlyStopsTheScan() {
        val main = main()
        touch(finger(main), MotionEvent.ACTION_DOWN)
        idle(3000)
        // Lifting at 3 s, before the scan ends, should leave scanNoCompleted and an empty
        // progress. The 5 s idle afterward checks that no pending step of the dropped scan still
        // writes an answer or shows refresh.
        touch(finger(main), MotionEvent.ACTION_UP)
        assertEquals(app.getString(R.string.scanNoCompleted), text(main, R.id.tvResult))
        assertEquals("", text(main, R.id.progress))
        idle(5000)
        assertEquals(app.getString(R.string.scanNoCompleted), text(main, R.id.tvResult))
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.refresh).visibility)
    }

    @Test
    fun refreshResetsTheScreenAndCountsTheScan() {
        val main = main()
        // rescan scans once and refreshes, so the scan after these checks is the second one and
        // should show scan_result_1.
        rescan(main)
        assertEquals(app.getString(R.string.putYourFinger), text(main, R.id.tvResult))
        assertEquals(app.getColor(R.color.back), background(main))
        assertTrue(finger(main).isEnabled)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.refresh).visibility)
        scan(main)
        assertEquals(app.getString(R.string.scan_result_1), text(main, R.id.progress))
    }

    @Test
    fun theScanCountMessageStopsMovingAfterTheFifth() {
        // Starting ScanCount at 4 makes the next scan the fifth, which shows scan_result_4; the
        // sixth shows scan_result_final.
        app.getSharedPreferences("LieDetectorPrefs", 0).edit().putInt("ScanCount", 4).commit()
        val main = main()
        scan(main)
        assertEquals(app.getString(R.string.scan_result_4), text(main, R.id.progress))
        main.findViewById<View>(R.id.refresh).performClick()
        scan(main)
        assertEquals(app.getString(R.string.scan_result_final), text(main, R.id.progress))
    }

    @Test
    fun rescansAskForAReviewOrShowAnAdInTurn() {
        val main = main()
        // Each round clears the log and notes the dialog count: a new dialog marks a review
        // request, and a logged InterstitialAd show marks an ad. The latest dialog is dismissed so
        // that it does not stay open into the next round.
        val seen = (1..6).map {
            ShadowLog.clear()
            val dialogs = ShadowAlertDialog.getShownDialogs().size
            rescan(main)
            ShadowAlertDialog.getLatestAlertDialog()?.dismiss()
            when {
                ShadowAlertDialog.getShownDialogs().size > dialogs -> "review"
                logged("InterstitialAd", "show") -> "ad"
                else -> "-"
            }
        }
        assertEquals(listOf("-", "review", "ad", "review", "-", "ad"), seen)
    }

    /**
     * By the pattern above, two rescans bring the first review dialog. stars counts from 1, so the
     * list index is stars - 1; 4 clicks st4.
     */
    private fun review(main: MainActivity, stars: Int): ShadowAlertDialog {
        rescan(main)
        rescan(main)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<ImageButton>(listOf(R.id.st1, R.id.st2, R.id.st3, R.id.st4, R.id.st5)[stars - 1]).performClick()
        return shadowOf(dialog)
    }

    @Test
    fun highMarksOpenTheStoreAndTheReviewIsNotAskedAgain() {
        val main = main()
        val dialog = review(main, 4)
        // Four stars should turn st1 to st4 green and leave st5 plain, read from the drawable
        // resource each ImageButton was created from.
        val stars = listOf(R.id.st1, R.id.st2, R.id.st3, R.id.st4, R.id.st5).map {
            shadowOf(dialog.view.findViewById<ImageButton>(it).drawable).createdFromResId
        }
        assertEquals(List(4) { R.drawable.ic_rev_star_green } + R.drawable.ic_rev_star, stars)
        assertEquals(app.getString(R.string.revTitle4), dialog.view.findViewById<TextView>(R.id.title_rev).text)
        dialog.view.findViewById<Button>(R.id.button_rev).performClick()
        // With four stars, button_rev should open the app's Play Store page by ACTION_VIEW and
        // save saveReview as 1. The two rescans after it would be the fourth round, which
        // otherwise asks for a review.
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=mch.pavel.liedetector", store.dataString)
        assertEquals(1, prefs.getInt("saveReview", 0))
        val dialogs = ShadowAlertDialog.getShownDialogs().size
        rescan(main)
        rescan(main)
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size)
    }

    @Test
    fun lowMarksThankAndClosingShowsAnAd() {
        val main = main()
        // Two stars: button_rev should thank with the tnx toast and start nothing.
        review(main, 2).view.findViewById<Button>(R.id.button_rev).performClick()
        assertEquals(app.getString(R.string.tnx), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        ShadowLog.clear()
        // These two rescans reach the next review round; closing that dialog by close_rev should
        // show an interstitial instead.
        review(main, 1).view.findViewById<View>(R.id.close_rev).performClick()
        assertTrue(logged("InterstitialAd", "show"))
    }

    @Test
    fun theGearOpensSettings() {
        val main = main()
        val setting = settings(main)
        val views = listOf(R.id.back, R.id.btnPrem, R.id.btnRate, R.id.btnRand, R.id.btnTrue, R.id.btnFalce,
            R.id.btnPrivacy, R.id.btnSend, R.id.otherapps, R.id.chbRand, R.id.chbTruth, R.id.chbFalce, R.id.notifications_switch)
        assertTrue(views.all { setting.findViewById<View>(it) != null })
    }

    @Test
    fun removeAdsLaunchesThePurchase() {
        val main = main()
        // A free user's noAd click logs launchBillingFlow for the premium product. BillingClient
        // answers USER_CANCELED, so prem stays 0.
        main.findViewById<View>(R.id.noAd).performClick()
        assertTrue(logged("BillingClient", "launchBillingFlow liedetector.premium.version"))
        assertEquals(0, prefs.getInt("prem", 0))
    }

    @Test
    fun aFreeUserGetsConsentAdsAndABanner() {
        val main = main()
        assertTrue(logged("MobileAds", "initialize"))
        assertTrue(logged("AdView", "loadAd"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adViewScaner).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noAd).visibility)
        val setting = settings(main)
        assertEquals(View.VISIBLE, setting.findViewById<View>(R.id.adViewSetting).visibility)
        assertTrue(getMRewardedAd() != null)
    }
}
