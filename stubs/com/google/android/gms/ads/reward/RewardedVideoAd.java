package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInLoad;

/**
 * Stand-in for the Google Mobile Ads (ad service) rewarded video: shows nothing; a shown ad opens,
 * plays, grants one "reward" and closes half a second later. destroy drops the ad and any pending
 * load.
 */
public class RewardedVideoAd {
  private RewardedVideoAdListener mListener;
  private boolean mLoaded = false;
  private int mLoads = 0;

  public void setRewardedVideoAdListener(RewardedVideoAdListener listener) { mListener = listener; }

  public void loadAd(String adUnitId, AdRequest request) {
    final int load = ++mLoads;
    StandInLoad.answer(adUnitId, new StandInLoad.Answer() {
      public void loaded() {
        if (load != mLoads || mListener == null) return;
        mLoaded = true;
        mListener.onRewardedVideoAdLoaded();
      }
      public void failed(int errorCode) {
        if (load == mLoads && mListener != null) mListener.onRewardedVideoAdFailedToLoad(errorCode);
      }
    });
  }

  public void destroy() {
    mLoads++;
    mLoaded = false;
  }

  public void show() {
    if (!mLoaded || mListener == null) return;
    mLoaded = false;
    mListener.onRewardedVideoAdOpened();
    mListener.onRewardedVideoStarted();
    StandInLoad.later(new Runnable() {
      public void run() {
        mListener.onRewardedVideoCompleted();
        mListener.onRewarded(new RewardItem() {
          public String getType() { return "reward"; }
          public int getAmount() { return 1; }
        });
        mListener.onRewardedVideoAdClosed();
      }
    });
  }
}
