package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Part of the Google Mobile Ads (ad service) stand-in: answers a load on the main thread, so the
 * caller may set its listener after loadAd, as the real service allows.
 */
public final class StandInLoad {
  public interface Answer { void loaded(); void failed(int errorCode); }

  private StandInLoad() {}

  public static void answer(final String adUnitId, final Answer answer) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        if (adUnitId == null || adUnitId.isEmpty()) answer.failed(AdRequest.ERROR_CODE_INVALID_REQUEST);
        else answer.loaded();
      }
    });
  }
}
