package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads (ad service) full-screen ad page: the banner's bar that says
 * "AD", over the whole screen. It finishes itself half a second after it is created and then tells
 * the ad that showed it that it has closed.
 */
public class AdActivity extends Activity {
  private static Runnable sOnClose;

  /** Starts the page from the ad's context; onClose runs when the page closes. */
  public static void show(Context context, Runnable onClose) {
    sOnClose = onClose;
    context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Runnable onClose = sOnClose;
    sOnClose = null;
    setContentView(new AdView(this));
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      public void run() {
        finish();
        if (onClose != null) onClose.run();
      }
    }, 500);
  }
}
