/*
 * Routes numbered requests to Android services. Each call to dispatch splits a packed parameter
 * string into parts, runs the case picked by the method number, and returns a string result that
 * is empty when the case sets none. Cases that touch toasts, windows or intents post their work to
 * the current activity's UI thread, so their effects land after dispatch has returned. The
 * screenshot case installs a renderer callback that later builds a share card with createShareCard
 * and createQrCode, stacks it under the capture with tow2one, saves it through bitmapToFile, and
 * then re-enters dispatch to show the file. The preferences files "boot", "data" and "recent" hold
 * the launch-ad switch, caller key-value data and the last saved image path per key.
 */
package ex;

import air.pool.App;

import alib.Envir;
import alib.Patch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ex.ad.AD;
import ex.view.MainViewCocos;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxRenderer;

/**
 * 说明：
 * 0-99：测试/调试相关
 * 400-499：显示相关
 * 600-699：统计相关
 * 700-799：评级相关
 * 800-899：应用相关
 * 900-999：系统相关
 * 1000-1099：扩展控制环境（config）
 * 1100-1199：扩展控制环境（browser）
 * 1200-1299：扩展控制环境（share）
 * 1300-1399：扩展控制环境（view）
 * 1400-1499：扩展控制环境（user）
 * 1500-1599：扩展控制环境（runtime）
 * 1600-1699：扩展控制环境（billing）
 */
public class BridgeDispatcher {
    /**
     * 分发
     * @param _method 方法
     * @param _param 参数
     * @return 结果
     */
    @SuppressLint("CommitPrefEdits")
    public static String dispatch(int _method, String _param) {
        // Method 0 returns before the split, so only this number may pass a null _param; every
        // other number needs a non-null string.
        if (_method == 0) {
            return "";
        }
        String r = "";
        // g is read once here and captured by the runnables below, so deferred UI work uses this
        // same instance.
        G g = App.ins.g;
        // Parts are separated by a fixed delimiter, and split drops trailing empty parts. A param
        // of "a" plus the delimiter plus nothing gives only ["a"], so p[1] would be out of range.
        // Callers must send every part a case reads.
        final String[] p = _param.split("```WXD&3LEE`");

        switch (_method) {
        case 2: // trace
            Patch.trace(p[0]);
            break;

        case 3: // test
            r = "test success:" + p[0];
            break;

        case 4: // 获取参数
            // The returned string comes straight from g, and a null here becomes "" at the final
            // return.
            r = g.getArgv();
            break;

        case 5: // 转换URL字符串
            r = g.convertUrlVar(p[0]);
            break;

        case 400: // 显示消息
            // Toasts must be shown on the UI thread, so the message is posted and dispatch returns
            // "" right away.
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(App.ins.currentActivity, p[0],
                            Toast.LENGTH_LONG).show();
                }
            });
            break;

        case 501: // 显示广告
            final String unit = p[0];
            // If any check fails, r stays "", which callers can tell apart from the "0" of a
            // failed first show.
            if (g != null && g.ad != null && g.ad.isAllow(unit)) {
                final int unitType = g.ad.getType(unit);
                // The return of this first show call alone decides "1" or "0". The second call,
                // with false, runs later on the UI thread. Banners never pause the view. Rewarded
                // units get notifyRewardAd(null, unit) whenever that second call or the first call
                // reports false.
                if (g.ad.show(unit, true)) {
                    r = "1";
                    // The pause runs on the calling thread before the UI-thread runnable is
                    // posted, so the view is already paused when the second show call runs.
                    if (unitType != AD.TYPE_BANNER) {
                        ((MainViewCocos)App.ins.currentActivity).pause();
                    }

                    App.ins.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!g.ad.show(unit, false)) {
                                if (unitType != AD.TYPE_BANNER) {
                                    ((MainViewCocos)App.ins.currentActivity).resume();
                                }

                                if (unitType == AD.TYPE_REWARD
                                        && App.ins.currentActivity instanceof MainViewCocos) {
                                    ((MainViewCocos)App.ins.currentActivity).notifyRewardAd(null, unit);
                                }
                            }
                        }
                    });
                }
                else {
                    r = "0";
                    // A failed first show posts a load for the same unit, so a later request for
                    // it may succeed.
                    App.ins.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            g.ad.load(unit);
                            if (unitType == AD.TYPE_REWARD
                                    && App.ins.currentActivity instanceof MainViewCocos) {
                                ((MainViewCocos)App.ins.currentActivity).notifyRewardAd(null, unit);
                            }
                        }
                    });
                }
            }
            break;

        case 502: // 关闭
            final String unit2 = p[0];
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (g != null && g.ad != null) {
                        g.ad.close(unit2);
                    }
                }
            });
            break;

        case 503: // 是否开启启动广告
            // Any nonzero integer enables the launch ad; "0" disables it, and a non-numeric part
            // throws NumberFormatException.
            boolean isAllowLaunchAd = Integer.parseInt(p[0]) != 0;
            MainViewCocos activity = (MainViewCocos)App.ins.currentActivity;
            // The flag is set on g for this run and also committed to the "boot" file so it
            // survives a restart.
            g.isAllowLaunchAd = isAllowLaunchAd;
            SharedPreferences bootPrefs = activity.getSharedPreferences("boot", Activity.MODE_PRIVATE);
            SharedPreferences.Editor bootEditor = bootPrefs.edit();
            bootEditor.putBoolean("isAllowLaunchAd", isAllowLaunchAd);
            // commit writes synchronously, so the value is on disk before dispatch returns.
            bootEditor.commit();
            break;

        case 601: // 更新当前屏幕
            // Cases 601 to 605 forward their parts to g unchanged. Only 604 and 605 parse p[3] as
            // a long, so a non-numeric fourth part throws there.
            g.statSetScreen(p[0]);
            break;

        case 602: // 发送事件记录
            g.statEvent(p[0], p[1], p[2]);
            break;

        case 603: // 发送异常
            g.statException(p[0]);
            break;

        case 604: // 发送记时
            g.statTime(p[0], p[1], p[2], Long.parseLong(p[3]));
            break;

        case 605: // 无死角记录
            g.noDie(p[0], p[1], p[2], Long.parseLong(p[3]));
            break;

        case 700: // 评级
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Google Play url
                    String gpUrl = "market://details?id=" + Envir.getAppPackageName();
                    // The market URI is tried first. Any Throwable, such as having no activity
                    // able to handle it, falls through to the configured web URL.
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(gpUrl));
                        App.ins.startActivity(i);
                    }
                    catch (Throwable e) {
                        // 跳转普通URL
                        String rateUrl = g.convertUrlVar((String)g.conf.get("rateUrl"));
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setData(Uri.parse(rateUrl));
                        App.ins.startActivity(it);
                    }
                }
            });
            break;

        case 800: // 转到应用
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Google Play url
                    String gpUrl = "market://details?id=" + Envir.getAppPackageName();
                    // Same two-step launch as rating, except the fallback key is "appUrl".
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(gpUrl));
                        App.ins.startActivity(i);
                    }
                    catch (Throwable e) {
                        // 跳转普通URL
                        String appUrl = g.convertUrlVar((String)g.conf.get("appUrl"));
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        it.setData(Uri.parse(appUrl));
                        App.ins.startActivity(it);
                    }
                }
            });
            break;

        case 900: // 退出APP
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // exit is posted rather than called directly, so it runs on the UI thread
                    // after this dispatch has returned "".
                    App.ins.exit();
                }
            });
            break;

        case 1000: // 获取指定环境变量
            // Values are looked up through g by the name in p[0]; a null result is returned as "".
            r = g.getEnvir(p[0]);
            break;

        case 1001: // 获取安装包来源
            PackageManager packageManager = App.ins.currentActivity.getPackageManager();
            if (packageManager != null) {
                // getInstallerPackageName returns null when no installer is recorded, and the
                // final return turns that into "".
                r = packageManager.getInstallerPackageName(App.ins.currentActivity.getPackageName());
            }
            break;

        case 1101: // 访问URL
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    String url = p[0];
                    // Launch failures are swallowed, so a bad or unhandled URL does nothing and
                    // the result is still "".
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(url));
                        App.ins.startActivity(i);
                    }
                    catch (Throwable e) {
                    }
                }
            });
            break;

        case 1201: // 屏幕截屏
            // Only the static renderer callback is set here, and nothing is captured yet. When the
            // renderer calls onComplete, the work runs on whatever thread the renderer uses.
            Cocos2dxRenderer.snapshot = new Cocos2dxRenderer.SnapshotCallback() {
                @Override
                public void onComplete(Bitmap _bitmap) {
                    // The file name uses seconds since the epoch, so two captures in the same
                    // second share one path.
                    String path = g.PATH_CACHE.getAbsolutePath()
                            + "/snapshot_" + (System.currentTimeMillis() / 1000) + ".jpg";

                    String title = Envir.getAppName();
                    String url = g.convertUrlVar(g.getAppUrl());
                    Bitmap shareCard = createShareCard(title, url);

                    // The share card is centred beneath the capture on white. The combined image
                    // is saved under the key "snapshot", which deletes the previous snapshot file.
                    Bitmap bitmap = tow2one(_bitmap, shareCard, Color.WHITE);
                    bitmapToFile("snapshot", path, bitmap);
                    // Re-enters dispatch with the path as the whole param. The path holds no
                    // delimiter, so it arrives intact as p[0] of case 1302.
                    dispatch(1302, path);
                }
            };
            break;

        case 1202: // 分享应用
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Puts the expanded app URL on the clipboard under the label "text"; nothing
                    // else is shown to the user.
                    ClipboardManager cmb = (ClipboardManager)App.ins.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("text", g.convertUrlVar(g.getAppUrl())));
                }
            });
            break;

        case 1301: // 显示应用二维码
            // The path is returned to the caller right away, even though the viewer is started
            // later on the UI thread.
            r = g.PATH_CACHE.getAbsolutePath() + "/qrcode_game.jpg";

            String title = Envir.getAppName();
            String url = g.convertUrlVar(g.getAppUrl());
            Bitmap shareCard = createShareCard(title, url);
            // The card is encoded and written synchronously on the calling thread. Because the
            // fixed file name is stored under key "qrcode", each call replaces the last card.
            bitmapToFile("qrcode", r, shareCard);

            final String writeUri = r;
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    File file = new File(writeUri);
                    Uri u;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        u = FileProvider.getUriForFile(App.ins,
                                "air.example.game.pool.billiards.online.fileProvider", file);
                    }
                    else {
                        u = Uri.fromFile(file);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    // Read permission on the content URI is granted to the viewer that handles
                    // this intent.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(u, "image/*");

                    App.ins.currentActivity.startActivity(intent);
                }
            });
            break;

        case 1302: // 显示截屏
            final String path = p[0];
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    File file = new File(path);
                    Uri u;
                    // Same viewer launch as case 1301, but for an existing file path supplied in
                    // p[0].
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        u = FileProvider.getUriForFile(App.ins,
                                "air.example.game.pool.billiards.online.fileProvider", file);
                    }
                    else {
                        u = Uri.fromFile(file);
                    }
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(u, "image/*");

                    App.ins.currentActivity.startActivity(intent);
                }
            });
            break;

        case 1401: // 写入数据
            SharedPreferences pre = App.ins.getSharedPreferences("data", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            // Stores p[1] under key p[0] in the "data" file that case 1402 reads back; commit
            // writes before returning.
            editor.putString(p[0], p[1]);
            editor.commit();
            break;

        case 1402: // 读取数据
            pre = App.ins.getSharedPreferences("data", Activity.MODE_PRIVATE);
            // A missing key yields null, which the final return turns into "".
            r = pre.getString(p[0], null);
            break;

        case 1500: // 设置屏幕常亮
            final int flag = Integer.parseInt(p[0]);
            App.ins.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Only the value 1 turns keep-screen-on on; any other integer clears the flag.
                    if (flag == 1) {
                        App.ins.currentActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    else {
                        App.ins.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
            break;

        case 1501: // 获取内存状态
            // Runtime values are bytes converted to megabytes, so 268435456 bytes becomes 256.00.
            // String.format uses the default locale, so the decimal separator may be a comma.
            float max_mem = (float)(Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024));
            float total_mem = (float)(Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024));
            float free_mem = (float)(Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024));
            r = String.format("%.2f | %.2f | %.2f", max_mem, total_mem, free_mem);
            break;

        case 1600: // 去购买商品
            String sku1 = p[0];
            String developerPayload1 = p[1];
            MainViewCocos mainViewCocos = (MainViewCocos)App.ins.currentActivity;
            String err1 = null;

            if (mainViewCocos.mService == null) {
                err1 = "Google Play is null";
            }
            else {
                try {
                    mainViewCocos.mService.consumePurchase(3, mainViewCocos.getPackageName(),
                            "PURCHASE_TOKEN_PLACEHOLDER");
                    // The buy intent is requested at billing API version 3 for an "inapp" item,
                    // with p[1] passed as the developer payload.
                    Bundle buyIntentBundle = mainViewCocos.mService.getBuyIntent(3, mainViewCocos.getPackageName(),
                            sku1, "inapp", developerPayload1);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Request code 1001 returns the purchase result to the activity's
                    // onActivityResult, not to this method, so r stays "".
                    mainViewCocos.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
                }
                catch (Throwable _e) {
                    err1 = _e.toString();
                }
            }

            // Any failure, including a null service, is shown as a long toast on the UI thread
            // instead of being returned to the caller.
            if (err1 != null) {
                final String msg = err1;
                App.ins.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(App.ins.currentActivity, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;

        case 1601: // 去订阅商品
            String sku2 = p[0];
            String developerPayload2 = p[1];
            mainViewCocos = (MainViewCocos)App.ins.currentActivity;
            String err2 = null;

            if (mainViewCocos.mService == null) {
                err2 = "Google Play is null";
            }
            else {
                try {
                    // Same flow as case 1600 but with item type "subs", and no consume call comes
                    // before it.
                    Bundle buyIntentBundle = mainViewCocos.mService.getBuyIntent(3, mainViewCocos.getPackageName(),
                            sku2, "subs", developerPayload2);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    mainViewCocos.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
                }
                catch (Throwable _e) {
                    err2 = _e.toString();
                }
            }

            if (err2 != null) {
                final String msg = err2;
                App.ins.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(App.ins.currentActivity, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }

            break;

        case 1602: // 是否订阅
            String sku3 = p[0];
            try {
                mainViewCocos = (MainViewCocos)App.ins.currentActivity;
                // A null service throws inside the try and is caught below, leaving r as "".
                Bundle ownedItems = mainViewCocos.mService.getPurchases(3,
                        mainViewCocos.getPackageName(), "subs", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // Any owned subscription returns "1", whether or not it matches sku3; an empty
                    // list gives "0". A nonzero response code leaves r as "".
                    r = purchaseDataList.size() == 0 ? "0" : "1";
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            break;

        case 1603: // 消耗商品
            String purchaseToken = p[0];
            final MainViewCocos _mainViewCocos = (MainViewCocos)App.ins.currentActivity;
            String err3 = null;

            if (_mainViewCocos.mService == null) {
                err3 = "Google Play is null";
            }
            else {
                try {
                    // Consumes the purchase named by the token in p[0]; only a thrown error is
                    // reported, shown as a toast.
                    _mainViewCocos.mService.consumePurchase(3, _mainViewCocos.getPackageName(), purchaseToken);
                }
                catch (Throwable _e) {
                    err3 = _e.toString();
                }
            }

            if (err3 != null) {
                final String msg = err3;
                App.ins.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(App.ins.currentActivity, msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
            break;

        }

        // Every case that sets no value, or sets null, makes the caller receive "".
        return r != null ? r : "";
    }

    /**
     * 创建分享名片
     * @param _title 标题
     * @param _url URL
     * @return 名片位图
     */
    public static Bitmap createShareCard(String _title, String _url) {
        // The same 2-pixel gap pads both text strips, whose height comes from the title's measured
        // bounds.
        int spacingPlus = 2;//空隙

        String title = _title;//标题
        String url = _url.replace("http://", "");//链接

        Bitmap qrcode = createQrCode(_url);

        //计算标题区域大小
        Paint titlePaint = new Paint();
        titlePaint.setTextAlign(Paint.Align.LEFT);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(24);
        Rect titleRect = new Rect();
        // getTextBounds gives a box whose top is negative, relative to the baseline; it is used
        // later to place each baseline.
        titlePaint.getTextBounds(title, 0, title.length(), titleRect);

        //计算URL区域大小
        Paint urlPaint = new Paint();
        urlPaint.setTextAlign(Paint.Align.LEFT);
        urlPaint.setColor(Color.BLUE);
        urlPaint.setTextSize(24);
        Rect urlRect = new Rect();
        urlPaint.getTextBounds(url, 0, url.length(), urlRect);

        //计算标题行高
        int titleLineHeight = titleRect.height() + spacingPlus;

        //创建并填充白背景
        //名片分为3个区域：标题、二维码、链接
        Bitmap bitmap = Bitmap.createBitmap(qrcode.getWidth(),
                qrcode.getHeight() + titleLineHeight + titleLineHeight, Bitmap.Config.RGB_565);
        // Fills the card with white before drawing, since the background is otherwise undefined.
        // RGB_565 has no alpha channel.
        bitmap.eraseColor(Color.WHITE);

        //计算坐标
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        // Text is centred horizontally. Text wider than the card gives a negative x and is clipped
        // at both edges.
        int titleX = (bitmapW - titleRect.width()) / 2;
        int titleY = (titleLineHeight - titleRect.height()) / 2;
        int urlX = (bitmapW - urlRect.width()) / 2;
        // The URL strip reuses titleLineHeight. With bounds 18 high, the line height is 20 and a
        // 256-high code gives a 296-high card, so the URL box starts at 276 and is then centred
        // within that strip.
        int urlY = bitmapH - titleLineHeight;
        urlY += (titleLineHeight - urlRect.height()) / 2;

        //在画布上绘制
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(qrcode, 0, titleLineHeight, null);//二维码
        // Subtracting the negative top moves the baseline down. With titleY 1 and top -17, text is
        // drawn at y 18, so glyphs start inside the title strip.
        canvas.drawText(title, titleX, titleY - titleRect.top, titlePaint);//标题
        canvas.drawText(url, urlX, urlY - urlRect.top, urlPaint);//链接

        return bitmap;
    }

    /**
     * 将两个位图融合
     * @param _top 上位图
     * @param _bottom 下位图
     * @param _bgColor 背景色
     * @return 位图
     */
    public static Bitmap tow2one(Bitmap _top, Bitmap _bottom, int _bgColor) {
        int topW = _top.getWidth();
        int topH = _top.getHeight();
        int bottomW = _bottom.getWidth();
        int bottomH = _bottom.getHeight();

        // The bottom image is centred. A 720-wide top with a 256-wide bottom gives x 232; a wider
        // bottom gives a negative x and is clipped.
        int bottomX = (topW - bottomW) / 2;

        // The output keeps the top image's width and stacks the heights, and _bgColor fills the
        // areas the bottom image does not cover.
        Bitmap bitmap = Bitmap.createBitmap(topW, topH + bottomH, Bitmap.Config.RGB_565);
        bitmap.eraseColor(_bgColor);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(_top, 0, 0, null);//上位图
        canvas.drawBitmap(_bottom, bottomX, topH, null);//下位图

        return bitmap;
    }

    /**
     * 位图转换为文件
     * @param _key 关键字
     * @param _path 路径
     * @param _bitmap 位图
     * @return 路径
     */
    @SuppressLint("CommitPrefEdits")
    public static String bitmapToFile(String _key, String _path, Bitmap _bitmap) {
        //文件写入
        try {
            // The "recent" file maps each key to the full path last saved under it, so each key
            // keeps one file on disk.
            SharedPreferences pre = App.ins.getSharedPreferences("recent", Activity.MODE_PRIVATE);

            //删除原图（保存的是完整路径）
            String beforePath = pre.getString(_key, "");
            if (!beforePath.isEmpty()) {
                File beforeFile = new File(beforePath);
                // The old file is deleted first. If the new path equals the old one, this removes
                // the same file that is rewritten below.
                beforeFile.delete();
            }

            //保存当前
            SharedPreferences.Editor editor = pre.edit();
            // The new path is recorded before the image is written, so after a failed write the
            // entry still points at the new path.
            editor.putString(_key, _path);
            editor.commit();

            //创建文件
            File file = new File(_path);
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG at quality 80 drops any alpha and is lossy.
            _bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            // Makes the file readable by all, not only the owner, so an external viewer can open
            // it.
            file.setReadable(true, false);

            return file.getAbsolutePath();
        }
        catch (Exception e) {
            Patch.trace("%s:%s", _key, e.toString());
            // On any exception the error is traced with the key, and "" is returned instead of a
            // path.
            return "";
        }
    }

    /**
     * 创建二维码
     * @param _content 内容
     * @return 位图
     */
    public static Bitmap createQrCode(String _content) {
        try {
            // Requests a 256 by 256 matrix; the matrix's own width is read back below and used for
            // both sides.
            BitMatrix bit = new QRCodeWriter().encode(_content,
                    BarcodeFormat.QR_CODE, 256, 256);
            int w = bit.getWidth();
            Bitmap bitmap = Bitmap.createBitmap(w, w, Bitmap.Config.RGB_565);
            for (int y = 0; y < w; y++) {
                for (int x = 0; x < w; x++) {
                    // Set modules become black pixels and the rest white, one setPixel call per
                    // pixel.
                    bitmap.setPixel(x, y, bit.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }

            return bitmap;
        }
        catch (Exception e) {
            // Encoding failures give null instead of a bitmap, so callers get no exception from
            // here.
            return null;
        }
    }
}
