/* Stand-in for Google Mobile Ads' RewardItem: the reward that a rewarded ad hands its listener. */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
