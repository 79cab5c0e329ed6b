/*
 * Drives Google Mobile Ads banner, interstitial and rewarded units described under the slot map's
 * "units" entry. Each unit map also holds mutable state: "ins" is the ad object, and "load" is
 * null before any request, 0 while loading, 1 when loaded and -1 after a failure. "rewarded" holds
 * a pending reward. load creates ads or retries failed ones, show checks readiness and displays,
 * and the SDK listeners update the unit map and reload after an interstitial or rewarded ad
 * closes. One _isShowingAd flag blocks any further show until a close path clears it.
 */
package ex.ad;

import air.pool.App;

import alib.Patch;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import ex.view.MainViewCocos;

import java.util.HashMap;
import java.util.Map;

public class AdGAD implements AD {
  /**
   * Must be set through setSlot before any lookup, or the calls below throw.
   */
  private HashMap _slot;
  public void setSlot(HashMap slot) { _slot = slot; }

  /**
   * Last unit actually shown; it is reported back with rewarded-ad results.
   */
  private String _curAdName = "";
  private boolean _isShowingAd = false;

  private Context _context;
  public void setContext(Context context) { _context = context; }

  /**
   * A String value is an alias naming another unit and is followed until a map or a missing key is
   * found, so {a:"b", b:{...}} resolves "a" to the map of b. A cycle of aliases loops forever.
   */
  public HashMap getUnit(String name) {
    if (name == null) return null;
    HashMap units = (HashMap)_slot.get("units");
    Object unit = units.get(name);
    while (true) {
      if (unit == null) return null;
      if (unit instanceof String) {
        unit = units.get(unit);
        continue;
      } return (HashMap)unit;
    }
  }

  public int getType(String name) {
    HashMap unit = getUnit(name);
    if (unit == null) return 0;
    return (int)unit.get("type");
  }

  /**
   * The rand value must be stored as a Double for this cast; any nonzero value allows the unit.
   */
  public boolean isAllow(String name) {
    HashMap unit = getUnit(name);
    if (unit == null) return false;
    double rand = (double)unit.get("rand");
    if (rand == 0) return false;
    return true;
  }

  /**
   * Aliases are skipped because their target is loaded under its own name, and units that already
   * have an ad object are left alone.
   */
  public void preLoadAll() {
    HashMap units = (HashMap)_slot.get("units");
    for (Map.Entry<String, Object> entry : ((HashMap<String, Object>)units).entrySet()) {
      String name = entry.getKey();
      Object unit = entry.getValue();
      if (unit instanceof String) continue;
      if (((HashMap)unit).get("ins") != null) continue;
      load(name);
    }
  }
  public void load(String name) {
    HashMap unit = getUnit(name);
    if (unit == null) return;
    int type = (int)unit.get("type");
    // Only the first id in "ids" is requested.
    String adId = (String)((Object[])unit.get("ids"))[0];
    switch (type) {
      case TYPE_BANNER:
        // The banner view is created once; later calls only re-request on the same view after a
        // failure (-1).
        if (unit.get(KEY_LOAD) == null) {
          AdView banner = createBannerAd(unit, adId, (int)unit.get("dpW"), (int)unit.get("dpH"));
          banner.setVisibility(View.GONE);
          unit.put("ins", banner);
          Patch.trace("[AD] load-1:%s", name);
        } else {
          if ((int)unit.get(KEY_LOAD) == -1) {
            AdView banner = (AdView)unit.get("ins");
            banner.setVisibility(View.GONE);
            unit.put(KEY_LOAD, 0);
            banner.loadAd(createRequest());
            Patch.trace("[AD] load-2:%s", name);
          }
        } break;
      case TYPE_INTERSTITIAL:
        // A new ad object is created only when the unit was never loaded or failed; while loading
        // (0) or loaded (1) nothing happens.
        if (unit.get(KEY_LOAD) == null || (int)unit.get(KEY_LOAD) == -1) {
          unit.put("ins", createAndLoadInterstitialAd(unit, adId));
          Patch.trace("[AD] load:%s", name);
        } break;
      case TYPE_REWARD:
        if (unit.get(KEY_LOAD) == null || (int)unit.get(KEY_LOAD) == -1) {
          unit.put("ins", createAndLoadRewardAd(unit, adId));
          Patch.trace("[AD] load:%s", name);
        } break;
    }
  }
  /**
   * Returns false while any ad is showing. When the ad is not ready and isJustGet is false, it
   * starts a load and still returns false.
   */
  public boolean show(String name, boolean isJustGet) {
    if (_isShowingAd) return false;
    HashMap unit = getUnit(name);
    if (unit == null) return false;
    if (!isJustGet) Patch.trace("[AD] show:%s", name);
    int type = (int)unit.get("type");
    switch (type) {
      case TYPE_BANNER:
        if (getLoaded(name)) {
          AdView banner = (AdView)unit.get("ins");
          // A banner that is already visible falls through to break and returns false.
          if (banner.getVisibility() != View.VISIBLE) {
            if (!isJustGet) {
              _isShowingAd = true;
              _curAdName = name;
              banner.setVisibility(View.VISIBLE);
              banner.bringToFront();
            } return true;
          } break;
        } else {
          if (!isJustGet) load(name);
        } break;
      case TYPE_INTERSTITIAL:
        if (getLoaded(name)) {
          if (!isJustGet) {
            _isShowingAd = true;
            _curAdName = name;
            ((InterstitialAd)unit.get("ins")).show();
          } return true;
        } else {
          if (!isJustGet) load(name);
          break;
        }
      case TYPE_REWARD:
        if (getLoaded(name)) {
          if (!isJustGet) {
            _isShowingAd = true;
            _curAdName = name;
            ((RewardedVideoAd)unit.get("ins")).show();
          } return true;
        } else {
          if (!isJustGet) load(name);
          break;
        }
    }
    return false;
  }
  /**
   * Only banners close here, by hiding the view and clearing the showing flag; true is returned
   * even when no view exists yet. Interstitial and rewarded ads clear the flag in their own closed
   * callbacks.
   */
  public boolean close(String name) {
    HashMap unit = getUnit(name);
    if (unit == null) return false;
    int type = (int)unit.get("type");
    switch (type) {
      case TYPE_BANNER:
        Object ins = unit.get("ins");
        if (ins != null) {
          AdView banner = (AdView)ins;
          if (banner.getVisibility() != View.GONE) {
            _isShowingAd = false;
            banner.setVisibility(View.GONE);
          }
        } return true;
      default: return false;
    }
  }
  /**
   * For each of the three types, only a load value of exactly 1 counts as loaded.
   */
  public boolean getLoaded(String name) {
    HashMap unit = getUnit(name);
    if (unit == null) return false;
    int type = (int)unit.get("type");
    switch (type) {
      case TYPE_BANNER:
        Object load = unit.get(KEY_LOAD);
        if (load != null) {
          if ((int)load == 1) return true;
          else return false;
        } else {
          return false;
        }
      case TYPE_INTERSTITIAL:
        load = unit.get(KEY_LOAD);
        if (load != null) {
          if ((int)load == 1) return true;
        } return false;
      case TYPE_REWARD:
        load = unit.get(KEY_LOAD);
        if (load != null) {
          if ((int)load == 1) return true;
        } return false;
    } return false;
  }
  /**
   * Only a banner has a view a caller can place in a layout.
   */
  public View getViewBy(String name) {
    HashMap unit = getUnit(name);
    if (unit == null) return null;
    int type = (int)unit.get("type");
    if (type == TYPE_BANNER) {
      Object v = unit.get("ins");
      if (v != null) return (AdView)v;
    } return null;
  }

  private static final String KEY_LOAD = "load";
  private static final String KEY_REWARDED = "rewarded";

  AdRequest createRequest() {
    return new AdRequest.Builder()
      // Add test devices.
      .addTestDevice("84906A8F5B4DEC323C8CA68DF2AED7BC")
      .addTestDevice("3A695DBFFB97010B2579BA0037E406D5")
      .addTestDevice("96016E551AA791789EB567863561727A")
      .addTestDevice("6C2447DD4EE927133C54707B9215AD9A")
      .addTestDevice("6D4C5794CD892745F21D80A0D106AB5D")
      .build();
  }

  /**
   * Marks the unit as loading before the request. The listener then writes 1 or -1 into the same
   * unit map, which load and getLoaded read.
   */
  AdView createBannerAd(HashMap unit, String adId, int dpW, int dpH) {
    unit.put(KEY_LOAD, 0);
    final AdView banner = new AdView(App.ins);
    banner.setTag(true);
    banner.setAdUnitId(adId);
    banner.setAdSize(AdSize.SMART_BANNER);
    banner.loadAd(createRequest());
    banner.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        Patch.trace("[AD] banner load success:%s", adId);
        unit.put(KEY_LOAD, 1);
      }
      @Override
      public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        Patch.trace("[AD] banner load fail:%d", errorCode);
        unit.put(KEY_LOAD, -1);
      }
      @Override
      public void onAdClosed() {
        super.onAdClosed();
      }
      @Override
      public void onAdLeftApplication() {
        super.onAdLeftApplication();
      }
      @Override
      public void onAdOpened() {
        super.onAdOpened();
      }
    });
    return banner;
  }

  InterstitialAd createAndLoadInterstitialAd(HashMap unit, String adId) {
    unit.put(KEY_LOAD, 0);
    final InterstitialAd ad = new InterstitialAd(App.ins);
    ad.setAdUnitId(adId);
    ad.loadAd(createRequest());
    ad.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        Patch.trace("[AD] interstitial load success:%s", adId);
        unit.put(KEY_LOAD, 1);
      }

      @Override
      public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        Patch.trace("[AD] interstitial load fail:%d", i);
        unit.put(KEY_LOAD, -1);
      }

      @Override
      public void onAdOpened() {
        super.onAdOpened();
      }

      @Override
      public void onAdLeftApplication() {
        super.onAdLeftApplication();
      }

      // The same InterstitialAd is requested again, so the unit reads as not loaded until the next
      // onAdLoaded.
      @Override
      public void onAdClosed() {
        super.onAdClosed();
        _isShowingAd = false;
        unit.put(KEY_LOAD, 0);
        ad.loadAd(createRequest());
      }
    });
    return ad;
  }

  /**
   * The rewarded ad is the SDK's shared instance for the app context; any reward left from an
   * earlier view is cleared first.
   */
  RewardedVideoAd createAndLoadRewardAd(HashMap unit, String adId) {
    unit.put(KEY_LOAD, 0);
    unit.put(KEY_REWARDED, null);
    RewardedVideoAd ad = MobileAds.getRewardedVideoAdInstance(App.ins);
    ad.loadAd(adId, createRequest());
    ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
      @Override
      public void onRewardedVideoAdLoaded() {
        Patch.trace("[AD] reward load success:%s", adId);
        unit.put(KEY_LOAD, 1);
        // Only the Cocos activity is told that a rewarded ad is ready.
        if (App.ins.currentActivity instanceof MainViewCocos) {
          ((MainViewCocos)App.ins.currentActivity).notifyLoadedAd(adId);
        }
      }

      @Override
      public void onRewardedVideoAdOpened() {
      }

      @Override
      public void onRewardedVideoStarted() {
      }

      // Passes the stored reward, or null when the viewer closed before earning one, along with
      // the last shown unit name. It then requests a new ad and resets the load and reward state.
      @Override
      public void onRewardedVideoAdClosed() {
        if (App.ins.currentActivity instanceof MainViewCocos) {
          if (unit.get(KEY_REWARDED) == null) {
            ((MainViewCocos)App.ins.currentActivity).notifyRewardAd(null, _curAdName);
          } else {
            ((MainViewCocos)App.ins.currentActivity).notifyRewardAd((RewardItem)unit.get(KEY_REWARDED), _curAdName);
          }
        }
        _isShowingAd = false;
        ad.loadAd(adId, createRequest());
        unit.put(KEY_LOAD, 0);
        unit.put(KEY_REWARDED, null);
      }

      @Override
      public void onRewarded(RewardItem rewardItem) {
        if (App.ins.currentActivity instanceof MainViewCocos) {
          // The reward is kept only while the Cocos activity is current, matching the only place
          // the close callback reports it.
          unit.put(KEY_REWARDED, rewardItem);
        }
      }

      @Override
      public void onRewardedVideoAdLeftApplication() {
      }

      @Override
      public void onRewardedVideoAdFailedToLoad(int i) {
        Patch.trace("[AD] reward load fail:%d", i);
        unit.put(KEY_LOAD, -1);
      }
      @Override
      public void onRewardedVideoCompleted() {
      }
    });
    return ad;
  }
}
