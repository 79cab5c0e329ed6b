package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (analytics service): makes trackers whose hits are logged, not sent.
 */
public class GoogleAnalytics {
  private static GoogleAnalytics sInstance;

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (sInstance == null) sInstance = new GoogleAnalytics();
    return sInstance;
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId);
  }
}
