/*
 * Runs the app's main screen. Holding a finger on the Lottie view starts a seven-second countdown
 * that shows staged text and a percentage, then shows a truth or lie verdict chosen by a saved
 * mode or at random, followed by a message picked by how many rescans have been counted. For
 * non-premium users it gathers ad consent, shows a banner, and mixes interstitials and a rating
 * dialog into the rescan sequence. A Play Billing client fetches the one in-app product, starts
 * its purchase flow, acknowledges purchases and writes a premium flag that the ad paths read from
 * SharedPreferences. Notification permission and a daily WorkManager job follow a switch stored by
 * SettingActivity.
 */
package mch.pavel.liedetector

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.work.WorkManager
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Holds the scan state, ad objects and billing client as fields shared by onCreate's listeners,
 * the countdown callbacks and the billing callbacks.
 */
class MainActivity : AppCompatActivity() {

    //-----------------------------------Реклама------------------------------------------------
    //определяем состояние рекламы и телеметрии
    private lateinit var consentInformation: ConsentInformation

    //      ссылка на баннер
    lateinit var mAdView: AdView

    //      ссылка на переходную рекламу
    private var mInterstitialAd: InterstitialAd? = null

    //      разные переходные объявления для контроля частоты что бы не раздражало
    private var count = 0

    //      кнопка повторного сканирования
    private lateinit var refresh: ImageView

    //      значение для чекера
    private var isScanning = false

    //      Кнопка отключения рекламы
    private lateinit var noad: ImageView

    /**
     * Stays true until a product query fails. While it is false, the no-ads button shows a
     * no-connection toast instead of starting a purchase. The next successful query sets it back
     * to true.
     */
    private var buttonBool = true

    //-----------------------------------Инициализация переменных для кода------------------------
    private lateinit var setting: ImageView

    //      ссылка на таймер
    private var timer: CountDownTimer? = null
    /**
     * Counts timer ticks within one press. Ticks 1 to 4 each change the scan text and later ticks
     * change nothing. It is reset to 0 on finger release and when the timer finishes, so every
     * press starts again from the first line.
     */
    private var tick = 0

    //      ссылки на текст внутри scan
    private lateinit var tvResult: TextView

    //      сам чекер сканирования и для ссылки для подвижного текста
    private lateinit var progress: TextView
    private lateinit var tvLine: TextView
    private lateinit var tvFinger: LottieAnimationView

    //      анимация для чекера
    private var animator: ValueAnimator? = null

    //      главный макет
    private lateinit var mact: ConstraintLayout

    //      сохранение состояние количества нажатий на кнопку
    private lateinit var sharedPreferences: SharedPreferences

    //      анимации
    private lateinit var anim: Animation
    private lateinit var translate: Animation
    /**
     * Played on the rescan button when a scan completes, and cleared when the button is pressed.
     */
    private lateinit var rotate: Animation
    /**
     * Bound to the R.id.tvFinger view in onCreate. It is both the touch target that starts a scan
     * and the animation shown while the finger is held.
     */
    lateinit var lottieLine: LottieAnimationView


    //---------------------------------Инициализация покупок----------------------------------
    private val productDetailsList: MutableList<ProductDetails> = mutableListOf()
    /**
     * Counts product-query retries since the last success. With maxRetries at 1, a failed query is
     * retried once after 1000 ms; after that, failures only write a log line.
     */
    private var retryCount = 0
    private val maxRetries = 1
    private lateinit var billingClient: BillingClient

    /**
     * Set while restorePurchases has a connection or query in flight, so a second call returns at
     * once. Every callback path clears it before scheduling a retry.
     */
    private var isBillingConnecting = false //чек для установления соеденения с бп

    /**
     * This preferences file holds only the rescan counter. The premium flag, verdict mode, review
     * flag and ad time are kept in the file named "PREFERENCE_NAME".
     */
    private val PREFS_NAME = "LieDetectorPrefs"

    /**
     * Key of the rescan counter that showScanResult reads; a missing value reads as 0.
     */
    private val SCAN_COUNT_KEY = "ScanCount"

    /**
     * Registered as a property initializer, so it exists before the activity starts, which
     * registerForActivityResult requires. The result stores the notification switch and then
     * schedules or cancels the daily job to match it.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            saveSwitchState(true)
            // Schedules the daily job only if the switch just stored reads as enabled.
            checkAndScheduleNotifications()
        } else {
            saveSwitchState(false)
            // Uses the same unique work name as checkAndScheduleNotifications, so either path
            // cancels the same job.
            WorkManager.getInstance(this).cancelUniqueWork("DailyNotificationWorkLDT")
        }
    }

    @SuppressLint("ClickableViewAccessibility", "CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //Объявление View
        tvResult = findViewById(R.id.tvResult)
        progress = findViewById(R.id.progress)
        tvLine = findViewById(R.id.tvLine)
        refresh = findViewById(R.id.refresh)
        setting = findViewById(R.id.setting)
        noad = findViewById(R.id.noAd)
        mact = findViewById(R.id.mact)

        //Объявление анимаций
        anim = AnimationUtils.loadAnimation(this, R.anim.alpha)
        translate = AnimationUtils.loadAnimation(this, R.anim.translate)
        rotate = AnimationUtils.loadAnimation(this, R.anim.rotate)
        lottieLine = findViewById(R.id.tvFinger)

        // Opens the counter file once here; the other preference helpers reopen their file by name
        // on each call.
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // From Android 13 on, notifications need a runtime permission, so the permission result
        // decides the switch. Older versions turn notifications on once, at first launch.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermission()
        } else {
            handleFirstLaunchForOldAndroid()
        }

        //------------------Обработка покупок и рекламы-----------------------------------------------
        if (loadPremState() == 0) {

            // Only non-premium users reach consent and ads. The parameters are built with no
            // options set.
            val params = ConsentRequestParameters.Builder()
                .build()

            consentInformation = UserMessagingPlatform.getConsentInformation(this)
            // The update runs asynchronously. On success, the consent form is loaded and shown
            // only when the platform says one is required, and the ads SDK starts once ads may be
            // requested. Errors from either step are only logged, so ads stay uninitialized for
            // this launch unless the check below succeeds.
            consentInformation.requestConsentInfoUpdate(
                this,
                params,
                {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        this
                    ) { loadAndShowError ->
                        if (loadAndShowError != null) {
                            // Consent gathering failed.
                            Log.w(
                                ContentValues.TAG, String.format(
                                    "%s: %s",
                                    loadAndShowError.errorCode,
                                    loadAndShowError.message
                                )
                            )
                        }

                        if (consentInformation.canRequestAds()) {
                            initializeMobileAdsSdk()
                        }
                    }
                },
                { requestConsentError ->
                    // Consent gathering failed.
                    Log.w(
                        ContentValues.TAG, String.format(
                            "%s: %s",
                            requestConsentError.errorCode,
                            requestConsentError.message
                        )
                    )
                }
            )

            // Check if you can initialize the Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.
            if (consentInformation.canRequestAds()) {
                initializeMobileAdsSdk()
            }

            //Загрузка баннера
            mAdView = findViewById(R.id.adViewScaner)
            // The banner is made visible and loaded only on this non-premium path. For premium
            // users the field is never assigned, which onDestroy checks before using it.
            mAdView.visibility = View.VISIBLE
            val adRequest: AdRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
        } else {
            // Premium users never see the remove-ads button.
            noad.visibility = View.GONE
        }

        if (loadPremState() == 0) {
            // 600000 ms is ten minutes. If more than that has passed since the stored "adTime",
            // the verdict mode is reset to 1, which makes onFinish choose at random. With no
            // stored time the default 0 makes the difference the whole current epoch time, so the
            // reset always happens.
            if ((System.currentTimeMillis() - loadTime()) > 600000) {
                save(1)
            }
        }
        if (loadPremState() == 0) {
            // Preloads an interstitial so the first showInterAd call can show it at once.
            loadInterAd()
        }

        // Results of launchPurchaseFlow arrive in this listener. Each purchase in an OK result
        // goes to handlePurchase for acknowledgement; other response codes and a null list are
        // ignored. enablePendingPurchases lets the client report purchases not yet paid. The
        // premium flag itself is written by onResume and restorePurchases.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                }
            }
            .build()
        // Connects once here. The product query and purchase restore start only after this
        // connection succeeds.
        establishConnection()


        setting.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // The settings screen changes the notification switch, and onResume applies it when
            // this screen returns.
            startActivity(Intent(this, SettingActivity::class.java))
        }

        noad.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // The purchase flow needs product details from showProducts. If the list is still
            // empty, itemClick only writes a log line.
            if (buttonBool) {
                itemClick()
            } else {
                Toast.makeText(this, resources.getText(R.string.noConnect), Toast.LENGTH_LONG)
                    .show()
            }
        }

        // выносим анимацию нажатия на чекер
        lottieLine.setOnTouchListener { _, event ->

            when (event.action) {
                // A press starts three things that run together for 7000 ms: the Lottie animation,
                // the countdown timer that drives the text and the verdict, and a ValueAnimator
                // that writes 0% up to 100% into progress.
                MotionEvent.ACTION_DOWN -> {
                    lottieLine.visibility = VISIBLE
                    lottieLine.playAnimation()
                    startCountdownTimer(7000) // Запуск таймера
                    animator = ValueAnimator.ofInt(0, 100).also { valueAnimator ->
                        valueAnimator.duration = 7000
                        valueAnimator.addUpdateListener { animation ->  // Изменение значения
                            val animatedValue = animation.animatedValue as Int
                            progress.text = "$animatedValue%"
                        }
                        valueAnimator.start()  // Запуск
                    }
                    true
                }

                // Moves are consumed and change nothing; only press and release matter.
                MotionEvent.ACTION_MOVE -> true

                // Release resets the visual state whether or not a scan is running: tick returns
                // to 0 and the Lottie animation is rewound to frame 0 and left visible.
                MotionEvent.ACTION_UP -> {
                    // This runs on every release, including one after onFinish. After a finished
                    // scan it therefore recolors the verdict text from the white that onFinish
                    // set.
                    tvResult.setTextColor(resources.getColor(R.color.lie))
                    tick = 0
                    lottieLine.cancelAnimation()
                    lottieLine.visibility = INVISIBLE
                    lottieLine.progress = 0f
                    lottieLine.pauseAnimation()
                    lottieLine.visibility = VISIBLE

                    // Прерывание сканирования во время таймера
                    if (isScanning) {
                        timer?.cancel()
                        isScanning = false
                        tvResult.text = resources.getString(R.string.scanNoCompleted)
                    }
                    // end() moves the animator to its final value and can fire its update
                    // listener, so progress is cleared after it, not before.
                    animator?.end()
                    progress.text = ""
                    true
                }

                else -> super.onTouchEvent(event)
            }
        }

        // count grows by one on each rescan and is kept only in memory, so the sequence restarts
        // with each new activity. Traced: at 2 and 4 the rating dialog shows if none was saved, at
        // 3 an interstitial shows, at 1 and 5 nothing shows. From 5 on, every even count shows an
        // interstitial: 6, 8, 10 and so on. Interstitials appear only for non-premium users.
        refresh.setOnClickListener {
            //для рекламы
            count++
            if (count ==2||count ==4){
                if (loadRev() == 0) {
                    showReview(false, true)
                }
            } else if (count==3){
                if (loadPremState() == 0) {
                    showInterAd()
                }
            }else{
                if (count % 2 == 0) {
                    if (loadPremState() == 0) {
                        showInterAd()
                    }
                }
            }

            refresh.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)

            // Resets the screen to its waiting state: prompt text, default background, hidden
            // rescan button, a rewound and re-enabled finger view, and default progress styling.
            tvResult.text = resources.getString(R.string.putYourFinger)

            tvResult.textSize = 20f
            mact.setBackgroundColor(resources.getColor(R.color.back))
            refresh.visibility = INVISIBLE
            lottieLine.visibility = VISIBLE
            lottieLine.cancelAnimation()
            lottieLine.progress = 0f
            refresh.clearAnimation()
            lottieLine.isEnabled = true

            // Counted on each rescan, not on each scan, so the first verdict after install shows
            // the message for 0.
            incrementScanCounter()

            progress.text = ""
            progress.setTextColor(resources.getColor(R.color.line))
            progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        }

    }

    /**
     * Reads, increments and writes the counter. apply() updates the in-memory value at once and
     * writes to disk in the background, so the next read sees the new count.
     */
    private fun incrementScanCounter() {
        val count = sharedPreferences.getInt(SCAN_COUNT_KEY, 0) + 1
        sharedPreferences.edit().putInt(SCAN_COUNT_KEY, count).apply()
    }

    /**
     * Chooses a message by the stored rescan count. Counts 0 to 4 each have their own string, and
     * 5 and above share the final one; for example, after three rescans the verdict is followed by
     * scan_result_3. The update is posted to the progress view's queue, so it runs after onFinish
     * returns and replaces the percentage text with white 16sp text.
     */
    fun showScanResult() {
        val countResult = sharedPreferences.getInt(SCAN_COUNT_KEY, 0)
        val message = when {
            countResult == 0 -> getString(R.string.scan_result_0)
            countResult == 1 -> getString(R.string.scan_result_1)
            countResult == 2 -> getString(R.string.scan_result_2)
            countResult == 3 -> getString(R.string.scan_result_3)
            countResult == 4 -> getString(R.string.scan_result_4)
            else -> getString(R.string.scan_result_final)
        }

        progress.post {
            progress.text = message
            progress.setTextColor(Color.WHITE)
            progress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
    }

    // метод подгрузки рекламы и управлении ее ответом
    fun loadInterAd() {
        val adRequest = AdRequest.Builder().build()

        // Loads one interstitial asynchronously. On failure the field is cleared, so showInterAd
        // tries again the next time it is called. A loaded ad gets a full-screen callback that
        // governs what happens after it is shown.
        InterstitialAd.load(
            this,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd


                    mInterstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdClicked() {
                                // Called when a click is recorded for an ad.

                            }

                            // A shown interstitial cannot be shown again, so dismissal clears it.
                            // For non-premium users a reload starts first; it completes later
                            // through onAdLoaded, which sets the field again after this null
                            // assignment.
                            override fun onAdDismissedFullScreenContent() {
                                if (loadPremState() == 0) {
                                    loadInterAd()
                                }
                                mInterstitialAd = null
                            }

                            // A failed show starts no reload here. showInterAd starts a new load
                            // the next time it finds the field empty.
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                mInterstitialAd = null
                            }

                            override fun onAdImpression() {
                                // Called when an impression is recorded for an ad.

                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                            }
                        }
                }
            })
    }

    /**
     * Shows the ad if one is loaded. Otherwise nothing is shown this time, and a load starts for a
     * later call, for non-premium users only.
     */
    fun showInterAd() {
        if (mInterstitialAd != null) {
            mInterstitialAd?.show(this)
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.")
            if (loadPremState() == 0) {
                loadInterAd()
            }
        }
    }

    /**
     * Uses the first product details entry; showProducts requests only one product.
     */
    fun itemClick() {
        if (productDetailsList.isNotEmpty()) {
            launchPurchaseFlow(productDetailsList[0])
        } else {
            Log.d("OPLATA", "Недоступно, попытка повторной инициализации")
        }
    }

    //фунция работы таймера; результат зависит от режима, иначе выпадает 50 на 50 правда или ложь
    private fun startCountdownTimer(timeMillis: Long) {
        // Ticks come every 750 ms over 7000 ms. Tick 1 replaces the text and sets the truth color;
        // ticks 2 to 4 each append a line. Each tick also gives haptic feedback and sets
        // isScanning, which the release handler checks.
        timer = object : CountDownTimer(timeMillis, 750) {
            override fun onTick(millisUntilFinished: Long) {
                tvResult.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                isScanning = true
                tick++
                when (tick) {
                    1 -> {
                        tvResult.text = resources.getString(R.string.text1)
                        tvResult.setTextColor(resources.getColor(R.color.truecol))
                    }

                    2 -> {
                        tvResult.append("\n" + resources.getString(R.string.text2))
                    }

                    3 -> {
                        tvResult.append("\n" + resources.getString(R.string.text3))
                    }

                    4 -> {
                        tvResult.append("\n" + resources.getString(R.string.text4))
                    }
                }
            }

            // Finishing ends the scan: the finger view is hidden and disabled, and the rescan
            // button appears and spins. The verdict comes from the stored mode in load(). Mode 2
            // always shows truth, mode 3 always shows lie, and any other value, including the
            // default 1, picks 0 or 1 at random, where 0 is lie and 1 is truth. The verdict is
            // shown in 50sp text on a background of the matching color.
            override fun onFinish() {
                tick = 0
                isScanning = false
                lottieLine.cancelAnimation()
                lottieLine.visibility = INVISIBLE
                lottieLine.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                tvResult.setTextColor(Color.WHITE)
                refresh.visibility = VISIBLE
                refresh.startAnimation(rotate)
                // A disabled view does not call its touch listener, so no new scan can start until
                // the rescan button enables it again.
                lottieLine.isEnabled = false
                animator?.end()
                val load = load()
                if (load == 2) {
                    tvResult.textSize = 50f
                    tvResult.text = resources.getString(R.string.tr)
                    mact.setBackgroundColor(resources.getColor(R.color.truecol))
                } else if (load == 3) {
                    tvResult.textSize = 50f
                    tvResult.text = resources.getString(R.string.li)
                    mact.setBackgroundColor(resources.getColor(R.color.lie))

                } else {
                    val i = (0..1).random()
                    if (i == 0) {
                        tvResult.textSize = 50f
                        tvResult.text = resources.getString(R.string.li)
                        mact.setBackgroundColor(resources.getColor(R.color.lie))
                    } else if (i == 1) {
                        tvResult.textSize = 50f
                        tvResult.text = resources.getString(R.string.tr)
                        mact.setBackgroundColor(resources.getColor(R.color.truecol))
                    }
                }
                showScanResult()
            }
        }.start()
    }


    /**
     * Reads the verdict mode that save() writes; a missing value reads as 1, the random case in
     * onFinish.
     */
    fun load(): Int {
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val savedState = sharedPreferences.getInt("setting", 1) // 1 is the default value if not found
        return savedState
    }

    // для покупок
    fun establishConnection() {
        // On success, the product query and the purchase restore start. On a dropped connection, a
        // reconnect is posted after 1000 ms with no limit, and each attempt registers a new
        // listener.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("OPLATA", "связь есть")
                    showProducts()
                    restorePurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Retry the connection after a delay.
                Log.d("OPLATA", "связи нет")
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ establishConnection() }, 1000)
            }
        })
    }

    // сформировать список покупок
    fun showProducts() {
        // Requests one in-app product by its id. On success the result replaces
        // productDetailsList. On failure the list is emptied and buttonBool is cleared, so
        // itemClick cannot use stale details.
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        productList.add(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId("liedetector.premium.version")
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsListResult ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    productDetailsList.clear()
                    productDetailsList.addAll(productDetailsListResult)
                    Log.d("OPLATA", "массив заполнен")
                    buttonBool = true
                    retryCount = 0 // Reset retry count on success
                }

                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    Log.d("OPLATA", "сервис недоступен")
                    productDetailsList.clear()
                    buttonBool = false
                    retryFetchProducts()
                }

                else -> {
                    Log.d("OPLATA", "другая ошибка: ${billingResult.responseCode}")
                    productDetailsList.clear()
                    buttonBool = false
                    retryFetchProducts()
                }
            }
        }
    }

    // Перезнгрузка для покупок
    private fun retryFetchProducts() {
        if (retryCount < maxRetries) {
            retryCount++
            Log.d("OPLATA", "Retry attempt: $retryCount")
            // The retry runs on the main looper after 1000 ms. The count is reset only by a
            // successful query.
            Handler(Looper.getMainLooper()).postDelayed({ showProducts() }, 1000)
        } else {
            Log.d("OPLATA", "Maximum retry attempts reached")
        }
    }

    // запуск покупок
    fun launchPurchaseFlow(productDetails: ProductDetails?) {
        // Buys a single product. The result arrives in the purchases listener set in onCreate, not
        // here.
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails!!)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        billingClient.launchBillingFlow(this, billingFlowParams)
    }

    // подтверждение покупки
    fun handlePurchase(purchases: Purchase) {
        // Only unacknowledged purchases are sent, so an already acknowledged one is skipped. The
        // acknowledgement result is only logged, and this method does not retry a failure. Both
        // the purchases listener and onResume call it.
        if (!purchases.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchases.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("OPLATA", "подтверждено")
                } else {
                    Log.d("OPLATA", "не подтверждено")
                }
            }
        }
    }

    // проверка состояния покупки
    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, including from the settings screen, so the daily
        // job follows the current switch.
        checkAndScheduleNotifications()
        // Looks for items that are purchased but not yet acknowledged. Each one sets the premium
        // flag, is acknowledged and relaunches the app. Purchases that are already acknowledged
        // are handled by restorePurchases, which sets premium when any item is purchased.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, purchases ->
            val responseCode = billingResult.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                for (purchase in purchases) {
                    if (purchase.purchaseState == PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged) {
                            savePremState(1)
                            handlePurchase(purchase)
                            Log.d("OPLATA", "Куплено")
                            restApp(this)
                        }
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d("OPLATA", "Закрыто пользователем")
            }
        }
    }

    fun restApp(context: Context) {
        // Starts the app's launch activity with FLAG_ACTIVITY_CLEAR_TOP, which finishes any
        // activities above an existing instance of it in the task.
        val i = context.packageManager.getLaunchIntentForPackage(context.packageName)
        i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(i)
    }

    // восстановление покупки
    fun restorePurchases() {
        if (isBillingConnecting) {
            Log.d("OPLATA", "restorePurchases: уже выполняется")
            return
        }
        // отмечаем, что подключение выполняется
        isBillingConnecting = true
        // Opens its own connection and then queries in-app purchases. Any item in the PURCHASED
        // state sets premium to 1, and none sets it to 0, so later premium checks follow what the
        // store reports. Every failure, whether at connect, query or disconnect, clears the guard
        // and retries after 1000 ms with no limit.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                    billingClient.queryPurchasesAsync(
                        queryPurchasesParams
                    ) { billingResult, purchases ->
                        isBillingConnecting = false
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            if (purchases.any { it.purchaseState == PurchaseState.PURCHASED }) {
                                Log.d("OPLATA", "премиум версия")
                                savePremState(1)
                            } else {
                                Log.d("OPLATA", "бесплатная версия")
                                savePremState(0)
                            }
                        } else {
                            Log.d("OPLATA", "ошибка запроса покупок")
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({ restorePurchases() }, 1000)
                        }
                    }
                } else {
                    isBillingConnecting = false
                    Log.d("OPLATA", "неудачное подключение")
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({ restorePurchases() }, 1000)
                }
            }

            override fun onBillingServiceDisconnected() {
                // Retry the connection after a delay.
                isBillingConnecting = false
                Log.d("OPLATA", "restorePurchases: связи нет")
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ restorePurchases() }, 1000)
            }
        })
    }

    // Закрытие соединения
    override fun onDestroy() {
        super.onDestroy()
        // endConnection releases the billing service. The isInitialized check avoids touching a
        // banner that onCreate never assigned.
        billingClient.endConnection()
        if (loadPremState() == 0 && ::mAdView.isInitialized) {
            mAdView.destroy()
        }
        Log.d("OPLATA", "соединение закрыто")
    }

    // проверка покупки
    fun savePremState(number: Int) {
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("prem", number)
        editor.apply()
    }

    /**
     * A missing flag reads as 0, so a fresh install counts as free until restorePurchases reports
     * a purchase.
     */
    fun loadPremState(): Int {
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val savedState = sharedPreferences.getInt("prem", 0) // 0 is the default value if not found
        return savedState
    }

    // вызов окна review
    fun showReview(cancelable: Boolean, saveReview: Boolean) {
        // Builds the rating dialog from R.layout.review. Tapping star N turns stars 1 to N green,
        // sets the matching title and sets evalRev to N. With cancelable false, the dialog closes
        // only through its own buttons. When saveReview is true, a rating is recorded so the
        // rescan sequence stops offering the dialog; the rescan button passes false and true.
        val li: LayoutInflater = LayoutInflater.from(this)
        val swr: View = li.inflate(R.layout.review, null)
        val mDialogBuilder = AlertDialog.Builder(this)
        mDialogBuilder.setView(swr)
        val closeRev = swr.findViewById<ImageButton>(R.id.close_rev)
        val buttonRev = swr.findViewById<Button>(R.id.button_rev)
        val titleRev = swr.findViewById<TextView>(R.id.title_rev)
        var evalRev = 0
        val st1: ImageButton = swr.findViewById(R.id.st1)
        val st2: ImageButton = swr.findViewById(R.id.st2)
        val st3: ImageButton = swr.findViewById(R.id.st3)
        val st4: ImageButton = swr.findViewById(R.id.st4)
        val st5: ImageButton = swr.findViewById(R.id.st5)
        buttonRev.setClickable(false)
        mDialogBuilder.setCancelable(cancelable)
        val alertDialog = mDialogBuilder.create()
        alertDialog.window?.setBackgroundDrawable(
            ColorDrawable(
                resources.getColor(
                    R.color.transparent
                )
            )
        )
        st1.setOnClickListener {
            st1.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            titleRev.setText(R.string.revTitle1)
            buttonRev.setClickable(true)
            evalRev = 1
        }
        st2.setOnClickListener {
            st2.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            titleRev.setText(R.string.revTitle2)
            buttonRev.setClickable(true)
            evalRev = 2
        }
        st3.setOnClickListener {
            st3.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            titleRev.setText(R.string.revTitle3)
            buttonRev.setClickable(true)
            evalRev = 3
        }
        st4.setOnClickListener {
            st4.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star))
            titleRev.setText(R.string.revTitle4)
            buttonRev.setClickable(true)
            evalRev = 4
        }
        st5.setOnClickListener {
            st5.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            st1.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st2.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st3.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st4.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            st5.setImageDrawable(resources.getDrawable(R.drawable.ic_rev_star_green))
            titleRev.setText(R.string.revTitle5)
            buttonRev.setClickable(true)
            evalRev = 5
        }
        // Ratings 1 to 3 show a thank-you toast; ratings 4 and 5 open the app's store page through
        // ACTION_VIEW. Both record the review when saveReview is set and then close the dialog. If
        // evalRev is 0, nothing happens and the dialog stays open.
        buttonRev.setOnClickListener { v ->
            when (evalRev) {
                0 -> {}
                1, 2, 3 -> {
                    Toast.makeText(this, R.string.tnx, Toast.LENGTH_SHORT).show()
                    if (saveReview) {
                        if (evalRev != 0) {
                            saveRev()
                        }
                    }
                    alertDialog.cancel()
                }

                4, 5 -> {
                    val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    startActivity(intent)
                    if (saveReview) {
                        if (evalRev != 0) {
                            saveRev()
                        }
                    }
                    alertDialog.cancel()
                }
            }
        }

        // Closing without a rating records no review, so the dialog can return at a later rescan
        // that offers it. Non-premium users also get an interstitial here.
        closeRev.setOnClickListener {
            if (loadPremState() == 0) {
                showInterAd()
            }
            alertDialog.cancel()
        }
        alertDialog.setOnShowListener { }
        alertDialog.setOnCancelListener { }
        alertDialog.show()
        // The size is set after show(), so the dialog wraps its layout. The transparent window
        // background set earlier removes the default dialog backdrop.
        alertDialog.window?.setLayout(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }


    /**
     * Stores 1 under "saveReview"; this method is the only writer of that key. Once it is set, the
     * rescan button no longer opens the dialog.
     */
    fun saveRev() {
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("saveReview", 1)
        editor.apply()
    }

    /**
     * Returns 0 until saveRev has run.
     */
    fun loadRev(): Int {
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val savedState =
            sharedPreferences.getInt("saveReview", 0) // 0 is the default value if not found
        return savedState
    }

    //загрузка сохранённого времени adTime
    fun loadTime(): Long {
        // Returns the stored "adTime" in milliseconds, or 0 when missing; onCreate compares it
        // with the current time.
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val savedState =
            sharedPreferences.getLong("adTime", 0) // 0 is the default value if not found
        return savedState
    }

    //сохраняем значение setting
    fun save(number: Int) {
        // Writes the verdict mode that load() reads. onCreate writes 1 after the ten-minute check.
        val sharedPreferences = getSharedPreferences("PREFERENCE_NAME", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt("setting", number)
        editor.apply()
    }


    private fun initializeMobileAdsSdk() {
        // Starts the ads SDK. Its completion callback is empty, so nothing here waits for it.
        MobileAds.initialize(this) {}
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun checkNotificationPermission() {
        // Requests the permission only when it is missing. If it is already granted no result
        // arrives, and onResume's check keeps the switch and job as they are.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Runs the first-launch setup once per install on older Android: notifications are switched on
     * and the daily job is scheduled. The flag is then cleared in its own preferences file.
     */
    private fun handleFirstLaunchForOldAndroid() {
        val sharedPreferences =
            getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val isFirstLaunch = sharedPreferences.getBoolean("isFirstLaunch", true)

        if (isFirstLaunch) {
            saveSwitchState(true)
            sharedPreferences.edit().putBoolean("isFirstLaunch", false).apply()
            NotificationScheduler.scheduleDailyNotification(this)
        }
    }

    /**
     * The switch is stored through SettingActivity, the same place that
     * checkAndScheduleNotifications reads it.
     */
    private fun saveSwitchState(isEnabled: Boolean) {
        SettingActivity.setNotificationsEnabled(this, isEnabled)
    }

    /**
     * Keeps the daily WorkManager job in line with the switch: scheduled when it is on, cancelled
     * by its unique name when it is off.
     */
    private fun checkAndScheduleNotifications() {
        if (SettingActivity.isNotificationsEnabled(this)) {
            NotificationScheduler.scheduleDailyNotification(this)
        } else {
            WorkManager.getInstance(this).cancelUniqueWork("DailyNotificationWorkLDT")
        }
    }
}
