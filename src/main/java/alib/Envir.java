/*
 * Static queries about the device and the app: locale codes, screen metrics, app name and version,
 * and network type, plus directory listing and recursive deletion. App details come from the
 * package manager through App.ins, which must be set first. The current app version is cached in
 * _myAppVer after the first call. Name and version lookups fall back to a default text when they
 * fail.
 */
package alib;

import air.pool.App;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Envir
{
    //-----------------------------------------------------------|
    public static String getISO_639_3166()
    {
        // Joins the default locale's lowercase language and uppercase country, e.g. "en-US"; with
        // no country the result is "en-".
        return Locale.getDefault().getLanguage().toLowerCase() + "-" + Locale.getDefault().getCountry().toUpperCase();
    }

    //-----------------------------------------------------------|
    public static String getISO_639()
    {
        String strISO = getISO_639_3166();
        // Splitting "en-US" gives "en".
        strISO = strISO.split("-")[0];
        return strISO;
    }

    //-----------------------------------------------------------|
    public static String getISO_3166()
    {
        String strISO = getISO_639_3166();
        // The limit -1 keeps a trailing empty string, so "en-" gives "", not the language code.
        String[] aryISO = strISO.split("-", -1);
        strISO = aryISO[aryISO.length - 1];
        return strISO;
    }

    //-----------------------------------------------------------|
    static String _myAppVer;

    //-----------------------------------------------------------|
    public static int[] getScreenSize()
    {
        // Width first, then height, in pixels from the system display metrics.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        return new int[]{w_screen, h_screen};
    }

    //-----------------------------------------------------------|
    public static float getScreenDensity()
    {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    //-----------------------------------------------------------|
    public static String getSysName()
    {
        return "android";
    }

    //-----------------------------------------------------------|
    public static String getAppName()
    {
        // Any failure keeps the "unknown" default.
        String strAppName = "unknown";
        try
        {
            PackageManager pm = App.ins.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getAppPackageName(), 0);
            if (appInfo != null)
            {
                strAppName = (String) pm.getApplicationLabel(appInfo);
            }
        } catch (Throwable e)
        {
        }
        return strAppName;
    }

    //-----------------------------------------------------------|
    public static String getAppPackageName()
    {
        return App.ins.getPackageName();
    }

    //-----------------------------------------------------------|
    public static String getAppVer()
    {
        // Caches the first result in _myAppVer, so later calls skip the package manager, even when
        // the cached value is the "0" fallback.
        if (_myAppVer == null)
            _myAppVer = getAppVer(null);
        return _myAppVer;
    }

    //-----------------------------------------------------------|
    public static String getAppVer(String p_ApkPath)
    {
        // A null path reads this app's own package, and a path reads an APK file's archive info;
        // failures keep "0".
        String strVer = "0";
        try
        {
            PackageManager pm = App.ins.getPackageManager();
            PackageInfo pInfo =
                    p_ApkPath == null
                    ? pm.getPackageInfo(App.ins.getPackageName(), 0)
                    : pm.getPackageArchiveInfo(p_ApkPath, 0);
            if (pInfo != null)
            {
                strVer = pInfo.versionName;
            }
        } catch (Throwable e)
        {
        }
        return strVer;
    }

    //-----------------------------------------------------------|
    public static float getAppVerFloat()
    {
        return getAppVerFloat(null);
    }

    //-----------------------------------------------------------|
    public static float getAppVerFloat(String p_ApkPath)
    {
        // "1.2" gives 1.2f, but Float.parseFloat throws on a version name that is not one decimal
        // number, such as "1.2.3".
        return Float.parseFloat(getAppVer(p_ApkPath));
    }

    //-----------------------------------------------------------|
    public static Object[] getDirFileList(
            File p_Dir
            , Boolean p_Recursion //递归
            , ArrayList<File> p_RootList
    )
    {
        // All levels add into one shared list, so the recursive calls' return values are not
        // needed. When recursing, directories are descended into but not listed themselves;
        // otherwise they are listed like files. A directory whose listing fails adds nothing.
        if (p_RootList == null) p_RootList = new ArrayList<File>();
        File[] childs = p_Dir.listFiles();
        if (childs != null)
        {
            for (File f : childs)
            {
                if (p_Recursion && f.isDirectory())
                    getDirFileList(f, p_Recursion, p_RootList);
                else
                    p_RootList.add(f);
            }
        }
        return p_RootList.toArray();
    }

    //-----------------------------------------------------------|
    public static void deleteTree(File p_Folder)
    {
        //如果是不存在的就不处理
        if (!p_Folder.exists())
            return;

        //如果是目录就先递归删除里面的项
        if (p_Folder.isDirectory())
        {
            // Children go first because File.delete fails on a non-empty directory. Failed deletes
            // are ignored, and so is a directory whose listing fails.
            File[] childs = p_Folder.listFiles();
            if (childs != null)
            {
                for (File f : childs)
                {
                    deleteTree(f);
                }
            }
        }

        //删除文件或空目录
        p_Folder.delete();
    }

    //-----------------------------------------------------------|
    public static int getNetworkType()
    {
        Context context = App.ins;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable())
        {
            // ConnectivityManager types shift up by one so that 0 can mean no usable network:
            // mobile (0) gives 1 and Wi-Fi (1) gives 2.
            return activeNetInfo.getType() + 1;
        } else
        {
            return 0;
        }
    }
}
