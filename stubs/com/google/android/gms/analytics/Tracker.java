package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Google Analytics (analytics service) tracker: each hit, with the values set on the
 * tracker, is logged under the tag "Analytics" and not sent.
 */
public class Tracker {
  private final Map<String, String> mValues = new HashMap<String, String>();

  Tracker(String trackingId) {
    mValues.put("&tid", trackingId);
  }

  public void enableAdvertisingIdCollection(boolean enabled) {
    mValues.put("&ate", enabled ? "1" : "0");
  }

  public void setScreenName(String screenName) {
    set("&cd", screenName);
  }

  public void set(String key, String value) {
    mValues.put(key, value);
  }

  public void send(Map<String, String> hit) {
    Map<String, String> sent = new TreeMap<String, String>(mValues);
    sent.putAll(hit);
    Log.d("Analytics", sent.toString());
  }
}
