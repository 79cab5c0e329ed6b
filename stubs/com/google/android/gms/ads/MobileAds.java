package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for the Google Mobile Ads (ad service) entry point.
 */
public class MobileAds {
  public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
    return new RewardedVideoAd(context);
  }
}
