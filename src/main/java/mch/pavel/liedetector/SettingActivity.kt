/*
 * Runs the settings screen. Three mutually exclusive checkboxes store a mode of 1, 2 or 3 in
 * shared preferences, a switch turns the daily notification on or off, and cards open external
 * pages. For users without premium, the screen gathers ad consent, shows a banner and preloads a
 * rewarded ad; watching that ad unlocks modes 2 and 3 for ten minutes from the time saveTime
 * records. Play Billing runs alongside: establishConnection fetches the single in-app product and
 * restores purchases, and the stored "prem" flag decides whether ads and locks apply. Views, the
 * billing client, the product list and the retry state live in file-level variables that onCreate
 * fills before any listener uses them.
 */
package mch.pavel.liedetector

import android.app.ActionBar
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.work.WorkManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Assigned only on non-premium starts, which is why onDestroy checks isInitialized before
 * destroying it.
 */
lateinit var mAdView: AdView

/**
 * These are top-level, not members, so each onCreate reassigns them and every method of the
 * activity reads the same instances.
 */
private lateinit var back: ImageView
private lateinit var btnPrem: CardView
private lateinit var btnRate: CardView
private lateinit var btnRand: CardView
private lateinit var btnTrue: CardView
private lateinit var btnFalce: CardView
private lateinit var btnPrivacy: CardView
private lateinit var btnSend: CardView
private lateinit var otherApps: CardView

private lateinit var chbRand: CheckBox
private lateinit var chbTruth: CheckBox
private lateinit var chbFalce: CheckBox

private lateinit var consentInformation: ConsentInformation

private lateinit var billingClient: BillingClient
/**
 * Filled by showProducts from the product query. itemClick buys its first entry and only logs when
 * the list is empty.
 */
private val productDetailsList = mutableListOf<ProductDetails>()

const val mail = "mailto:support@mail.example"
const val appsLink =
    "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"
const val privacyLink =
    "https://docs.google.com/document/d/YOUR_DOCUMENT_ID"
/**
 * Set by showProducts: true after a successful product query, false after any failure. The premium
 * card shows a toast while this is false, and the dialog's pay button does nothing.
 */
var buttonBool = true
/**
 * Lets only one restorePurchases connection attempt be in flight at a time. Every outcome clears
 * it before a retry is posted.
 */
var isBillingConnecting = false

/**
 * With maxRetries 1, a failed product query is retried once after one second. A successful query
 * resets the count to 0.
 */
var retryCount = 0
const val maxRetries = 1

/**
 * Null whenever no loaded, unshown rewarded ad is available.
 */
private var mRewardedAd: RewardedAd? = null
val TAG = "SettingActivity"

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        back = findViewById(R.id.back)
        btnPrem = findViewById(R.id.btnPrem)
        btnRate = findViewById(R.id.btnRate)
        btnRand = findViewById(R.id.btnRand)
        btnTrue = findViewById(R.id.btnTrue)
        btnFalce = findViewById(R.id.btnFalce)
        btnPrivacy = findViewById(R.id.btnPrivacy)
        btnSend = findViewById(R.id.btnSend)
        otherApps = findViewById(R.id.otherapps)

        chbRand = findViewById(R.id.chbRand)
        chbTruth = findViewById(R.id.chbTruth)
        chbFalce = findViewById(R.id.chbFalce)

        // prem 0 means free: consent, a collapsible banner and the rewarded ad are set up. Premium
        // users only have the premium card hidden.
        if (loadPremState() == 0){
            val params = ConsentRequestParameters
                .Builder()
                .build()
            consentInformation = UserMessagingPlatform.getConsentInformation(this)
            // The update is asynchronous. The form appears only if consent is required, and the
            // SDK starts only once ads may be requested.
            consentInformation.requestConsentInfoUpdate(
                this,
                params,
                {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this
                    ) { formError ->
                        // Consent has been gathered.
                        if (formError != null) {
                            Log.w(ContentValues.TAG, String.format("%s: %s",
                                formError.errorCode,
                                formError.message))
                        }
                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk()
                        }
                    }
                },
                { requestConsentError ->
                    Log.w(ContentValues.TAG, String.format("%s: %s",
                        requestConsentError.errorCode,
                        requestConsentError.message))
                })

            // Checked again right away so that consent given in an earlier session lets ads start
            // without waiting for the update callback.
            if (consentInformation.canRequestAds()) {
                initializeMobileAdsSdk()
            }

            loadReward()
            mAdView = findViewById(R.id.adViewSetting)
            mAdView.visibility = VISIBLE
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply {
                    putString("collapsible","bottom")
                }).build()
            mAdView.loadAd(adRequest)

        } else {
            btnPrem.visibility = GONE
        }

        // The listener receives the results of launchBillingFlow, and each purchase is only
        // acknowledged there. The premium flag itself is set in onResume and restorePurchases.
        billingClient = BillingClient.newBuilder(this@SettingActivity)
            .enablePendingPurchases()
            .setListener { billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
            .build()

        establishConnection()

        // Once more than ten minutes (60000 * 10 = 600000 ms) have passed since the last reward, a
        // free user is reset to mode 1. For example, adTime saved 11 minutes ago gives 660000 >
        // 600000. With no saved time loadTime returns 0, so the gap is the whole clock value and
        // the reset happens.
        if (loadPremState() == 0 && (System.currentTimeMillis() - loadTime()) > 60000 * 10){
            save(1)
            chbRand.isChecked = true
            chbTruth.isChecked = false
            chbFalce.isChecked = false
        }


        // Checks the box for the stored mode. Any value other than 2 or 3 falls back to the first
        // option, which also matches load's default of 1.
        when (load()) {
            3 -> {
                chbFalce.isChecked = true
            }
            2 -> {
                chbTruth.isChecked = true
            }
            1 -> {
                chbRand.isChecked = true
            }
            else -> {
                chbRand.isChecked = true
            }
        }

        val notificationsSwitch: Switch = findViewById(R.id.notifications_switch)

        // Установка состояния переключателя при создании Activity
        val sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        notificationsSwitch.isChecked = sharedPreferences.getBoolean(NOTIFICATIONS_ENABLED_KEY, false)

        // Обработчик переключения состояния Switch
        notificationsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            buttonView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            sharedPreferences.edit().putBoolean(NOTIFICATIONS_ENABLED_KEY, isChecked).apply()

            // Turning the switch on re-enqueues the daily work, which restarts the one-day delay.
            // Turning it off cancels the work by the same unique name the scheduler uses.
            if (isChecked) {
                NotificationScheduler.scheduleDailyNotification(this)
            } else {
                WorkManager.getInstance(this).cancelUniqueWork("DailyNotificationWorkLDT")
            }
        }


        btnPrem.setOnClickListener {
            if (buttonBool){
                itemClick()
            } else{
                Toast.makeText(this, getResources().getText(R.string.noConnect), Toast.LENGTH_LONG).show()
            }
        }

        btnRate.setOnClickListener {
            showReview(cancelable = true, saveReview = false)
        }


        // Each card forwards to its checkbox's click listener, so a card tap follows the same lock
        // rules as tapping the box.
        btnRand.setOnClickListener {
            chbRand.performClick()
        }


        btnTrue.setOnClickListener {
            chbTruth.performClick()
        }


        btnFalce.setOnClickListener {
            chbFalce.performClick()
        }


        otherApps.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(appsLink)
            startActivity(intent)
        }


        btnPrivacy.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(privacyLink)
            startActivity(intent)
        }


        btnSend.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data =  Uri.parse(mail)
            startActivity(intent)
        }


        // Mode 1 is never locked: this listener unchecks the others and saves 1 without any
        // premium or time check.
        chbRand.setOnClickListener {
            chbRand.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            chbTruth.isChecked = false
            chbFalce.isChecked = false
            chbRand.isChecked = true
            save(1)

        }


        chbTruth.setOnClickListener {
            chbTruth.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            // Locked while the user is free and the ten-minute window has expired. The box is
            // reverted and the unlock dialog opens for mode 2; otherwise mode 2 is saved directly.
            if (loadPremState() == 0 && (System.currentTimeMillis() - loadTime()) > 60000 * 10){
                chbTruth.isChecked = false
                showChoose(cancelable = false, item = 2)
            } else{
                chbRand.isChecked = false
                chbFalce.isChecked = false
                chbTruth.isChecked = true
                save(2)
            }
        }


        chbFalce.setOnClickListener {
            chbFalce.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            // Same lock as for mode 2, with the unlock dialog offered for mode 3.
            if (loadPremState() == 0 && (System.currentTimeMillis() - loadTime()) > 60000 * 10){
                chbFalce.isChecked = false
                showChoose(cancelable = false, item = 3)
            } else{
                chbTruth.isChecked = false
                chbRand.isChecked = false
                chbFalce.isChecked = true
                save(3)
            }

        }

        back.setOnClickListener {
            // Uses the default back handling, which finishes this activity.
            super.onBackPressed()
            return@setOnClickListener
        }
    }



    /**
     * Shows a five-star rating dialog. The submit button thanks the user for 1 to 4 stars and
     * opens the store listing for 5, then closes the dialog. With saveReview true, submitting also
     * records the review flag; the rate card passes false.
     */
    fun showReview(cancelable: Boolean, saveReview: Boolean) {

        val dialogView = LayoutInflater.from(this).inflate(R.layout.review, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)


        val close: ImageButton = dialogView.findViewById(R.id.close_rev)
        val btnReview: Button = dialogView.findViewById(R.id.button_rev)
        val title: TextView = dialogView.findViewById(R.id.title_rev)

        val st1: ImageButton = dialogView.findViewById(R.id.st1)
        val st2: ImageButton = dialogView.findViewById(R.id.st2)
        val st3: ImageButton = dialogView.findViewById(R.id.st3)
        val st4: ImageButton = dialogView.findViewById(R.id.st4)
        val st5: ImageButton = dialogView.findViewById(R.id.st5)

        btnReview.isClickable = false



        dialogBuilder.setCancelable(cancelable)
        val alertDialog = dialogBuilder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))
        // Captured by the star and submit listeners, and stays 0 until a star is tapped.
        var evalRev = 0

        // Star n turns stars 1 to n green and the rest plain. For example, tapping st3 greens st1
        // to st3, shows the third title and sets evalRev to 3.
        st1.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            title.setText(R.string.revTitle1)

            btnReview.isClickable = true
            evalRev = 1
        }
        st2.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            title.setText(R.string.revTitle2)

            btnReview.isClickable = true
            evalRev = 2
        }
        st3.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            title.setText(R.string.revTitle3)

            btnReview.isClickable = true
            evalRev = 3
        }
        st4.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            title.setText(R.string.revTitle4)

            btnReview.isClickable = true
            evalRev = 4
        }
        st5.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            title.setText(R.string.revTitle5)

            btnReview.isClickable = true
            evalRev = 5
        }

        btnReview.setOnClickListener {

            // Before any star is picked, evalRev is 0, which matches no branch, so pressing the
            // button does nothing.
            when (evalRev) {
                1 -> {
                    Toast.makeText(this, R.string.tnx, Toast.LENGTH_SHORT).show()
                    if (saveReview && evalRev != 0){ saveRev() }

                    alertDialog.cancel()

                }
                2 -> {
                    Toast.makeText(this, R.string.tnx, Toast.LENGTH_SHORT).show()
                    if (saveReview && evalRev != 0){ saveRev() }

                    alertDialog.cancel()
                }
                3 -> {
                    Toast.makeText(this, R.string.tnx, Toast.LENGTH_SHORT).show()
                    if (saveReview && evalRev != 0){ saveRev() }

                    alertDialog.cancel()
                }
                4 -> {
                    Toast.makeText(this, R.string.tnx, Toast.LENGTH_SHORT).show()
                    if (saveReview && evalRev != 0){ saveRev() }

                    alertDialog.cancel()
                }
                5 -> {
                    // Only a five-star rating leads to this package's store page.
                    val uri: Uri = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                    if (saveReview && evalRev != 0){ saveRev() }

                    alertDialog.cancel()
                }
            }
        }

        close.setOnClickListener {
            alertDialog.cancel()
        }

        alertDialog.setOnShowListener {

        }
        alertDialog.show()
        // Sizing is applied after show, once the dialog's window exists, so the dialog wraps its
        // content.
        alertDialog.window?.setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Offers two ways to unlock mode item (2 or 3): watch the rewarded ad or buy premium. Closing
     * the dialog unchecks modes 2 and 3 without saving, so the stored mode stays as it was and
     * mode 1 stays checked.
     */
    fun showChoose(cancelable: Boolean, item: Int) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.reward_or_pay, null)
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(dialogView)


        val close: ImageButton = dialogView.findViewById(R.id.close_rev)
        val btnReward: Button = dialogView.findViewById(R.id.button_rew)
        val btnPay: Button = dialogView.findViewById(R.id.button_pay)




        dialogBuilder.setCancelable(cancelable)
        val alertDialog = dialogBuilder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.transparent)))


        btnReward.setOnClickListener {
            // mRewardedAd is null until loadReward's callback succeeds, and again after a show
            // ends. This branch therefore needs an ad that was loaded and not yet shown.
            if (mRewardedAd != null) {
                mRewardedAd?.show(this) { rewardItem ->
                    // Handle the reward.
                    Log.d(TAG, "User earned the reward.")

                                        // Runs only when the user earns the reward. It saves and
                                        // checks the requested mode before starting the unlock
                                        // window.
                                        when(item) {
                                            2 -> {
                                                save(2)
                                                chbRand.isChecked = false
                                                chbFalce.isChecked = false
                                                chbTruth.isChecked = true
                                            }
                                            3->{
                                                save(3)

                                                chbRand.isChecked = false
                                                chbFalce.isChecked = true
                                                chbTruth.isChecked = false
                                            }
                                        }

                                        // This timestamp is what loadTime compares against in
                                        // onCreate and in the checkbox listeners, opening a
                                        // ten-minute window for modes 2 and 3.
                                        saveTime()
                                        Toast.makeText(this, R.string.unlocked, Toast.LENGTH_SHORT).show()

                                        alertDialog.cancel()


                }
            } else {
                Log.d(TAG, "The rewarded ad wasn't ready yet.")
                Toast.makeText(this, R.string.noLoadAd, Toast.LENGTH_SHORT).show()
            }
        }

        btnPay.setOnClickListener {
            // Without fetched product details buttonBool is false, and this button then does
            // nothing.
            if (buttonBool){
                itemClick()
            }
        }

        close.setOnClickListener {
            chbTruth.isChecked = false
            chbFalce.isChecked = false
            alertDialog.cancel()

        }

        alertDialog.setOnShowListener {

        }
        alertDialog.show()
        alertDialog.window?.setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT)
    }






    /**
     * Starts the Mobile Ads SDK. Both consent paths in onCreate may call it, so it can run twice
     * in one onCreate.
     */
    private fun initializeMobileAdsSdk() {

        MobileAds.initialize(this) {}
    }








    /**
     * Requests one rewarded ad asynchronously. On success the ad is stored with a callback that
     * clears it when the ad is dismissed or fails to show, so a shown ad is never shown again.
     */
    fun loadReward() {
        val adRequest = AdRequest.Builder().build()


        RewardedAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                mRewardedAd = null
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                mRewardedAd = rewardedAd


                mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d(TAG, "Ad was clicked.")
                    }

                    override fun onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        Log.d(TAG, "Ad dismissed fullscreen content.")
                        mRewardedAd = null
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when ad fails to show.
                        Log.e(TAG, "Ad failed to show fullscreen content.")
                        mRewardedAd = null
                    }

                    override fun onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d(TAG, "Ad recorded an impression.")
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d(TAG, "Ad showed fullscreen content.")
                    }
                }
            }
        })
    }


    /**
     * Stores the mode (1 to 3) under "setting" with apply, which writes in the background. load
     * returns 1 when nothing is stored.
     */
    fun save(number: Int){
        var editor = getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE).edit()
        editor.putInt("setting", number)
        editor.apply()
    }

    fun load(): Int{
        return getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE).getInt("setting", 1)
    }

    /**
     * Notification settings use their own preferences file, separate from the one holding mode,
     * premium and reward time. These helpers read and write the same key as the switch in
     * onCreate.
     */
    companion object {
        private const val PREFS_NAME = "settings_prefs_ldt"
        private const val NOTIFICATIONS_ENABLED_KEY = "notifications_enabled_ldt"

        fun isNotificationsEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(NOTIFICATIONS_ENABLED_KEY, false)
        }

        fun setNotificationsEnabled(context: Context, isEnabled: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(NOTIFICATIONS_ENABLED_KEY, isEnabled).apply()
        }
    }




    /**
     * Buys the first fetched product. showProducts queries one product id, so the list holds at
     * most that product.
     */
    fun itemClick() {
        if (productDetailsList.isNotEmpty()) {
            val selectedProductDetails = productDetailsList[0]
            launchPurchaseFlow(selectedProductDetails)
        } else {
            Log.d("OPLATA", "productDetailsList is empty or not initialized")
        }
    }

    /**
     * On a successful setup this loads product details and restores purchases. On a disconnect it
     * reconnects after one second, and keeps doing so for as long as disconnects occur.
     */
    fun establishConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("OPLATA", "связь есть")
                    showProducts()
                    restorePurchases()

                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d("OPLATA", "связи нет")
                Handler(Looper.getMainLooper()).postDelayed({
                    establishConnection()
                }, 1000)
            }
        })
    }

    /**
     * Queries details for the single in-app product. Success replaces the list and enables
     * purchasing; any other outcome empties the list, disables purchasing and hands over to
     * retryFetchProducts.
     */
    fun showProducts() {
        val productList = mutableListOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("liedetector.premium.version") // Укажите ваш SKU ID
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, prodDetailsList ->
            if (billingResult != null) {
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        productDetailsList.clear()
                        productDetailsList.addAll(prodDetailsList)
                        Log.d("OPLATA", "массив заполнен")
                        buttonBool = true
                        retryCount = 0 // Сброс счетчика повторных попыток при успешном ответе
                    }
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                        productDetailsList.clear()
                        Log.d("OPLATA", "сервис недоступен")
                        buttonBool = false
                        retryFetchProducts()
                    }
                    else -> {
                        productDetailsList.clear()
                        Log.d("OPLATA", billingResult.responseCode.toString())
                        buttonBool = false
                        retryFetchProducts()
                    }
                }
            } else {
                Log.d("OPLATA", "billingResult is null")
                buttonBool = false
                retryFetchProducts()
            }
        }
    }

    /**
     * Example: a first failure with retryCount 0 raises it to 1 and queries again after 1000 ms. A
     * second failure finds 1 not below maxRetries, so it only logs.
     */
    private fun retryFetchProducts() {
        if (retryCount < maxRetries) {
            retryCount++
            Log.d("OPLATA", "Retry attempt: $retryCount")
            Handler(Looper.getMainLooper()).postDelayed({
                showProducts()
            }, 1000)
        } else {
            Log.d("OPLATA", "Maximum retry attempts reached")
        }
    }

    /**
     * A null argument throws at the !! before any billing call. The outcome of the purchase screen
     * arrives at the listener set in onCreate.
     */
    fun launchPurchaseFlow(productDetails: ProductDetails?) {
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails!!)
            .build()
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()
        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Acknowledges a not-yet-acknowledged purchase by its token and only logs the result.
     * Purchases that are already acknowledged are left as they are.
     */
    fun handlePurchase(purchases: Purchase) {
        if (!purchases.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchases.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult: BillingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("GOOGLE", "подтверждено")
                } else {
                    Log.d("GOOGLE", "не подтверждено")
                }
            }
        }
    }

    /**
     * On every resume, an owned but unacknowledged purchase sets premium, gets acknowledged and
     * relaunches the app, so the app restarts in its premium state. Purchases that are already
     * acknowledged are picked up by restorePurchases instead.
     */
    override fun onResume() {
        super.onResume()
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in list) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        savePremState(1)
                        handlePurchase(purchase)
                        Log.d("GOOGLE", "Куплено")
                        restApp(this)
                    }
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d("GOOGLE", "Закрыто пользователем")
            }
        }
    }

    /**
     * Starts the app's launch activity with CLEAR_TOP. The !! throws if the package has no launch
     * intent.
     */
    fun restApp(context: Context) {
        val pm = context.packageManager
        val intent = pm.getLaunchIntentForPackage(context.packageName)
        intent!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
    }

    /**
     * Opens its own connection and sets the premium flag from owned purchases: 1 if any purchase
     * is PURCHASED, else 0. Failed connections or queries retry after one second, and
     * isBillingConnecting stops a second call from starting a parallel attempt.
     */
    fun restorePurchases() {
        if (isBillingConnecting) {
            Log.d("OPLATA", "restorePurchases: уже выполняется")
            return
        }
        isBillingConnecting = true
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                isBillingConnecting = false
                Log.d("OPLATA", "restorePurchases: связи нет")
                Handler(Looper.getMainLooper()).postDelayed({
                    restorePurchases()
                }, 1000)
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    ) { billingResult: BillingResult, list: List<Purchase> ->
                        isBillingConnecting = false
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Example: a list holding only a pending purchase has no PURCHASED
                            // entry, so the flag is set to 0.
                            if (list.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                                Log.d("OPLATA", "премиум версия")
                                savePremState(1)
                            } else {
                                Log.d("OPLATA", "бесплатная версия")
                                savePremState(0)
                            }
                        } else {
                            Log.d("OPLATA", "ошибка запроса покупок")
                            Handler(Looper.getMainLooper()).postDelayed({
                                restorePurchases()
                            }, 1000)
                        }
                    }
                } else {
                    isBillingConnecting = false
                    Log.d("OPLATA", "неудачное подключение")
                    Handler(Looper.getMainLooper()).postDelayed({
                        restorePurchases()
                    }, 1000)
                }
            }
        })
    }

    /**
     * Ends the billing connection. The banner is destroyed only when the user is free and mAdView
     * has been assigned, since touching an unset lateinit throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        billingClient.endConnection()
        if (loadPremState() == 0 && ::mAdView.isInitialized){
            mAdView.destroy()
        }
        Log.d("GOOGLE", "соединение закрыто")
    }

    /**
     * Premium flag: 1 means owned, 0 means free. loadPremState defaults to 0, so a fresh install
     * starts free.
     */
    fun savePremState(number: Int){
        var editor = getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE).edit()
        editor.putInt("prem", number)
        editor.apply()
    }
    fun loadPremState(): Int{
        return getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE).getInt("prem", 0)
    }
    /**
     * Records that a rating was submitted. Only showReview writes it, and only when called with
     * saveReview true.
     */
    fun saveRev(){
        var editor = getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE).edit()
        editor.putInt("saveReview", 1)
        editor.apply()
    }
    /**
     * Records when a reward was earned. loadTime returns 0 when none is stored, which the
     * ten-minute checks treat as long expired.
     */
    fun saveTime(){

        var editor = getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE).edit()
        editor.putLong("adTime", System.currentTimeMillis())
        editor.apply()
    }
    fun loadTime(): Long{
        return getSharedPreferences("PREFERENCE_NAME", MODE_PRIVATE).getLong("adTime", 0)
    }

}

/**
 * Top-level accessor for the rewarded ad held in this file.
 */
fun getMRewardedAd(): RewardedAd? {
    return mRewardedAd
}

/**
 * The qualified name is needed because the parameter shadows the top-level variable it assigns.
 */
fun setMRewardedAd(mRewardedAd: RewardedAd?) {
    mch.pavel.liedetector.mRewardedAd = mRewardedAd
}
