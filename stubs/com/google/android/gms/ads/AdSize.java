package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads (ad service) banner size: the height in dp.
 */
public final class AdSize {
  /**
   * Fixed at 50 dp here; the SDK's smart banner height varies with the screen's height.
   */
  public static final AdSize SMART_BANNER = new AdSize(50);
  final int dpHeight;

  private AdSize(int dpHeight) { this.dpHeight = dpHeight; }
}
