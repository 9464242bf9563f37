package mch.pavel.liedetector

import android.widget.CheckBox
import android.widget.ImageView

import androidx.cardview.widget.CardView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.ump.ConsentInformation

var back: ImageView? = null
var btnSend: CardView? = null
var btnRate: CardView? = null
var otherApps: CardView? = null
var btnPrivacy: CardView? = null
var btnPrem: CardView? = null
var billingClient: BillingClient? = null
/**
 * This starts as an empty list, not null.
 */
var productDetailsList: MutableList<ProductDetails>? = mutableListOf()
var isBillingConnecting = false
var retryCount = 0
const val maxRetries = 1
var buttonBool = true
const val mail = "mailto:support@mail.example"
const val appsLink =
    "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"
const val privacyLink =
    "https://docs.google.com/document/d/YOUR_DOCUMENT_ID"
/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var mAdView: AdView
/**
 * This is private to the file. Other code reaches it only through the getter and setter below.
 */
private var mRewardedAd: RewardedAd? = null
var consentInformation: com.google.android.ump.ConsentInformation? = null
var btnRand: CardView? = null
var btnFalce: CardView? = null
var btnTrue: CardView? = null
var chbRand: CheckBox? = null
var chbFalce: CheckBox? = null
var chbTruth: CheckBox? = null
val TAG = "SettingActivity"

fun getMRewardedAd(): RewardedAd? {
    return mRewardedAd
}

fun setMRewardedAd(mRewardedAd: RewardedAd?) {
    // The package-qualified name is required because the parameter shadows the top-level property.
    mch.pavel.liedetector.mRewardedAd = mRewardedAd
}
