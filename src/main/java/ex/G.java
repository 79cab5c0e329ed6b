/*
 * Holds the app's shared runtime settings and helpers. The boot map given to Init and the conf map
 * supply hosts, app ids, game P sizes and update file lists, while Envir supplies device facts
 * such as country, language and screen size. URL methods pick a host by the device's ISO 3166
 * country and fill $ placeholders through convertUrlVar, which existGameP also reuses. Init must
 * run before any host lookup, conf must be assigned before app id, URL or game P calls, and both
 * Tracker fields must be set before the stat methods send.
 */
package ex;

import air.pool.App;

import alib.Envir;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meituan.android.walle.WalleChannelReader;
import com.scottyab.rootbeer.RootBeer;

import ex.ad.AD;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class G {
  /**
   * Configuration read by getAppId, getAppUrl, the game P methods and existGameP; none of them
   * check it for null.
   */
  public HashMap<String, Object> conf;
  /**
   * Set by Init; its webHost, webCdnHost and confVer entries feed URL building.
   */
  public HashMap<String, Object> boot;
  public boolean isAllowLaunchAd;
  public String launchAdName;
  public Tracker statGoogle;
  public Tracker statNoDie;
  public File PATH_DATA;
  public File PATH_CACHE;
  public final String BOOT_FILE_NAME = "app_logo.png";
  public final String ASSET_CONF_FILE_NAME = "app_conf.json";
  public final String LANGUAGE_STRINGS_FILE_NAME = "app_language_strings.csv";
  public final String LANGUAGE_SUPPORT_FILE_NAME = "app_language_support.csv";
  public final String FOLDER_DOWNLOAD = "__download__";
  public final String FOLDER_VER_CTRL = "__ver_ctrl__";
  public final String FOLDER_SO = "__so__";
  public final String FOLDER_ISO = "__iso2__";
  /**
   * Volatile so an ad instance assigned on one thread is seen by readers on other threads.
   */
  public volatile AD ad;
  public boolean isFakeMode = false;
  public long startMs = 0;
  public int runTimes = 0;
  /**
   * Returned by getAppNo and substituted for $NO.
   */
  public int no = 11;
  /**
   * Both data paths and boot are set before the dispatch, so anything the dispatch triggers can
   * already read them.
   */
  public void Init(HashMap<String, Object> params) {
    boot = params;
    PATH_DATA = App.ins.getFilesDir();
    PATH_CACHE = App.ins.getCacheDir();
    BridgeDispatcher.dispatch(0, null);
  }
  /**
   * Every $ token here is filled by convertUrlVar; $DT changes each second, so repeated requests
   * get distinct URLs.
   */
  public String remoteConfUrlA = "/no/conf4.php?no=$NO&chan=$CN&appVer=$AV&confVer=$CV&sys=$SYS&package=$PN&iso639=$I6&iso3166=$I3&datetime=$DT";
  public String remoteConfUrlB = "/no/conf4/output/no_$NO-appVer_$AV-confVer_$CV.json?sys=$SYS&chan=$CN&package=$PN&iso639=$I6&iso3166=$I3&datetime=$DT";
  /**
   * Country-chosen host plus the filled template; host H and no 11 give
   * H/no/conf4.php?no=11&chan=...
   */
  public String getRemoteConfUrlA() { return getWebHost() + convertUrlVar(remoteConfUrlA); }
  public String getRemoteConfUrlB() { return getWebCdnHost() + convertUrlVar(remoteConfUrlB); }
  /**
   * Each key of boot's webHost map is a host and each value an array of country codes. An exact
   * match with the device code returns at once, while a "*" entry is kept as a fallback: for
   * {A:["*"], B:["CN"]}, CN gets B and every other country gets A. HashMap order is unspecified,
   * so with several "*" hosts the last one visited wins; with no match the result is "".
   */
  public String getWebHost() {
    String ret = "", iso3166 = Envir.getISO_3166();
    HashMap<String, Object> map = (HashMap<String, Object>)boot.get("webHost");
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      String url = entry.getKey();
      Object[] iso3166s = (Object[])entry.getValue();
      for (Object o_iso3166 : iso3166s) {
        String k_iso3166 = (String)o_iso3166;
        if (k_iso3166.equals("*")) {
          ret = url;
        }
        if (k_iso3166.equals(iso3166)) {
          return url;
        }
      }
    }
    return ret;
  }
  /**
   * Same lookup as getWebHost, over boot's webCdnHost map.
   */
  public String getWebCdnHost() {
    String ret = "", iso3166 = Envir.getISO_3166();
    HashMap<String, Object> map = (HashMap<String, Object>)boot.get("webCdnHost");
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      String url = entry.getKey();
      Object[] iso3166s = (Object[])entry.getValue();
      for (Object o_iso3166 : iso3166s) {
        String k_iso3166 = (String)o_iso3166;
        if (k_iso3166.equals("*")) {
          ret = url;
        }
        if (k_iso3166.equals(iso3166)) {
          return url;
        }
      }
    }
    return ret;
  }
  /**
   * Tokens are case sensitive, so $CN does not touch $cdnHost and $GP does not touch $GEP.
   */
  public String convertUrlVar(String url) {
    if (url.contains("$SYS"))
      url = url.replace("$SYS", Envir.getSysName());
    if (url.contains("$CN"))
      url = url.replace("$CN", getChanName());
    if (url.contains("$PN"))
      url = url.replace("$PN", Envir.getAppPackageName());
    if (url.contains("$ID"))
      url = url.replace("$ID", getAppId());
    if (url.contains("$NO"))
      url = url.replace("$NO", String.valueOf(getAppNo()));
    if (url.contains("$AV"))
      url = url.replace("$AV", Envir.getAppVer());
    if (url.contains("$CV"))
      url = url.replace("$CV", (String)boot.get("confVer"));
    if (url.contains("$I6"))
      url = url.replace("$I6", Envir.getISO_639());
    if (url.contains("$I3"))
      url = url.replace("$I3", Envir.getISO_3166());
    if (url.contains("$DT")) {
      Date date = new Date();
      // Formatted with the US locale so the digits stay ASCII.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
      url = url.replace("$DT", sdf.format(date));
    }
    // $remoteConfHost resolves to the same host as $webHost.
    if (url.contains("$remoteConfHost"))
      url = url.replace("$remoteConfHost", getWebHost());
    if (url.contains("$webHost"))
      url = url.replace("$webHost", getWebHost());
    if (url.contains("$cdnHost"))
      url = url.replace("$cdnHost", getWebCdnHost());
    // $GP uses the cached value from getCurrentGameP, while $GEP recomputes and falls back to
    // defaultP when no sizes are configured.
    if (url.contains("$GP"))
      url = url.replace("$GP", String.valueOf(getCurrentGameP()));
    if (url.contains("$GEP"))
      url = url.replace("$GEP", String.valueOf(getCurrentAndExistGameP()));
    return url;
  }
  /**
   * Empty means the channel has not been resolved yet.
   */
  String _chanName = "";
  /**
   * Reads the channel stored in the package by Walle on first use; when none is found it caches
   * "googleplay", so later calls never read again and the result is never empty.
   */
  public String getChanName() {
    if (_chanName == null || _chanName.isEmpty()) {
      // Get channel by Walle
      _chanName = WalleChannelReader.getChannel(App.ins);
      if (_chanName == null || _chanName.isEmpty())
        _chanName = "googleplay";
    } return _chanName;
  }
  public int getAppNo() { return no; }
  /**
   * A channel with no entry in conf.appIds gives "0".
   */
  public String getAppId() {
    HashMap<String, Object> map = (HashMap<String, Object>)conf.get("appIds");
    Object appId = map.get(getChanName());
    return appId == null ? "0" : (String)appId;
  }
  public String getAppUrl() {
    return (String)conf.get("appUrl");
  }
  Object[] getGamePs() {
    return (Object[])conf.get("GamePs");
  }
  /**
   * Zero means not yet computed, so a configured size of 0 would be recomputed on every call.
   */
  private int _currentGameP = 0;
  /**
   * Picks the configured size whose ratio to the screen's shorter side is closest to 1. With sizes
   * [720,1080] on a 1080x1920 screen, SQ=1080 and the distances are 1/3 and 0, so 1080 is chosen
   * and cached.
   */
  public int getCurrentGameP() {
    if (_currentGameP != 0) return _currentGameP;
    Object[] Ps = getGamePs();
    int[] SP = Envir.getScreenSize();
    int SQ = SP[0] > SP[1] ? SP[1] : SP[0];
    ArrayList<Double> ds = new ArrayList<Double>();
    HashMap<Double, Integer> map = new HashMap<Double, Integer>();
    for (int i = 0, length = Ps.length; i < length; ++i) {
      Object o_P = Ps[i];
      double d_P = (double)((Integer)o_P);
      // On a tie, such as 540 and 1620 against 1080 (both 0.5), the later index wins because
      // map.put overwrites the earlier one.
      double d = Math.abs(d_P / SQ - 1);
      ds.add(d);
      map.put(d, i);
    }
    Collections.sort(ds);
    // An empty GamePs array makes this get throw.
    double d = ds.get(0);
    Object o_P = Ps[map.get(d)];
    _currentGameP = (Integer)o_P;
    return _currentGameP;
  }
  /**
   * Same closest-size choice as getCurrentGameP, but it is recomputed on every call without the
   * cache, and it returns conf.defaultP when GamePs is empty.
   */
  public int getCurrentAndExistGameP() {
    Object[] Ps = getGamePs();
    int[] SP = Envir.getScreenSize();
    int SQ = SP[0] > SP[1] ? SP[1] : SP[0];
    ArrayList<Double> ds = new ArrayList<Double>();
    HashMap<Double, Integer> map = new HashMap<Double, Integer>();
    for (int i = 0, length = Ps.length; i < length; ++i) {
      Object o_P = Ps[i];
      double d_P = (double)((Integer)o_P);
      double d = Math.abs(d_P / SQ - 1);
      ds.add(d);
      map.put(d, i);
    }
    if (ds.size() == 0) {    // no game P configured
      return (int)conf.get("defaultP");
    }
    Collections.sort(ds);
    double d = ds.get(0);
    Object o_P = Ps[map.get(d)];
    return (Integer)o_P;
  }
  /**
   * True only when P is the current game P and some type 1 entry in conf.isoUpdate.files has a
   * filled name containing _s-<system name> and _p-<current P>, and that entry's .unzipped marker
   * exists. The _p- check is a substring test, so cP 108 also matches a name with _p-1080.
   */
  public boolean existGameP(int P) {
    Object[] ls = (Object[])((HashMap<String, Object>)conf.get("isoUpdate")).get("files");
    int cP = getCurrentGameP();
    for (int i = 0; i < ls.length; ++i) {
      HashMap<String, Object> config = (HashMap<String, Object>)ls[i];
      if ((Integer)config.get("type") != 1)
        continue;
      String fileName = convertUrlVar((String)config.get("fileName"));
      if (!fileName.contains("_s-"))
        continue;
      if (!fileName.contains("_s-" + Envir.getSysName()))
        continue;
      if (!fileName.contains("_p-"))
        continue;
      if (!fileName.contains("_p-" + cP))
        continue;
      // This test does not depend on the entry, so any P other than the current one scans the
      // whole list and returns false.
      if (cP != P)
        continue;
      String unzip_path = String.format("%s/%s/%s/%s.unzipped", PATH_DATA, FOLDER_VER_CTRL, Envir.getAppVer(), fileName);
      if (!new File(unzip_path).exists())
        continue;
      return true;
    }
    return false;
  }

  /**
   * The tracker keeps the screen name for later hits as well as for this screen view.
   */
  public void statSetScreen(String key) {
    statGoogle.setScreenName(key);
    statGoogle.send(new HitBuilders.ScreenViewBuilder().build());
  }
  public void statEvent(String key, String action, String value) {
    statGoogle.send(new HitBuilders.EventBuilder(key, action).setLabel(value).build());   // Build and send an Event.
  }
  public void statTime(String category, String subCategory, String label, long timeMS) {
    statGoogle.send(new HitBuilders.TimingBuilder(category, subCategory, timeMS).setLabel(label).build());
  }
  public void statException(String description) {
    statGoogle.send(new HitBuilders.ExceptionBuilder().setDescription(description).build());
  }
  /**
   * Same timing hit as statTime, but sent through the second tracker.
   */
  public void noDie(String category, String subCategory, String label, long timeMS) {
    statNoDie.send(new HitBuilders.TimingBuilder(category, subCategory, timeMS).setLabel(label).build());
  }

  /**
   * Unknown names give "".
   */
  public String getEnvir(String s) {
    switch (s) {
      case "sysName": return Envir.getSysName();
      case "chanName": return getChanName();
      case "packageName": return Envir.getAppPackageName();
      case "ver": return Envir.getAppVer();
      case "networkType": return String.valueOf(Envir.getNetworkType());
      default: return "";
    }
  }
  /**
   * Builds a JSON object by hand, so the string values go in without escaping. detectFlags is 1
   * when the Play Store package is installed. isRoot comes from RootBeer without its BusyBox
   * check. Locale.US keeps the decimal point a dot, and %f prints appVer with six decimals, so 1.5
   * becomes 1.500000.
   */
  public String getArgv() {
    RootBeer rootBeer = new RootBeer(App.ins);
    boolean isRoot = rootBeer.isRootedWithoutBusyBoxCheck();

    int playStoreFlag = 0;
    if (this.isPackageInstalled("com.android.vending")) {
      playStoreFlag = 1;
    }

    String argv = String.format(Locale.US,
      "{\"p\":%d,\"locale\":\"%s\",\"sys\":\"%s\",\"chan\":\"%s\",\"runTimes\":%d,\"isFakeMode\":%b,\"isRoot\":%b,\"detectFlags\":%d,\"packageName\":\"%s\",\"bao1\":\"%s\",\"appNo\":%d,\"appVer\":%f}",
      getCurrentAndExistGameP(),
      Envir.getISO_639_3166(),
      Envir.getSysName(),
      getChanName(),
      runTimes,
      isFakeMode,
      isRoot,
      playStoreFlag,
      "=Umbpxmbv5yckJXYpxGbpJmLs92bw5SZtF2Zu4WatFmLylWY",
      "",
      getAppNo(),
      Envir.getAppVerFloat());
    return argv;
  }

  /**
   * A missing package throws NameNotFoundException, which is reported as false.
   */
  public boolean isPackageInstalled(String packageName) {
    PackageManager pm = App.ins.getPackageManager();
    PackageInfo info = null;
    try {
      info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return info != null;
  }
}
