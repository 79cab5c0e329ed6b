/*
 * Schedules two repeating, alarm-driven notifications and handles them when they fire. start (tid
 * 1) and start2 (tid 2) each save their settings to their own preferences store, then register a
 * repeating RTC alarm whose PendingIntent broadcasts back to this receiver with a "tid" extra. has
 * and del find that PendingIntent again by request code tid. onReceive reads the stored settings
 * for that tid, bumps a "times" counter and posts a notification through Noter. For tid 1 the
 * notification opens the app. For tid 2 it first fetches an update descriptor on a background
 * thread and notifies only if a newer version is listed.
 */
package alib;

import air.pool.App;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class Timer extends BroadcastReceiver {
    // tid=1
    public static void start( boolean coverIfExist, long now1970ms, int repeatIntervalSec, String message ) {
        // has(1) matches on request code and an Intent for this class; extras are not compared, so
        // the "tid" extra plays no part in the lookup.
        boolean exist = has(1) != null;
        if( ! coverIfExist && exist ) return;
        // Cancels any previous alarm and its PendingIntent before the new schedule is written.
        del(1);
        try {
            SharedPreferences sp = App.ins.getSharedPreferences("timer", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // clear() drops every key from an earlier schedule, so "times" restarts at 0.
            editor.clear();
            editor.putInt("tid", 1);
            editor.putInt("times", 0);
            editor.putLong("now1970ms", now1970ms);
            editor.putInt("repeatIntervalSec", repeatIntervalSec);
            editor.putString("message", message);
            editor.putString("title", Envir.getAppName());
            // commit writes synchronously, so the settings are stored before the alarm can fire
            // and onReceive reads them.
            editor.commit();

            Context ctx = App.ins.getApplicationContext();
            Intent intent = new Intent(ctx, Timer.class);
            intent.putExtra("tid", 1);
            // Request code 1 is what has(1) and del(1) use to find this PendingIntent again.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 1, intent, 0);
            AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            // Multiplying by a long keeps large intervals from overflowing int, e.g. 86400 s
            // becomes 86,400,000 ms.
            long intervalms = repeatIntervalSec * 1000L;
            // The first fire is one interval after now1970ms, not at it: now1970ms 1,000,000 with
            // 60 s gives 1,060,000, then every 60,000 ms. RTC does not wake a sleeping device.
            mgr.setRepeating(AlarmManager.RTC, now1970ms + intervalms, intervalms, pi );
        } catch( Exception e ) { Patch.trace("Time.start:%s",e.toString());}
    }
    // tid=2
    public static void start2( boolean coverIfExist, long now1970ms, int repeatIntervalSec, String message, float curVersion, String updateCheckUrl, String chanName, int no ) {
        boolean exist = has(2) != null;
        if( ! coverIfExist && exist ) return;
        del(2);
        try {
            int tid = 2;
            // A separate store, "timer2", keeps this clear() from wiping tid 1's settings.
            SharedPreferences sp = App.ins.getSharedPreferences("timer2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.putInt("tid", tid);
            editor.putInt("times", 0);
            editor.putLong("now1970ms", now1970ms);
            editor.putInt("repeatIntervalSec", repeatIntervalSec);
            editor.putString("message", message);
            editor.putString("title", Envir.getAppName());
            editor.putFloat("curVersion", curVersion);
            editor.putString("updateCheckUrl", updateCheckUrl);
            editor.putString("chanName", chanName);
            // no and chanName are later substituted into the download URL template.
            editor.putInt("no", no);
            editor.commit();

            Context ctx = App.ins.getApplicationContext();
            Intent intent = new Intent(ctx, Timer.class);
            intent.putExtra("tid", tid);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, tid, intent, 0);
            AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            long intervalms = repeatIntervalSec * 1000L;
            mgr.setRepeating(AlarmManager.RTC, now1970ms + intervalms, intervalms, pi );
        } catch( Exception e ) { Patch.trace("Time.start2:%s",e.toString());}
    }
    // 删除
    public static void del( int tid ) {
        // Does nothing when no matching PendingIntent exists.
        PendingIntent pi = has(tid);
        if( pi != null ) {
            Context ctx = App.ins.getApplicationContext();
            AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            mgr.cancel(pi);
            // Cancelling the PendingIntent itself is what makes has(tid) return null afterwards.
            pi.cancel();
        }
    }
    // 是否存在
    private static PendingIntent has( int tid ) {
        Context ctx = App.ins.getApplicationContext();
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, which
        // turns this call into an existence test.
        return PendingIntent.getBroadcast( ctx, tid, new Intent(ctx, Timer.class), PendingIntent.FLAG_NO_CREATE );
    }
    @Override
    public void onReceive(Context ctx, Intent in) {
        try {
            // getExtras() is null on an Intent without extras; the resulting exception falls to
            // the outer catch and the broadcast is ignored.
            int tid = in.getExtras().getInt("tid");
            if( tid == 1 ) {
                SharedPreferences sp = ctx.getSharedPreferences("timer", Context.MODE_PRIVATE);
                int times = sp.getInt("times", 0);
                String message = sp.getString("message", "");
                String title = sp.getString("title", "");
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("times", times + 1);
                editor.commit();
                String pkgname = ctx.getPackageName();
                PackageManager pm = ctx.getPackageManager();
                // Tapping opens the app's launcher activity; request code tid keeps this
                // PendingIntent apart from tid 2's.
                PendingIntent pendingIntent = PendingIntent.getActivity( ctx, tid, pm.getLaunchIntentForPackage(pkgname), 0 );
                Noter.pushMessage( ctx, message, title, pendingIntent );
            } else if(tid == 2) {
                // "timer"+tid gives "timer2", the store written by start2.
                final SharedPreferences sp = ctx.getSharedPreferences("timer"+tid, Context.MODE_PRIVATE);
                int times = sp.getInt("times", 0);
                String message = sp.getString("message", "");
                String title = sp.getString("title", "");
                // With no stored value the default is 65535, so a notification then needs appVer
                // above 65535.
                final float curVersion = sp.getFloat("curVersion", 0xffff);
                final String updateCheckUrl = sp.getString("updateCheckUrl", "");
                final String chanName = sp.getString("chanName", "myself");
                // Values are copied into finals so the anonymous Runnable below can read them.
                final int no = sp.getInt("no", 0);
                final String pkgname = ctx.getPackageName();
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("times", times + 1);
                editor.commit();
                // The network fetch runs on a new thread because onReceive runs on the main
                // thread.
                new Thread( new Runnable() { public void run() {
                    try {
                        // The response goes bytes, then UTF-8 text, then Base64-decoded text, then
                        // a parsed JSON object.
                        byte[] bs = DataIo.urlToBin( updateCheckUrl, false, 600,300,1200 );
                        String s = DataIo.binToUtf8(bs);
                        s = DataIo.decodeBase64(s);
                        Object o = DataIo.jsonStrToObj(s);
                        if( o != null ) {
                            HashMap mainHash = (HashMap)o;
                            HashMap updateHash = (HashMap)mainHash.get("appUpdate");
                            HashMap selectorsHash = (HashMap)updateHash.get("selectors");
                            // selectors maps a channel name to a slot index, and a missing channel
                            // uses slot 0: selectors {"myself":1} with chanName "myself" picks
                            // slots[1].
                            Object oi = selectorsHash.get(chanName);
                            int index = oi != null ? ((Integer)oi).intValue() : 0;
                            Object[] oarr = (Object[])updateHash.get("slots");
                            HashMap slotHash = (HashMap)oarr[index];

                            // The cast chain needs appVer to be parsed as a Double; it is narrowed
                            // to float for the comparison.
                            float appVer = (float)(double)(Double)slotHash.get("appVer");
                            // 需要更新
                            if( curVersion < appVer ){
                                // 优先调用google商店
                                boolean hasGoogleMarket = false;
                                // getPackageInfo throws NameNotFoundException when the store
                                // package is not installed, which leaves hasGoogleMarket false.
                                try {
                                    PackageInfo info = ctx.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
                                    if (info!=null) {
                                        hasGoogleMarket = true;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    hasGoogleMarket = false;
                                }
                                Intent intent;
                                if (hasGoogleMarket) {
                                    // Builds a market details URI for this app's own package, so
                                    // the store opens its page.
                                    String uriString = "market"+":"+"//"+"details"+"?"+"id"+"="+pkgname;
                                    intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(Uri.parse(uriString));
                                } else {
                                    String deploy = (String)slotHash.get("downloadUrl");
                                    // Fills in the template, e.g. ".../$CN/app_{version}" with
                                    // chanName "myself" and appVer 1.5 becomes
                                    // ".../myself/app_1.5".
                                    deploy = deploy.replace( "$NO",no+"" ).replace( "$CN",chanName).replace("{version}",appVer+"");
                                    Log.d("runrunrunrunrun", "runrunrunrunrun"+deploy);
                                    intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(Uri.parse(deploy));
                                }
                                // Each "VER" in the stored message becomes the new version, e.g.
                                // "Update VER" becomes "Update 1.5".
                                String text = message.replace("VER",appVer+"");
                                PendingIntent pendingIntent = PendingIntent.getActivity( ctx, tid, intent, 0 );
                                Noter.pushMessage( ctx, text, title, pendingIntent );
                            }
                        }
                    } catch( Throwable thr ) { thr.printStackTrace(); }
                } } ).start();
            }
        } catch( Exception e ) { }
    }
}
