package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads (ad service) interstitial: a shown ad opens at once as an
 * {@link AdActivity} page, and closes with it half a second later.
 */
public class InterstitialAd {
  private final Context mContext;
  private String mAdUnitId;
  private AdListener mListener;
  private boolean mLoaded = false;

  public InterstitialAd(Context context) { mContext = context; }

  public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

  public void setAdListener(AdListener listener) { mListener = listener; }

  public void loadAd(AdRequest request) {
    StandInLoad.answer(mAdUnitId, new StandInLoad.Answer() {
      public void loaded() { mLoaded = true; if (mListener != null) mListener.onAdLoaded(); }
      public void failed(int errorCode) { if (mListener != null) mListener.onAdFailedToLoad(errorCode); }
    });
  }

  public void show() {
    // With no listener nothing is shown, while the SDK shows a loaded ad whether or not a listener
    // is set.
    if (!mLoaded || mListener == null) return;
    mLoaded = false;
    mListener.onAdOpened();
    AdActivity.show(mContext, new Runnable() {
      public void run() { mListener.onAdClosed(); }
    });
  }
}
