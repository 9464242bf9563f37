/* Stand-in for Google Mobile Ads' MobileAds, which no registry here serves: starting it calls the listener. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d("MobileAds", "initialize");
        listener.onInitializationComplete(new InitializationStatus());
    }
}
