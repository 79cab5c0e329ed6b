package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInLoad;

/**
 * Stand-in for the Google Mobile Ads (ad service) rewarded video: a shown ad opens and plays as an
 * {@link AdActivity} page; when the page closes half a second later it completes, grants one
 * "reward" and closes.
 */
public class RewardedVideoAd {
  private final Context mContext;
  private RewardedVideoAdListener mListener;
  private boolean mLoaded = false;

  public RewardedVideoAd(Context context) { mContext = context; }

  public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { mListener = listener; }

  public void loadAd(String adUnitId, AdRequest request) {
    StandInLoad.answer(adUnitId, new StandInLoad.Answer() {
      public void loaded() {
        // A load answered before a listener is set leaves the ad unloaded; the SDK keeps the
        // loaded ad.
        if (mListener == null) return;
        mLoaded = true;
        mListener.onRewardedVideoAdLoaded();
      }
      public void failed(int errorCode) {
        if (mListener != null) mListener.onRewardedVideoAdFailedToLoad(errorCode);
      }
    });
  }

  public void show() {
    if (!mLoaded || mListener == null) return;
    mLoaded = false;
    mListener.onRewardedVideoAdOpened();
    mListener.onRewardedVideoStarted();
    AdActivity.show(mContext, new Runnable() {
      public void run() {
        mListener.onRewardedVideoCompleted();
        // Always type "reward" and amount 1; the SDK reports the reward set up for the ad unit.
        mListener.onRewarded(new RewardItem() {
          public String getType() { return "reward"; }
          public int getAmount() { return 1; }
        });
        mListener.onRewardedVideoAdClosed();
      }
    });
  }
}
