/*
 * Runs the boot screen's start-up chain and then opens MainViewCocos. onCreate loads the built-in
 * language tables and boot data and bumps a launch counter in preferences. It then starts step 1,
 * where two remote config fetches, delayed 1 ms and 400 ms, race a local fallback delayed
 * _maxConfPreLoadMs; whichever first sets _g.conf under _locker moves on. The chain continues with
 * the app update prompt, then stats, timers, ads and fake mode plus an optional native library
 * download, then unpacking of bundled iso_ assets and optional resource downloads, and ends with a
 * wait for the launch ad. Worker threads report to the views through UIHandler message codes 1 to
 * 4, and the completed flags keep step 2, the iso load, initFinish and enterMainView from running
 * twice.
 */
package ex.view;

import air.pool.App;
import air.pool.R;

import alib.CsvTable;
import alib.DataIo;
import alib.DataIoListener;
import alib.Envir;
import alib.Language;
import alib.Patch;
import alib.Timer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ex.ad.AdGAD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Activity shown at launch; its fields are shared between the UI thread, the three config loader
 * threads, the iso load thread and the download threads.
 */
@SuppressWarnings("Convert2Lambda")
@SuppressLint("SetTextI18n")
public class BootView extends MyActivity
{
    /**
     * _textStep shows the five progress dots, _textPrompt shows the elapsed-seconds counter or
     * download progress, and _textError shows failures; message codes 1 to 4 in UIHandler choose
     * among them.
     */
    public TextView _textStep, _textPrompt, _textError, _textLogo;
    /**
     * Serialises the single assignment of _g.conf so that only one of the three config loaders
     * wins; both remote loaders and the local loader take it.
     */
    ReentrantLock _locker = new ReentrantLock();
    //---
    int _connectTimes = 0; // 配置加载重试次数
    //---
    int _maxConfPreLoadMs = 1200; //初始化配置，预加载时间 ms
    /**
     * Read from the conf key ad.maxPreLoadMs in initAd; onCheckLaunchAd polls every 100 ms, so
     * 3000 allows 30 extra polls. While it is still 0, the ad check gives up on its first poll,
     * since maxTimes is then 0.
     */
    int _maxAdPreLoadMs = 0; // ad准备好时间，ms
    /**
     * Set from the first isoUpdates entry that passes the filters; it bounds how long
     * onCheckIsoUpdate waits before going on with whatever has finished.
     */
    int _maxIsoPreLoadMs = 0; // iso包下载超时时间
    //---
    private boolean _firstStat1 = false;
    /**
     * Set on the first entry to initStep2_appUpdate, so a second config loader that also gets this
     * far cannot run the update step again.
     */
    boolean _initStep1Completed = false;
    /**
     * Despite its name, this guards entry to initStep4_isoLoad, which is reached either straight
     * from the native library check or through initStep3b_soLoad.
     */
    boolean _initStep3Completed = false;
    /**
     * Set on the UI thread just before downloads are queued; onCheckIsoUpdate measures elapsed
     * time from it against _maxIsoPreLoadMs.
     */
    long _downloadStartLoadMs; // isoUpdate下载开始时间
    /**
     * One slot per queued resource file: 0 to 0.9999 while downloading, 1 once the file is stored,
     * -1 on failure. Each index matches _downloadFiles and is passed to the download as its
     * userKey.
     */
    ArrayList<Double> _downloadPercents = new ArrayList<>(); // 下载进度
    /**
     * Parallel to _downloadPercents; a slot holds null until its download finishes, or holds the
     * existing file at once when that file's md5 already matched.
     */
    ArrayList<File> _downloadFiles = new ArrayList<>(); // 下载后文件
    /**
     * Polled every 100 ms on the UI thread to drive resource downloads to an end. Each pass shows
     * per-file progress, unpacks everything once every slot is done or failed, and calls
     * initFinish either then or when _maxIsoPreLoadMs runs out.
     */
    Runnable onCheckIsoUpdate = new Runnable()
    {
        // Synchronized on this Runnable, the same monitor the download completion handler takes,
        // so a pass never sees a slot at 1 whose file is still null.
        @Override
        public synchronized void run()
        {
            ArrayList<String> texts = new ArrayList<>();
            //---
            double ms = System.currentTimeMillis() - _downloadStartLoadMs;
            // Fraction of the time budget used so far, shown as a floor for each file still in
            // progress. For example, 1500 ms into a 3000 ms budget gives 0.5, so a file actually
            // at 20% is displayed as 50.00%.
            double maxRate = ms / _maxIsoPreLoadMs;
            if(maxRate > 1.0) maxRate = 1.0;
            //---
            int fails = 0;
            int completedCount = 0;
            // Progress lines are drawn only from the second launch on; runTimes counts earlier
            // launches and is 0 on the first.
            if(_g.runTimes >= 1)
            {
                for(int i = 0; i < _downloadPercents.size(); i++)
                {
                    double per = _downloadPercents.get(i);
                    // A slot only reaches 1.0 after onComplete has stored the file, because
                    // onProgress caps progress at 0.9999.
                    if(per >= 1.0)
                    {
                        completedCount++;
                    }
                    else if(per < 0)
                    {
                        // A failed download counts as finished so that the wait can end, but it
                        // also raises fails, which skips unpacking of every file below.
                        completedCount++;
                        fails++;
                        texts.add("update fail!");
                    }
                    else
                    {
                        if(per < maxRate) per = maxRate;
                        texts.add(String.format(Locale.US, "update:%.2f%%", per * 100));
                    }
                }
                // Code 4 writes the joined lines into _textPrompt, one line per queued file.
                _uiHandler.sendText(4, TextUtils.join("\n", texts));
            }
            //---
            if(completedCount == _downloadPercents.size())
            {
                // Unpacks only when every file succeeded; with any failure no archive is unpacked
                // this launch, and the engine keeps reading the iso content unpacked earlier.
                if(fails == 0) // 解压
                {
                    for(File it : _downloadFiles)
                    {
                        if(unzip(it, _isoDir))
                        {
                            // The .unzipped marker stores the md5 of the archive just unpacked; on
                            // the next launch initStep4_isoUpdate skips a file whose marker
                            // matches the expected md5.
                            String md5 = DataIo.getHexMd5ByFile(it);
                            DataIo.utf8ToFile(md5, new File(it.getAbsolutePath() + ".unzipped"));
                        }
                    }
                }
                // Returning without postDelayed ends the polling for good.
                initFinish();
                return;
            }
            //---
            if(ms >= _maxIsoPreLoadMs)
            {
                // Time budget spent, so boot goes on without waiting. Downloads still running are
                // not unpacked this launch; a file that finishes with the right md5 is picked up
                // as already downloaded on the next launch.
                initFinish();
            }
            else
            {
                // Re-posts itself so polling continues on the UI thread every 100 ms.
                _uiHandler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Guards initFinish, so that the all-done path and the timeout path in onCheckIsoUpdate cannot
     * both run it.
     */
    boolean _initStep4Completed = false;
    //---
    int _getAdStatusTimes = 0; // 查询ad状态次数
    /**
     * Polls the launch ad every 100 ms and enters the main view as soon as it reports loaded, or
     * after _maxAdPreLoadMs / 100 polls.
     */
    private final Runnable onCheckLaunchAd = new Runnable()
    {
        @Override
        public void run()
        {
            if(_g.ad == null) return;
            //---
            boolean isLoaded = _g.ad.getLoaded(_g.launchAdName);
            if(isLoaded)
            {
                enterMainView();
                return;
            }
            //---
            int maxTimes = _maxAdPreLoadMs / 100;
            // For example, _maxAdPreLoadMs 2500 gives maxTimes 25, about 2.5 s of polling after
            // the first 100 ms delay; the integer division drops any remainder under 100 ms.
            if(_getAdStatusTimes >= maxTimes)
            {
                enterMainView();
            }
            else
            {
                _getAdStatusTimes++;
                _uiHandler.postDelayed(this, 100);
            }
        }
    };
    //---
    boolean _initCompleted = false;
    /**
     * _initMsTimes counts 100 ms ticks for the ~Ns prompt in startInitAni; _initMsOpen switches
     * that prompt on or off so that download progress can use _textPrompt instead.
     */
    private int _initMsTimes;
    private boolean _initMsOpen;
    //---
    private UIHandler _uiHandler;    //使用handle消息处理UI更新
    /**
     * Destination for bundled and downloaded iso archives; assigned on the iso load thread and
     * then handed to Cocos2dxHelper as the asset root.
     */
    File _isoDir;
    //---
    private boolean _firstStat2 = false;
    //---
    File _appUpdateFile;
    /**
     * The appUpdate slot picked in initStep2_appUpdate; initStep2_onSelectAppUpdate reads its type
     * and openUrl after the dialog is answered.
     */
    HashMap _appUpdateSlot;
    
    //-----------------------------------------------------------------------------------------------------------
    //-
    //-----------------------------------------------------------------------------------------------------------
    public BootView()
    {
        super();
        // The prompt starts switched on, so the elapsed-seconds counter shows from the first tick
        // of startInitAni.
        _initMsTimes = 0;
        _initMsOpen = true;
    }
    
    
    //==========================================================================================================
    //< Activity
    //==========================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: language tables, boot data, _g.startMs and runTimes must all be set
        // before initStep1_loadConf starts threads that read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_boot);
        //---
        Patch.trace("BootView-onCreate:%f", Envir.getScreenDensity());
        // Without the App singleton, _g cannot be reached, so the activity closes and the process
        // exits instead of booting.
        if(App.ins == null)
        {
            finish();
            System.exit(0);
            return;
        }
        App.ins.addActivity(this);
        _g = App.ins.g;
        _uiHandler = new UIHandler(this);
        
        //-----------------------------------------------------------------------------------------------------------
        //- 一，语言包，logo信息
        //-----------------------------------------------------------------------------------------------------------
        //- 内置语言包
        CsvTable supportTable = CsvTable.New(DataIo.assetToUtf8(_g.LANGUAGE_SUPPORT_FILE_NAME));
        CsvTable stringsTable = CsvTable.New(DataIo.assetToUtf8(_g.LANGUAGE_STRINGS_FILE_NAME));
        // The built-in tables are loaded first so that Language.id works for prompts and errors
        // before any remote config exists.
        Language.Init(supportTable, stringsTable, null);
        //- 内置 APP logo 信息
        try
        {
            HashMap boot = (HashMap) DataIo.jsonStrToObj(DataIo.assetToUtf8(_g.BOOT_FILE_NAME));
            _g.Init(boot);
            // Cleared so that initStep1_loadConf, which returns at once on a non-null conf, always
            // starts its three loaders.
            _g.conf = null;
        }
        catch(Throwable e)
        {
            // A bad boot file is only logged; boot continues with whatever _g already held.
            Patch.trace("onCreate:%s", e.toString());
        }
        
        //-----------------------------------------------------------------------------------------------------------
        //- 二，数据处理
        //-----------------------------------------------------------------------------------------------------------
        //--- UI
        _textLogo = findViewById(R.id._textLogo);
        _textStep = findViewById(R.id._textStep);
        _textPrompt = findViewById(R.id._textPrompt);
        _textError = findViewById(R.id._textError);
        // Five hollow dots; message code 3 fills them one step at a time as the chain advances.
        _textStep.setText("○○○○○");
        _textPrompt.setText("");
        _textError.setText("");
        //---
        _textLogo.setText(Envir.getAppName());
        //---
        _g.statNoDie = GoogleAnalytics.getInstance(App.ins).newTracker("UA-00000000-0");
        _g.statNoDie.enableAdvertisingIdCollection(true);
        //---
        _g.startMs = System.currentTimeMillis(); // 启动时间

        //---
        SharedPreferences share = getSharedPreferences("boot", MODE_PRIVATE);
        // runTimes is the number of earlier launches, 0 on the first run. The incremented value is
        // stored right away, so a launch counts even if boot never finishes.
        int runTimes = share.getInt("runTimes", 0);
        // Defaults to true when it was never stored; nothing in this class writes the key.
        _g.isAllowLaunchAd = share.getBoolean("isAllowLaunchAd", true);
        _g.runTimes = runTimes;
        SharedPreferences.Editor editor = share.edit();
        editor.putInt("runTimes", runTimes + 1);
        editor.apply();
        
        //-----------------------------------------------------------------------------------------------------------
        //- 三，界面数据
        //-----------------------------------------------------------------------------------------------------------
        removeVerCtrlFiles();
        // Step 1 works on background threads; startInitAni then starts the UI tick that shows
        // elapsed time until enterMainView sets _initCompleted.
        initStep1_loadConf();
        startInitAni();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        Patch.trace("BootView-onStart");
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Each of the two exit stats is sent at most once per activity instance, with the ms
        // elapsed since _g.startMs as its value.
        if(_firstStat1 == false)
        {
            _firstStat1 = true;
            _g.noDie("app_exit", "bootView", "onStop", System.currentTimeMillis() - _g.startMs);
        }
        //---
        Patch.trace("BootView-onStop");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        Patch.trace("BootView-onResume");
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        Patch.trace("BootView-onPause");
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back during boot falls through to the default handling; once _initCompleted is set,
        // either by enterMainView or after an update action starts, it exits the whole app
        // instead.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(_firstStat2 == false)
            {
                _firstStat2 = true;
                _g.noDie("app_exit", "bootView", "onKeyUp", System.currentTimeMillis() - _g.startMs);
            }
            //---
            if(_initCompleted == true)
            {
                Patch.trace("BootView-exit");
                App.ins.exit();
                return false;
            }
        }
        //---
        return super.onKeyUp(keyCode, event);
    }

    
    //==========================================================================================================
    //< 一，初始化
    //==========================================================================================================
    /*删除无用的版本文件*/
    void removeVerCtrlFiles()
    {
        //--- _verCtrlDir一级目录只保存当前版本文件
        File dir = new File(String.format("%s/%s", _g.PATH_DATA, _g.FOLDER_VER_CTRL));
        // Each entry under the version folder is named after an app version. Every entry except
        // the current version's is deleted, together with the cached config and .unzipped markers
        // inside it, so an upgraded app unpacks its assets again.
        Object[] dirs = Envir.getDirFileList(dir, false, null);
        for(Object it : dirs)
        {
            File f = (File) it;
            if(!f.getName().equals(Envir.getAppVer()))
            {
                Envir.deleteTree(f);
            }
        }
    }
    
    /**
     * 加载远程和本地配置
     */
    void initStep1_loadConf()
    {
        // Returns at once when a config is already set; this matters because the local loader's
        // retry calls back in here, and a remote loader may have won in the meantime.
        if(this._g.conf != null) return;
        //---
        new Thread(new initStep1_loadRemoteConfBy(this._g.getRemoteConfUrlA(), 1)).start();
        new Thread(new initStep1_loadRemoteConfBy(this._g.getRemoteConfUrlB(), 400)).start();
        new Thread(new initStep1_loadLocalConf(_maxConfPreLoadMs)).start();
    }
    
    /**
     * Fetches one remote config, which is base64 text wrapping JSON, and accepts it only when its
     * versionName equals the boot file's confVer.
     */
    class initStep1_loadRemoteConfBy implements Runnable
    {
        private String url;
        private double delayMs;
        
        initStep1_loadRemoteConfBy(String url, double delayMs)
        {
            this.url = url;
            this.delayMs = delayMs;
        }
        
        @Override
        public void run()
        {
            // Records whether this thread took _locker, because early returns happen both before
            // and after the lock is taken.
            boolean hasLock = false;
            try
            {
                Thread.sleep((long) this.delayMs);
                Patch.trace("[CONF REMOTE] %s", this.url);
                // Unlocked early check that skips the download when another loader has already
                // won; it is repeated under the lock below.
                if(_g.conf != null) return;
                //--- 下载
                String confJsonNo64 = DataIo.binToUtf8(DataIo.urlToBin(url, false, 900, 900, 1800));
                // The raw base64 text, not the decoded JSON, is what gets cached to disk below,
                // matching the form the local loader decodes.
                String confJsonStr = DataIo.decodeBase64(confJsonNo64);
                Object dic = DataIo.jsonStrToObj(confJsonStr);
                if(dic == null) return;
                HashMap<String, Object> confDic = (HashMap<String, Object>) dic;
                //--- 检查配置版本
                if(!confDic.containsKey("versionName")) return;
                // A config for another version is dropped without a stat; the other remote loader
                // or the local fallback must then supply one.
                if(!confDic.get("versionName").equals(_g.boot.get("confVer"))) return;
                //---
                long ms = System.currentTimeMillis() - _g.startMs;
                // Loads that arrive before the local fallback's delay are not reported; slower
                // ones are logged with the network type and a URL whose parameter values tinyUrl
                // has blanked.
                if(ms > _maxConfPreLoadMs)
                {
                    String type = String.valueOf(Envir.getNetworkType()) + " | " + tinyUrl(url);
                    _g.noDie("app_initRemoteConfBy", "loaded", type, ms);
                }
                //--- 加锁
                _locker.lock();
                hasLock = true;
                // Second check under the lock: both remote fetches can get this far, and only the
                // first may assign and continue.
                if(_g.conf != null) return;
                _g.conf = confDic;
                //--- 保存本地配置（base64）
                String confFullPath = String.format("%s/%s/%s/%s", _g.PATH_DATA, _g.FOLDER_VER_CTRL, Envir.getAppVer(), _g.ASSET_CONF_FILE_NAME);
                File f = new File(confFullPath);
                // Cached under the current app version folder so that the next launch's local
                // loader can use it, and so that removeVerCtrlFiles drops it after an app upgrade.
                DataIo.utf8ToFile(confJsonNo64, f);
                Patch.trace("[CONF REMOTE-OK] %s", this.url);
                //---
                initStep2_appUpdate(true);
            }
            catch(Throwable e)
            {
                // Failures are always traced, but they are sent as stats only when getNetworkType
                // is not 0.
                Patch.trace("[CONF REMOTE-FAIL] %s, %d, %s", e.toString(), System.currentTimeMillis() - _g.startMs,this.url);
                if(Envir.getNetworkType() != 0)
                {
                    String type = "throwable_" + Envir.getNetworkType();
                    String value = e.toString() + " | " + tinyUrl(url);
                    _g.noDie("app_initRemoteConfBy", type, value, System.currentTimeMillis() - _g.startMs);
                }
            }
            finally
            {
                if(hasLock && _locker.isLocked()) _locker.unlock();
            }
        }
    }
    
    /**
     * Fallback loader. After its delay it uses the config cached by a remote loader for this app
     * version if there is one. Otherwise it asks the user to connect once and restarts step 1, and
     * on the second miss it falls back to the config bundled in assets.
     */
    class initStep1_loadLocalConf implements Runnable
    {
        private double delayMs;
        
        initStep1_loadLocalConf(double delayMs)
        {
            this.delayMs = delayMs;
        }
        
        @Override
        public void run()
        {
            try
            {
                Thread.sleep((long) this.delayMs);
                //--- 加锁
                _locker.lock();
                // The lock is held for the whole decision, so a remote loader finishing now waits
                // and then finds conf already set.
                if(_g.conf != null) return;
                String confFullPath = String.format("%s/%s/%s/%s", _g.PATH_DATA, _g.FOLDER_VER_CTRL, Envir.getAppVer(), _g.ASSET_CONF_FILE_NAME);
                File f = new File(confFullPath);
                //--- 选择内置或本地配置（base64）
                String confString;
                if(!f.exists())
                {
                    int type = Envir.getNetworkType();
                    _connectTimes++;
                    // _connectTimes becomes 1 on the first miss, which triggers the retry; at 2
                    // the bundled config is used. For an offline first launch, that means a retry
                    // after about 1.2 s and the bundled config about 1.2 s later.
                    if(_connectTimes <= 1)
                    {
                        //--- 提示用户连接，并重新加载配置
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Patch.trace("[reloadInitConf]");
                                if(_connectTimes <= 3)
                                    _g.noDie("app_reloadInitConf", "times_" + _connectTimes, String.valueOf(type), 0);
                                // Shows the connect prompt followed by the attempt count in
                                // brackets.
                                _textError.setText(String.format(Locale.getDefault(), "%s(%d)", Language.id(13), _connectTimes));
                                //---
                                initStep1_loadConf();
                            }
                        });
                        return;
                    }
                    //--- 使用内置配置
                    confString = DataIo.assetToUtf8(_g.ASSET_CONF_FILE_NAME);
                    Patch.trace("[CONF LOCAL-ASSET-1]");
                }
                else
                {
                    //--- 比较内置与本地配置版本号，内置较新时使用内置
                    String assetConfString = DataIo.assetToUtf8(_g.ASSET_CONF_FILE_NAME);
                    assetConfString = assetConfString.replaceAll("\\r|\\n", "");
                    String decodeConfString = DataIo.decodeBase64(assetConfString.replaceAll("\\r|\\n", ""));
                    HashMap<String, Object> confCursor = (HashMap<String, Object>) DataIo.jsonStrToObj(decodeConfString);
                    int confBCVer = Integer.parseInt((String) confCursor.get("versionName"));
                    //--- 本地最新配置
                    confString = DataIo.fileToUtf8(f);
                    confString = confString.replaceAll("\\r|\\n", "");
                    decodeConfString = DataIo.decodeBase64(confString.replaceAll("\\r|\\n", ""));
                    confCursor = (HashMap<String, Object>) DataIo.jsonStrToObj(decodeConfString);
                    // Both versionName values must parse as integers, or the exception goes to the
                    // catch below and this loader sets no config. The higher version wins, and the
                    // cached one wins a tie; for example, bundled 12 against cached 11 picks the
                    // bundled text.
                    int confLastVer = Integer.parseInt((String) confCursor.get("versionName"));
                    //---
                    if(confBCVer > confLastVer) confString = assetConfString;
                    Patch.trace("[CONF LOCAL-LAST-2]");
                }
                //--- 赋值
                _g.conf = (HashMap<String, Object>) DataIo.jsonStrToObj(DataIo.decodeBase64(confString.replaceAll("\\r|\\n", "")));
                initStep2_appUpdate(false);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                // A failure leaves _g.conf unset by this loader, so boot then depends on a remote
                // loader still in flight.
                _g.noDie("app_initLocalConf", "throwable", e.toString(), 0);
            }
            finally
            {
                _locker.unlock();
            }
        }
    }
    
    /**
     * App自动更新
     */
    void initStep2_appUpdate(final boolean isRemote)
    {
        // Both a remote loader and the local loader can call this; only the first call passes.
        if(_initStep1Completed == true) return;
        _initStep1Completed = true;
        //---
        _uiHandler.sendText(3, "●○○○○");
        //---
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //- 根据渠道和国家筛选
                HashMap appUpdate = (HashMap) _g.conf.get("appUpdate");
                HashMap selectors = (HashMap) appUpdate.get("selectors");
                //---
                String chanName = _g.getChanName();
                Object key = selectors.get(String.format("%s-%s", chanName, Envir.getISO_3166()));
                if(key == null) key = selectors.get(String.format("%s", chanName));
                // Lookup order is the channel-country key, then the channel alone, then slot 0.
                // With selectors {"gp-US":2,"gp":1}, a US install gets slot 2, any other country
                // gets slot 1, and an unlisted channel gets slot 0; the values must be ints for
                // the cast below.
                if(key == null) key = 0; // 保底：默认slot
                //---
                Object[] slots = (Object[]) appUpdate.get("slots");
                _appUpdateSlot = (HashMap) slots[(int) key];
                //--- 更新
                String downloadUrl = (String) _appUpdateSlot.get("downloadUrl");
                String md5Code = ((String) _appUpdateSlot.get("md5")).toLowerCase();
                // appVer arrives as a JSON double, so it is printed like 1.5 in the URL.
                downloadUrl = downloadUrl.replace("{appVer}", "" + (double) _appUpdateSlot.get("appVer"));
                downloadUrl = _g.convertUrlVar(downloadUrl);
                float appVer = (float) (double) _appUpdateSlot.get("appVer");
                float currentAppVer = Envir.getAppVerFloat();
                // Versions are compared as floats: installed 1.4 against slot 1.5 offers the
                // update, while equal versions skip it.
                if(currentAppVer < appVer)
                {
                    String msg = null;
                    // Bit 1 opens the app market, bit 2 a web page and bit 4 a downloaded APK;
                    // several bits may be set, and initStep2_onSelectAppUpdate tries them in that
                    // order.
                    int updateType = (int) _appUpdateSlot.get("type");
                    //--- 应用内下载
                    if((updateType & 4) != 0)
                    {
                        _appUpdateFile = new File(_g.PATH_CACHE, "app_update.apk");
                        //---
                        if(_appUpdateFile.exists() && Envir.getAppVerFloat(_appUpdateFile.getAbsolutePath()) > currentAppVer)
                        {
                            msg = String.format(Locale.getDefault(), "%s(%.2f)\r\n%s", Language.id(16), appVer, Language.id(5));
                        }
                        else
                        {
                            _appUpdateFile.delete();
                            DownloadFile(null, downloadUrl, _appUpdateFile, md5Code, new DownloadListener()
                            {
                                @Override
                                public void onProgress(Object userKey, int dataLen, int loadLen, double percent)
                                {
                                }
                                
                                @Override
                                public void onComplete(Object userKey, File outFile, String md5, String error)
                                {
                                    Patch.trace("initStep2_app_download_completed:%s", error);
                                    // Made readable by all users so that another app can read it
                                    // from this app's cache folder.
                                    if(outFile != null) outFile.setReadable(true, false);
                                }
                            });
                        }
                    }
                    else
                    {
                        // Without bit 4 the user is always asked, and the message shows both the
                        // installed and the offered version.
                        msg = String.format(Locale.getDefault(), "%s %.2f %s %.2f\r\n%s", Language.id(6), currentAppVer, Language.id(7), appVer, Language.id(5));
                    }
                    //---
                    if(msg != null)
                    {
                        // Not cancelable, so the user must choose a button, and both buttons lead
                        // to initStep2_onSelectAppUpdate.
                        new AlertDialog.Builder(App.ins.currentActivity)
                                .setMessage(msg)
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        initStep2_onSelectAppUpdate(false);
                                    }
                                })
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        initStep2_onSelectAppUpdate(true);
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                        // Step 3 now waits until the dialog is answered.
                        return;
                    }
                }
                //---
                initStep3();
            }
        });
    }
    
    /**
     * Handles the update dialog. Cancel goes on with step 3. OK tries each set bit in order, and
     * every action that starts an activity sets updateType to 0, which stops boot here instead of
     * entering the main view. For example, type 3 with no market app shows the toast and then
     * opens the web page.
     */
    void initStep2_onSelectAppUpdate(boolean value)
    {
        if(value == false)
        {
            initStep3();
            return;
        }
        //---
        int updateType = (int) _appUpdateSlot.get("type");
        //--- 跳转应用市场
        if((updateType & 1) != 0)
        {
            try
            {
                String url = "market://details?id=" + Envir.getAppPackageName();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                App.ins.startActivity(intent);
                // Clearing updateType skips the remaining actions and stops boot below.
                updateType = 0;
            }
            catch(Throwable e)
            {
                Toast.makeText(this, "App market is null!", Toast.LENGTH_LONG).show();
            }
        }
        //--- 浏览器打开
        if((updateType & 2) != 0)
        {
            String openUrl = (String) _appUpdateSlot.get("openUrl");
            openUrl = _g.convertUrlVar(openUrl);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.parse(openUrl);
            intent.setData(uri);
            App.ins.startActivity(intent);
            updateType = 0;
        }
        //--- 安装已下载的apk
        if((updateType & 4) != 0)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //---
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//API 24:7.0
                    Uri contentUri = FileProvider.getUriForFile(App.ins, "air.example.game.pool.billiards.online.fileProvider", _appUpdateFile);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                }
                else {
                    intent.setDataAndType(Uri.fromFile(_appUpdateFile), "application/vnd.android.package-archive");
                }
                App.ins.startActivity(intent);
                updateType = 0;
            }
            catch(Throwable ignored)
            {
            }
        }
        //---
        if(updateType == 0)
        {
            // Boot stops here: the seconds counter freezes, and _initCompleted makes Back exit the
            // app.
            _initMsOpen = false;
            _initCompleted = true;
            _textPrompt.setText(Language.id(9));
        }
        else
        {
            initStep3();
        }
    }
    
    /**
     * 初始化所有其它配置数据
     */
    void initStep3()
    {
        // Step 3 runs on the UI thread. It configures stats, timers, ads and fake mode, then moves
        // on to the native library check.
        _uiHandler.sendText(3, "●●○○○");
        //---
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                initStep3a();
                //---
                initStep3b_soUpdate();
            }
        });
    }
    
    void initStep3a()
    {
        // initAd also sets _maxAdPreLoadMs and _g.launchAdName, which initFinish and
        // onCheckLaunchAd read later.
        initStat();
        initTimer();
        initAd();
        //--- 依赖initAd创建的ad
        initFakeMode();
    }
    
    void initStat()
    {
        //--- 针对BootView的各项统计
        Object[] statIds = (Object[]) _g.conf.get("statIds");
        // The first stat id is used for two trackers: one sends a BOOT screen view tagged with the
        // channel, and the other replaces the provisional _g.statNoDie set up in onCreate.
        String statId = (String) statIds[0]; // BootView使用
        //---
        Tracker tracker = GoogleAnalytics.getInstance(App.ins).newTracker(statId);
        tracker.enableAdvertisingIdCollection(true);  // Advertising ID
        tracker.setScreenName("BOOT");
        tracker.set("&cs", _g.getChanName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        _g.statGoogle = tracker;
        //---
        Tracker tracker2 = GoogleAnalytics.getInstance(App.ins).newTracker(statId);
        tracker2.enableAdvertisingIdCollection(true);  // Advertising ID
        _g.statNoDie = tracker2;
    }
    
    void initTimer()
    {
        //---
        Object[] longTimeNoSee = (Object[]) _g.conf.get("longTimeNoSee");
        // Index 1 of each config array is read as an interval in seconds; index 0 is not used
        // here.
        int tlnsIntervalSec = (int) longTimeNoSee[1];
        String title = String.format(Locale.getDefault(), "%s(%s)", Language.id(3), Language.id(4));
        Timer.start(true, new Date().getTime(), tlnsIntervalSec, title);
        //---
        Object[] updateAlarmPush = (Object[]) _g.conf.get("updateAlarmPush");
        int uapIntervalSec = (int) updateAlarmPush[1];
        float appVer = Float.valueOf(Envir.getAppVer());
        String confUrl = _g.getRemoteConfUrlA();
        title = String.format(Locale.getDefault(), "%s VER(%s)", Language.id(14), Language.id(15));
        String channel = _g.getChanName();
        int appNo = _g.getAppNo();
        Timer.start2(true, new Date().getTime(), uapIntervalSec, title, appVer, confUrl, channel, appNo);
    }
    
    void initAd()
    {
        HashMap ad = (HashMap) _g.conf.get("ad");
        // This value is also the budget for onCheckLaunchAd; it must be a JSON int for the cast to
        // succeed.
        _maxAdPreLoadMs = (int) ad.get("maxPreLoadMs");
        //---
        HashMap selectors = (HashMap) ad.get("selectors");
        String chanName = _g.getChanName();
        Object key = selectors.get(String.format("%s-%s", chanName, Envir.getISO_3166()));
        if(key == null) key = selectors.get(String.format("%s", chanName));
        // Same slot lookup as for appUpdate: the channel-country key, then the channel alone, then
        // slot 0.
        if(key == null) key = 0; // 保底：默认slot
        //---
        Object[] slots = (Object[]) ad.get("slots");
        HashMap adSlot = (HashMap) slots[(int) key];
        //---
        int protectedModeInRunTimes = (int) adSlot.get("protectedModeInRunTimes");
        // The number of earlier launches must reach protectedModeInRunTimes before the launch ad
        // is named. With a value of 3, the first three launches (runTimes 0 to 2) run with
        // launchAdName null.
        if(this._g.runTimes < protectedModeInRunTimes)
        {
            this._g.launchAdName = null;
        }
        else
        {
            this._g.launchAdName = "launch";
        }
        //---
        int adSdk = (int) adSlot.get("sdk");
        this._g.ad = new AdGAD();
        // The ad object receives the whole chosen slot map.
        this._g.ad.setSlot(adSlot);
    }
    
    void initFakeMode()
    {
        HashMap fakeVer = (HashMap) this._g.conf.get("fakeVer");
        String chanName = this._g.getChanName();
        //--- fakeVer
        float fakeAppVer = 0;
        Object key = fakeVer.get(chanName);
        if(key != null) fakeAppVer = (float) (double) key;
        // Fake mode turns on only when this channel's fakeVer equals the installed version
        // exactly; a channel missing from the map leaves 0.
        if(fakeAppVer == Envir.getAppVerFloat())
        {
            this._g.isFakeMode = true;
        }
        //--- 加载ad
        if(this._g.isAllowLaunchAd && this._g.ad.isAllow(this._g.launchAdName))
        {
            this._g.ad.load(this._g.launchAdName);
        }
    }
    
    /*更新so，耗时较长*/
    void initStep3b_soUpdate()
    {
        String abi;
        // Before API 21 only CPU_ABI exists; from 21 the first entry of SUPPORTED_ABIS is used,
        // and either one is lowercased to match the soUpdate keys.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) abi = Build.CPU_ABI;
        else abi = Build.SUPPORTED_ABIS[0];
        abi = abi.toLowerCase();
        //---
        HashMap soUpdates = (HashMap) this._g.conf.get("soUpdate");
        Object soConf = soUpdates.get(abi);
        if(soConf == null)
        {
            initStep4_isoLoad();
            return;
        }
        //---
        HashMap soDic = (HashMap) soConf;
        float maxAppVer = (float) (double) soDic.get("maxAppVer");
        // With maxAppVer 1.5, installed 1.5 and below take the library, while 1.6 skips straight
        // to the iso load.
        if(Envir.getAppVerFloat() > maxAppVer)
        {
            initStep4_isoLoad();
            return;
        }
        //---
        String fileName = (String) soDic.get("fileName");
        String loadName = (String) soDic.get("loadName");
        String url = (String) soDic.get("downloadUrl");
        String md5Code = ((String) soDic.get("md5")).toLowerCase();
        //---
        fileName = _g.convertUrlVar(fileName);
        loadName = _g.convertUrlVar(loadName);
        // {fileName} is filled in before the general variable expansion done by convertUrlVar.
        url = url.replace("{fileName}", fileName);
        url = _g.convertUrlVar(url);
        //---
        String soFullPath = String.format("%s/%s/%s", this._g.PATH_DATA, this._g.FOLDER_SO, loadName);
        File soFile = new File(soFullPath);
        //--- 下载的zip包
        String zipFullPath = String.format("%s/%s/%s", this._g.PATH_DATA, this._g.FOLDER_DOWNLOAD, fileName);
        File zipFile = new File(zipFullPath);
        //--- 标记zip解压到so目录文件
        File zipUnPackFile = new File(zipFile.getAbsolutePath() + ".unzipped");
        //--- 是否需要下载
        boolean needDownload = true;
        if(zipFile.exists())
        {
            String unPackMd5 = DataIo.fileToUtf8(zipUnPackFile);
            // The download is skipped only when the zip exists and its marker already records the
            // expected md5; a zip whose unpack never completed is fetched again.
            if(md5Code.equals(unPackMd5) == true)
            {
                needDownload = false;
            }
        }
        //---
        if(needDownload == true)
        {
            this._initMsTimes = 0;
            // Switches _textPrompt from the seconds counter to download percent, which is sent as
            // code 1.
            this._initMsOpen = false;
            _uiHandler.sendText(1, 0d);
            //---
            zipFile.delete();
            DownloadFile(null, url, zipFile, md5Code, new DownloadListener()
            {
                @Override
                public void onProgress(Object userKey, int dataLen, int loadLen, double percent)
                {
                    _uiHandler.sendText(1, percent);
                }
                
                @Override
                public void onComplete(Object userKey, File outFile, String md5, String error)
                {
                    // These callbacks run on the download thread, so initStep3b_soLoad and the
                    // start of the iso load run there too; on failure the error is shown and boot
                    // goes on without a new library.
                    if(outFile == null)
                    {
                        _uiHandler.sendText(2, error);
                        initStep3b_soLoad(null, null, null, null);
                    }
                    else
                    {
                        initStep3b_soLoad(zipFile, md5, zipUnPackFile, soFile);
                    }
                }
            });
            return;
        }
        //---
        initStep3b_soLoad(zipFile, md5Code, zipUnPackFile, soFile);
    }
    
    /**
     * 保证该so已加载完成
     * @param zipFile       压缩包
     * @param md5Code       校验so是否最新
     * @param zipUnPackFile so是否已从该包解压
     * @param soFile        要解压到的路径
     */
    void initStep3b_soLoad(File zipFile, String md5Code, File zipUnPackFile, File soFile)
    {
        // Unpacks the zip into the library folder unless its marker already holds md5Code, then
        // points cocos2dluaLoadUri at the library if the file exists. Null arguments skip both
        // steps and only continue to the iso load.
        if(zipFile != null)
        {
            //--- unzip
            String unPackMd5 = DataIo.fileToUtf8(zipUnPackFile);
            if(!md5Code.equals(unPackMd5))
            {
                File soDir = soFile.getParentFile();
                soDir.mkdirs();
                // The marker is written only after a full unpack, so an interrupted unzip is
                // retried on the next launch.
                if(unzip(zipFile, soDir))
                {
                    DataIo.utf8ToFile(md5Code, zipUnPackFile);
                }
            }
        }
        //---
        if(soFile != null)
        {
            // When the library file is absent, cocos2dluaLoadUri is left unchanged.
            if(soFile.exists()) Cocos2dxActivity.cocos2dluaLoadUri = soFile.getAbsolutePath();
        }
        //---
        initStep4_isoLoad();
    }
    
    /**
     * On a worker thread, unpacks every asset whose name starts with iso_ into _isoDir unless its
     * marker already holds that asset's md5. It then points Cocos2dxHelper.sAssetUri at _isoDir
     * and starts the download check.
     */
    void initStep4_isoLoad()
    {
        if(this._initStep3Completed == true) return;
        this._initStep3Completed = true;
        //---
        _uiHandler.sendText(3, "●●●○○");
        //---
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    //--- 解压到iso包目录
                    _isoDir = new File(String.format("%s/%s", _g.PATH_DATA, _g.FOLDER_ISO));
                    String[] isoList = App.ins.getResources().getAssets().list("");
                    for(String filename : isoList)
                    {
                        // An indexOf of 0 means the name starts with iso_; every other asset is
                        // ignored.
                        if(filename.indexOf("iso_") != 0) continue;
                        //--- 标记
                        InputStream isoAsset = App.ins.getResources().getAssets().open(filename);
                        // The bundled asset is read once in full, only to hash it.
                        String md5Code = DataIo.getHexMd5By(isoAsset);
                        isoAsset.close();
                        // The asset is first copied to a path under the version folder because
                        // unzip works on a File; the marker is written next to that copy.
                        String unZipFlagFullPath = String.format("%s/%s/%s/%s", _g.PATH_DATA, _g.FOLDER_VER_CTRL, Envir.getAppVer(), filename);
                        File unZipFlagFile = new File(unZipFlagFullPath);
                        File unzippedFile = new File(unZipFlagFile.getAbsolutePath() + ".unzipped");
                        // On a later launch of the same version the marker md5 equals the asset
                        // md5, so nothing is copied or unpacked.
                        if(unzippedFile.exists() && md5Code.equals(DataIo.fileToUtf8(unzippedFile)))
                        {
                            continue;
                        }
                        //--- 写到标记文件地址
                        DataIo.assetToFile(filename, unZipFlagFile);
                        //--- 解压
                        if(unzip(unZipFlagFile, _isoDir))
                        {
                            DataIo.utf8ToFile(md5Code, unzippedFile);
                        }
                    }
                    //--- 修改文件读取路径
                    Cocos2dxHelper.sAssetUri = _isoDir.getAbsolutePath() + "/";
                    //--- 下载最新资源
                    initStep4_isoUpdate();
                }
                catch(Throwable e)
                {
                    // On failure the error appears in _textError, and initStep4_isoUpdate and
                    // initFinish are not reached.
                    _g.noDie("app_isoLoad", "throwable", e.toString(), 0);
                    _uiHandler.sendText(2, e.toString());
                }
            }
        }).start();
    }
    
    /**
     * 尝试下载更新数据
     */
    void initStep4_isoUpdate()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _downloadStartLoadMs = System.currentTimeMillis();
                Object updates = _g.conf.get("isoUpdates");
                if(updates != null)
                {
                    Object[] updatesArr = (Object[]) updates;
                    //---
                    for(Object up : updatesArr)
                    {
                        HashMap updateInfo = (HashMap) up;
                        int updateInfo_rumTimes = (int) updateInfo.get("rumTimes");
                        float updateInfo_minAppVer = (float) (double) updateInfo.get("minAppVer");
                        float updateInfo_maxAppVer = (float) (double) updateInfo.get("maxAppVer");
                        Object[] updateInfo_chans = (Object[]) updateInfo.get("chans");
                        //--- 过滤适合版本
                        float appVer = Envir.getAppVerFloat();
                        if(updateInfo_minAppVer == 0) updateInfo_minAppVer = appVer;
                        // A bound of 0 means open on that side: minAppVer 0 with maxAppVer 1.5
                        // accepts any version up to 1.5.
                        if(updateInfo_maxAppVer == 0) updateInfo_maxAppVer = appVer;
                        if(!(updateInfo_minAppVer <= appVer && appVer <= updateInfo_maxAppVer)) continue;
                        //--- 过滤开始运行时间不符合条件
                        if(_g.runTimes < updateInfo_rumTimes) continue;
                        //--- 过滤渠道
                        if(!Arrays.asList(updateInfo_chans).contains(_g.getChanName())) continue;
                        //---
                        _maxIsoPreLoadMs = (int) updateInfo.get("maxPreLoadMs");
                        // Only the first entry that passes every filter is used, because the break
                        // below ends the loop; that entry also sets the time budget.
                        String downloadHost = (String) updateInfo.get("downloadHost");
                        //---
                        Object[] files = (Object[]) updateInfo.get("files");
                        for(int i = 0; i < files.length; i++)
                        {
                            HashMap fileInfo = (HashMap) files[i];
                            int updateType = (int) fileInfo.get("type");
                            // Files of type 0 are skipped; type 1 files must also pass the
                            // name-tag filters below, and any other type is taken as it is.
                            if(updateType == 0) continue;
                            //---
                            String fileName = (String) fileInfo.get("fileName");
                            String url = (String) fileInfo.get("url");
                            String md5Code = ((String) fileInfo.get("md5")).toLowerCase();
                            //---
                            fileName = _g.convertUrlVar(fileName);
                            // {DU} takes the entry's downloadHost and {FN} the file name, both
                            // before the shared variable expansion.
                            url = url.replace("{DU}", downloadHost);
                            url = url.replace("{FN}", fileName);
                            url = _g.convertUrlVar(url);
                            //--- 渠道平台匹配
                            if(updateType == 1)
                            {
                                //---
                                String name1 = "_s-";
                                // Each tag in a file name limits where it applies: _s- to a system
                                // name, _p- to the current game value, _n- to the app number. With
                                // app number 7, pack_n-7.zip passes and pack_n-8.zip is skipped.
                                int nameIndex1 = fileName.indexOf(name1);
                                if(nameIndex1 != -1)
                                {
                                    String value1 = name1 + Envir.getSysName();
                                    if(!fileName.contains(value1)) continue;
                                }
                                //---
                                String name2 = "_p-";
                                int nameIndex2 = fileName.indexOf(name2);
                                if(nameIndex2 != -1)
                                {
                                    String value2 = name2 + _g.getCurrentGameP();
                                    if(!fileName.contains(value2)) continue;
                                }
                                //---
                                String name3 = "_n-";
                                int nameIndex3 = fileName.indexOf(name3);
                                if(nameIndex3 != -1)
                                {
                                    String value3 = name3 + _g.getAppNo();
                                    if(!fileName.contains(value3)) continue;
                                }
                            }
                            //--- 标记
                            String unZipFlagFullPath = String.format("%s/%s/%s/%s", _g.PATH_DATA, _g.FOLDER_VER_CTRL, Envir.getAppVer(), fileName);
                            File unZipFlagFile = new File(unZipFlagFullPath);
                            File unzippedFile = new File(unZipFlagFile.getAbsolutePath() + ".unzipped");
                            // Already unpacked with the expected md5, so nothing is queued for
                            // this file.
                            if(unZipFlagFile.exists() && md5Code.equals(DataIo.fileToUtf8(unzippedFile)))
                            {
                                continue;
                            }
                            //---
                            _initMsTimes = 0;
                            // The seconds counter stops so that _textPrompt is left to the
                            // progress lines.
                            _initMsOpen = false;
                            //--- 下载
                            if(unZipFlagFile.exists() && md5Code.equals(DataIo.getHexMd5ByFile(unZipFlagFile)))
                            {
                                _downloadPercents.add(1d);
                                _downloadFiles.add(unZipFlagFile);
                            }
                            else
                            {
                                _downloadPercents.add(0d);
                                _downloadFiles.add(null);
                                //---
                                unZipFlagFile.delete();
                                // The slot index is the userKey, so callbacks from several
                                // download threads each write only their own slot.
                                DownloadFile(_downloadPercents.size() - 1, url, unZipFlagFile, md5Code, new DownloadListener()
                                {
                                    @Override
                                    public void onProgress(Object userKey, int dataLen, int loadLen, double percent)
                                    {
                                        if(percent == 1) percent = 0.9999; // 文件尚未解压，不能为1
                                        _downloadPercents.set((Integer) userKey, percent);
                                    }
                                    
                                    @Override
                                    public void onComplete(Object userKey, File outFile, String md5, String error)
                                    {
                                        if(outFile == null)
                                        {
                                            // -1 marks failure; onCheckIsoUpdate counts it as
                                            // finished but then unpacks nothing.
                                            _downloadPercents.set((Integer) userKey, -1d);
                                            _uiHandler.sendText(2, error);
                                        }
                                        else
                                        {
                                            // The file is set before the download counts as done.
                                            synchronized(onCheckIsoUpdate)
                                            {
                                                _downloadFiles.set((Integer) userKey, outFile);
                                                _downloadPercents.set((Integer) userKey, 1d);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        //---
                        break;
                    }
                    //---
                }
                //---
                if(_downloadPercents.size() == 0) initFinish();
                else _uiHandler.postDelayed(onCheckIsoUpdate, 100);
            }
        });
    }
    
    /**
     * 初始化完成
     */
    void initFinish()
    {
        // Guards against the all-done path and the timeout path in onCheckIsoUpdate both finishing
        // boot.
        if(_initStep4Completed == true) return;
        this._initStep4Completed = true;
        Patch.trace("[initFinish]");
        //---
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //---
                _uiHandler.sendText(3, "●●●●○");
                //---
                _initMsTimes = 0;
                // Restarts the seconds counter from 0 for the ad wait.
                _initMsOpen = true;
                //---
                boolean isAllow = _g.isAllowLaunchAd && _g.ad.isAllow(_g.launchAdName);
                // Requires both the stored preference and the ad object's own check for
                // launchAdName; otherwise the main view opens at once.
                if(isAllow)
                {
                    _uiHandler.postDelayed(onCheckLaunchAd, 100);
                }
                else
                {
                    enterMainView();
                }
            }
        });
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    //-
    //-----------------------------------------------------------------------------------------------------------------
    void enterMainView()
    {
        // Both onCheckLaunchAd and initFinish can call this; _initCompleted also stops the
        // startInitAni ticks and makes Back exit the app.
        if(_initCompleted) return;
        _initCompleted = true;
        //---
        _uiHandler.sendText(3, "●●●●●");
        _textPrompt.setText("");
        _textError.setText("");
        //---
        Intent intent = new Intent(this, MainViewCocos.class);
        startActivity(intent);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    //-
    //-----------------------------------------------------------------------------------------------------------------
    public void startInitAni()
    {
        // Ticks every 100 ms on the UI thread until _initCompleted is set; while _initMsOpen is on
        // it shows elapsed seconds, so tick 25 prints ~2.5s.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(_initCompleted) return;
                if(_initMsOpen == true)
                {
                    _textPrompt.setText("~" + _initMsTimes * 100 / 1000f + "s");
                    _initMsTimes++;
                }
                _uiHandler.postDelayed(this, 100);
            }
        });
    }
    
    
    //==========================================================================================================
    //< 二，其它
    //==========================================================================================================
    public interface DownloadListener
    {
        /**
         * onProgress reports percent in 0 to 1 computed from byte counts. onComplete receives a
         * null outFile and an error text on failure, or the file and its md5 on success.
         */
        public void onProgress(Object userKey, int dataLen, int loadLen, double percent);
        
        public void onComplete(Object userKey, File outFile, String md5, String error);
    }
    
    /**
     * Downloads into outFile on a new thread and reports through the listener. With no network it
     * fails at once with a language text, and when md5 is given, a mismatch deletes the file and
     * reports an error.
     */
    void DownloadFile(final Object userKey, final String url, final File outFile, final String md5, final DownloadListener listener)
    {
        Patch.trace("[DOWNLOAD] %s", url);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(Envir.getNetworkType() == 0)
                {
                    if(listener != null)
                    {
                        // Fails before touching outFile, so any earlier content stays in place.
                        listener.onComplete(userKey, null, null, Language.id(11));
                    }
                    return;
                }
                //---
                DataIoListener dataIoListener = new DataIoListener()
                {
                    @Override
                    public void onLoading(int loadLen, int dataLen)
                    {
                        // Both counts are converted to double first: 512 of 2048 bytes gives 0.25,
                        // and a dataLen of 0 yields NaN or Infinity instead of an exception.
                        double percent = (double) loadLen / (double) dataLen;
                        if(listener != null)
                        {
                            listener.onProgress(userKey, dataLen, loadLen, percent);
                        }
                    }
                };
                //---
                try
                {
                    // The start time is kept so that every stat sent below reports the download
                    // duration in ms.
                    long startMs = System.currentTimeMillis();
                    //--- 清空原有文件
                    DataIo.binToFile(null, outFile);
                    //--- 下载
                    boolean isOK = DataIo.urlToFile(outFile, url, dataIoListener, false, 0, 0, 0);
                    if(isOK)
                    {
                        //--- 检查md5
                        if(md5 != null)
                        {
                            String fileMd5 = DataIo.getHexMd5ByFile(outFile);
                            // The hashes are compared as exact strings, so they must match the
                            // lowercased expected value the callers pass.
                            if(!md5.equals(fileMd5))
                            {
                                if(listener != null)
                                {
                                    _g.noDie("app_downloadFile", "error-md5", url, System.currentTimeMillis() - startMs);
                                    listener.onComplete(userKey, null, null, "Error md5 code of file:%s" + outFile.getName());
                                    outFile.delete();
                                }
                                return;
                            }
                        }
                        //---
                        if(listener != null)
                        {
                            _g.noDie("app_downloadFile", "completed", url, System.currentTimeMillis() - startMs);
                            listener.onComplete(userKey, outFile, md5, null);
                        }
                    }
                    else
                    {
                        //--- 清空错误文件
                        outFile.delete();
                        if(listener != null)
                        {
                            // The listener's code is reported as the HTTP error in both the stat
                            // and the error text.
                            _g.noDie("app_downloadFile", "error-code-" + dataIoListener.code, url, System.currentTimeMillis() - startMs);
                            listener.onComplete(userKey, null, null, "HTTP Error Code is:" + dataIoListener.code);
                        }
                    }
                }
                catch(Throwable e)
                {
                    // Any exception deletes the partial file and reports the exception text.
                    outFile.delete();
                    if(listener != null)
                    {
                        listener.onComplete(userKey, null, null, e.toString());
                    }
                }
            }
        }).start();
    }
    
    public String tinyUrl(String url)
    {
        // Blanks every parameter value: each =value up to the next & becomes a bare =, so
        // a?x=1&y=abc becomes a?x=&y=.
        Pattern p = Pattern.compile("=([^&]+)");
        Matcher m = p.matcher(url);
        //--- 这样就将所有=xx的参数值去掉了
        String newUrl = m.replaceAll("=");
        return newUrl;
    }
    
    /**
     * Extracts every entry under outputDir, creating folders as needed and overwriting existing
     * files. Any error logs, sends a stat and returns false, and the entries written so far stay
     * on disk.
     */
    public Boolean unzip(File zipFile, File outputDir)
    {
        try(ZipFile zf = new ZipFile(zipFile))
        {
            String outputPath = outputDir.getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while(entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                File targetFile = new File(outputDir, entry.getName());
                String targetPath = targetFile.getCanonicalPath();
                // An entry whose canonical path falls outside outputDir aborts the whole
                // extraction through the catch below.
                if(!targetPath.equals(outputPath) && !targetPath.startsWith(outputPath + File.separator))
                {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                //--- 目录
                if(entry.isDirectory())
                {
                    targetFile.mkdirs();
                    continue;
                }
                //--- 检查父目录是否存在
                File parentDir = new File(targetFile.getParent());
                if(!parentDir.exists())
                {
                    //---
                    parentDir.mkdirs();
                }
                //--- 写文件
                InputStream input = zf.getInputStream(entry);
                // The whole entry is read into one buffer sized by its declared uncompressed size.
                int size = (int) entry.getSize();
                byte[] buffer = new byte[size];
                //---
                int offset = 0;
                // Reads until read returns 0 or less; once the buffer is full, remainLen is 0, so
                // read returns 0 and the loop ends.
                while(true)
                {
                    int remainLen = buffer.length - offset;
                    int readLen = input.read(buffer, offset, remainLen);
                    offset += readLen;
                    if(readLen <= 0) break;
                }
                //---
                input.close();
                try(FileOutputStream out = new FileOutputStream(targetFile))
                {
                    out.write(buffer);
                }
            }
        }
        catch(Throwable e)
        {
            Patch.trace("3-unzip:%s", e);
            this._g.noDie("app_unzip", "throwable", e.toString(), 0);
            return false;
        }
        return true;
    }
    
    
    //-----------------------------------------------------------------------------------------------------------------
    //- 消息通信
    //-----------------------------------------------------------------------------------------------------------------
    private static class UIHandler extends Handler
    {
        /**
         * The handler is bound to the thread that created it, the UI thread in onCreate, so
         * sendText from any worker updates the views there. The activity is held through a weak
         * reference.
         */
        private final WeakReference<BootView> mActivity;

        UIHandler(BootView activity)
        {
            mActivity = new WeakReference<BootView>(activity);
        }

        @Override public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            BootView theActivity = mActivity.get();

            // Codes: 1 puts a download percent into _textPrompt, with obj a Double from 0 to 1; 2
            // sets error text; 3 sets the step dots; 4 puts free text into _textPrompt.
            switch(msg.what)
            {
                case 1:
                {
                    double d = (double) msg.obj;
                    // A value of 0.4567 shows as download:45.67%.
                    theActivity._textPrompt.setText(String.format(Locale.US, "download:%.2f%%", d * 100));
                    break;
                }
                case 2:
                {
                    theActivity._textError.setText((String) msg.obj);
                    break;
                }
                case 3:
                {
                    theActivity._textStep.setText((String) msg.obj);
                    break;
                }
                case 4:
                {
                    theActivity._textPrompt.setText((String) msg.obj);
                    break;
                }
            }
        }

        /**
         * The code picks the view, and obj must match the type that case casts to; messages sent
         * from one thread are handled in the order they were sent.
         */
        public void sendText(int what, Object text)
        {
            Message m = new Message();
            m.what = what;
            m.obj = text;
            sendMessage(m);
        }
    }
}
