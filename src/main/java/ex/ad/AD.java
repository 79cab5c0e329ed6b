/*
 * Contract for an ad provider whose units are addressed by name: a slot map and a context are set
 * first, then units are loaded, checked for readiness, shown and closed.
 */
package ex.ad;

import android.content.Context;
import android.view.View;

import java.util.HashMap;

public interface AD {
  // note: basic ad type is banner, interstitial, reward
  public static int TYPE_BANNER = 1;
  public static int TYPE_INTERSTITIAL = 2;
  public static int TYPE_REWARD = 3;

  public void setContext(Context context);
  public void setSlot(HashMap slot);
  public int getType(String name);
  public boolean getLoaded(String name);
  public HashMap getUnit(String name);
  public boolean isAllow(String name);
  public void preLoadAll();
  public void load(String name);
  /**
   * In AdGAD a true second argument only reports whether showing is possible, with no side
   * effects.
   */
  public boolean show(String name, boolean isCheck);
  public boolean close(String name);
  public View getViewBy(String name);
}
