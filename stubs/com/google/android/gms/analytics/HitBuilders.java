package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics (analytics service) hit builders: each builds the hit's
 * parameters as a map.
 */
public class HitBuilders {
  public static class HitBuilder<T extends HitBuilder> {
    final Map<String, String> mHit = new HashMap<String, String>();

    HitBuilder(String hitType) { mHit.put("&t", hitType); }

    T put(String key, String value) {
      mHit.put(key, value);
      return (T) this;
    }

    public Map<String, String> build() { return new HashMap<String, String>(mHit); }
  }

  public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
    public ScreenViewBuilder() { super("screenview"); }
  }

  public static class EventBuilder extends HitBuilder<EventBuilder> {
    public EventBuilder(String category, String action) {
      super("event");
      put("&ec", category).put("&ea", action);
    }
    public EventBuilder setLabel(String label) { return put("&el", label); }
  }

  public static class TimingBuilder extends HitBuilder<TimingBuilder> {
    public TimingBuilder(String category, String variable, long value) {
      super("timing");
      put("&utc", category).put("&utv", variable).put("&utt", String.valueOf(value));
    }
    public TimingBuilder setLabel(String label) { return put("&utl", label); }
  }

  public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
    public ExceptionBuilder() { super("exception"); }
    public ExceptionBuilder setDescription(String description) { return put("&exd", description); }
  }
}
