/*
 * Checks how the app reacts to the billing results that BillingClient hands back: a purchase
 * recorded before launch, one that turns up only after the purchase flow, one that is gone by the
 * next launch, and a product list that fails to load. Each test seeds BillingClient's static
 * purchase list or product availability, which AppTest's setup resets. It then drives MainActivity
 * or SettingActivity and reads the "prem" preference, view visibility and log lines. Because
 * launchBillingFlow here only logs the product id and reports USER_CANCELED, a purchase reaches
 * the app in these tests only through a later purchase query.
 */
package mch.pavel.liedetector

import android.content.Intent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class BillingTest : AppTest() {
    private fun visibility(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun aRecordedPurchaseMakesThePremiumAppWithoutAds() {
        val purchase = Purchase("token-1")
        // Recorded before main(), so the purchase query made while MainActivity starts finds it,
        // and acknowledgePurchase marks it because the tokens match.
        BillingClient.recordPurchase(purchase)
        val main = main()
        assertEquals(1, prefs.getInt("prem", 0))
        assertTrue(purchase.isAcknowledged)
        // The test expects MainActivity, on finding the purchase, to start itself again with
        // FLAG_ACTIVITY_CLEAR_TOP; Robolectric only records that start, so the premium screen is
        // built by hand below.
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Clearing the log first lets the MobileAds check see only what the restarted premium
        // screen logs.
        ShadowLog.clear()
        val premium = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(View.GONE, visibility(premium, R.id.noAd))
        assertEquals(View.GONE, visibility(premium, R.id.adViewScaner))
        assertFalse(logged("MobileAds", "initialize"))
        val setting = settings(premium)
        assertEquals(View.GONE, visibility(setting, R.id.btnPrem))
        assertEquals(View.GONE, visibility(setting, R.id.adViewSetting))
        setting.findViewById<View>(R.id.btnTrue).performClick()
        assertEquals(2, prefs.getInt("setting", 0))
    }

    @Test
    fun buyingInSettingsIsCancelledUnlessAPurchaseComesBack() {
        val main = main()
        main.findViewById<View>(R.id.setting).performClick()
        // Built from the recorded intent instead of through settings(), so that the controller is
        // kept for the pause and resume below.
        val controller = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val setting = controller.get()
        // launchBillingFlow reports USER_CANCELED at once with no purchases, so prem must stay 0
        // and nothing may be started.
        setting.findViewById<View>(R.id.btnPrem).performClick()
        assertTrue(logged("BillingClient", "launchBillingFlow liedetector.premium.version"))
        assertEquals(0, prefs.getInt("prem", 0))
        assertNull(shadowOf(setting).nextStartedActivity)
        val purchase = Purchase("token-2")
        BillingClient.recordPurchase(purchase)
        // The purchase exists only now; the test expects the resume to query purchases again,
        // acknowledge token-2 and go back to MainActivity.
        controller.pause().resume()
        assertEquals(1, prefs.getInt("prem", 0))
        assertTrue(purchase.isAcknowledged)
        assertEquals(MainActivity::class.java.name, shadowOf(setting).nextStartedActivity.component!!.className)
    }

    @Test
    fun restoringWithoutThePurchaseEndsPremium() {
        BillingClient.recordPurchase(Purchase("token-3"))
        main()
        assertEquals(1, prefs.getInt("prem", 0))
        // reset empties the recorded purchases, so the second launch's query finds none and prem
        // is expected to fall back to 0.
        BillingClient.reset()
        val controller = launch()
        assertEquals(View.GONE, visibility(controller.get(), R.id.noAd))
        assertEquals(0, prefs.getInt("prem", 0))
        // the screens, opened as premium, close without the banner that they never set up
        controller.pause().stop().destroy()
        // Setting prem to 1 by hand checks that SettingActivity, opened on its own, also queries
        // purchases and clears it.
        prefs.edit().putInt("prem", 1).commit()
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().also { idle(100) }
        assertEquals(0, prefs.getInt("prem", 0))
        setting.pause().stop().destroy()
    }

    @Test
    fun productsThatFailToLoadAreAskedForOnceMore() {
        // The first query gets SERVICE_UNAVAILABLE and no products; making them available within
        // the 1100 ms idle checks that the one retry finds the product.
        BillingClient.setProductsAvailable(false)
        val main = main()
        BillingClient.setProductsAvailable(true)
        idle(1100)
        main.findViewById<View>(R.id.noAd).performClick()
        assertTrue(logged("BillingClient", "launchBillingFlow liedetector.premium.version"))

        // Here the products stay unavailable through 1100 ms, so the retry fails as well. The test
        // then expects no third query: the click gives the noConnect toast even though the
        // products came back.
        BillingClient.setProductsAvailable(false)
        val offline = main()
        idle(1100)
        BillingClient.setProductsAvailable(true)
        idle(2200)
        offline.findViewById<View>(R.id.noAd).performClick()
        assertEquals(app.getString(R.string.noConnect), ShadowToast.getTextOfLatestToast())
    }
}
