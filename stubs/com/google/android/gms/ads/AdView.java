package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads (ad service) banner: a plain coloured bar that says "AD".
 */
public class AdView extends TextView {
  private String mAdUnitId;
  private AdListener mListener;

  public AdView(Context context) {
    super(context);
    setText("AD");
    setTextColor(Color.WHITE);
    setBackgroundColor(Color.rgb(0, 90, 160));
    setGravity(Gravity.CENTER);
  }

  /**
   * A second call just replaces the id, while the SDK's AdView throws when its ad unit id is set
   * twice.
   */
  public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }

  public void setAdSize(AdSize adSize) {
    setMinHeight((int) (adSize.dpHeight * getResources().getDisplayMetrics().density));
  }

  public void setAdListener(AdListener listener) { mListener = listener; }

  public void loadAd(AdRequest request) {
    StandInLoad.answer(mAdUnitId, new StandInLoad.Answer() {
      public void loaded() { if (mListener != null) mListener.onAdLoaded(); }
      public void failed(int errorCode) { if (mListener != null) mListener.onAdFailedToLoad(errorCode); }
    });
  }
}
