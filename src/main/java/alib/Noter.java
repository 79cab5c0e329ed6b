/*
 * Posts a notification with a title, text, launcher icon and tap intent, and the notification
 * clears itself when tapped. Ids come from a shared counter, so each call adds a notification
 * instead of replacing the previous one; failures are logged via Patch.trace.
 */
package alib;

import air.pool.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class Noter {
    /**
     * Incremented after each post, so ids run 0, 1, 2 and so on for the life of the process.
     */
    private static int number = 0; //notification id

    //-----------------------------------------------------------|
    //@formatter:off
    public static void pushMessage(Context p_Context, String p_strMessage, String p_strTitle, PendingIntent p_pi)
    {
        try
        {
            Notification.Builder nbb = new Notification.Builder(p_Context)
                    .setContentIntent(p_pi)
                    .setAutoCancel(true)
                    .setContentTitle(p_strTitle)
                    .setContentText(p_strMessage)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(System.currentTimeMillis());
            // build() does not exist before API 16, so getNotification is used there.
            Notification n = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? nbb.getNotification() : nbb.build();
            ((NotificationManager) p_Context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(number++, n);
        } catch (Exception ex)
        {
            Patch.trace("pushMessage:%s", ex.toString());
        }
    }
    //@formatter:on
}
