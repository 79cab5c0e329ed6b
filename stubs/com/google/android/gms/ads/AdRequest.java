package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads (ad service) request. No ad is fetched: the stand-in ads load
 * any non-empty ad unit id and fail an empty one with ERROR_CODE_INVALID_REQUEST.
 */
public class AdRequest {
  public static final int ERROR_CODE_INVALID_REQUEST = 1;

  private AdRequest() {}

  public static final class Builder {
    /**
     * The device id is dropped here; the SDK's builder keeps it to mark requests from that device
     * as test requests.
     */
    public Builder addTestDevice(String deviceId) { return this; }
    public AdRequest build() { return new AdRequest(); }
  }
}
