/*
 * Tests the reminder and update notifications. boot() launches the app with shadows on the alarm
 * and notification services. fire() triggers alarms by their request code: 1 is the boot reminder
 * and 2 the update check. waitForNotification runs the loop until a given number of notifications
 * exists.
 */
package air.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import alib.Timer;

import ex.view.MainViewCocos;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * The shipped conf with appVer raised to 2.0, so the update check sees a newer version than
     * the installed 1.0.
     */
    private static final String NEWER = ConfServer.assetConfJson().replace("\"appVer\":1.0", "\"appVer\":2.0");

    private Host host;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;

    /**
     * Fires every scheduled alarm whose PendingIntent carries tid as its request code; this code
     * is the timer id given to Timer.
     */
    private void fire(int tid) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == tid) alarms.fireAlarm(alarm);
    }

    /**
     * Waits up to 5000 for exactly count notifications and returns the latest one, since they pile
     * up across fires.
     */
    private Notification waitForNotification(int count) {
        assertTrue(host.runUntil(() -> notes.size() == count, 5000));
        List<Notification> all = notes.getAllNotifications();
        return all.get(all.size() - 1);
    }

    /**
     * The intent a tap on the notification would send.
     */
    private Intent opens(Notification note) {
        return shadowOf(note.contentIntent).getSavedIntent();
    }

    /**
     * The shadows are taken before launch, so alarms scheduled during boot can be seen and fired.
     */
    private void boot() {
        host = new Host();
        alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
    }

    @Test
    public void theBootsReminderShowsItsMessageAndOpensTheApp() {
        boot();
        fire(1);
        Notification note = waitForNotification(1);
        assertEquals("Pool", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("We miss you(come back for a game)", note.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens the boot screen, not the game directly.
        assertEquals("ex.view.BootView", opens(note).getComponent().getClassName());
    }

    @Test
    public void aDeletedReminderStartsAgainWhenNotCovering() {
        Timer.start(true, 0, 60, "a");
        // Deleting timer 1 right after starting it leaves no alarm scheduled.
        Timer.del(1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Timer.start(false, 0, 60, "b");
        // An interval of 60 is scheduled as 60000 ms, so the interval is given in seconds.
        assertEquals(60000, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void theUpdateAlarmTellsOfANewerVersion() throws Exception {
        boot();
        try (ConfServer server = new ConfServer().conf(NEWER)) {
            // No store app is installed, so the link is the direct apk download carrying no, chan
            // and the new ver.
            fire(2);
            Notification note = waitForNotification(1);
            assertEquals("New version 2.0(tap to update)", note.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("http://localhost:18080/app/pool.apk?no=11&chan=googleplay&ver=2.0", opens(note).getDataString());

            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            // Once the store package is installed, the same alarm links to the store's details
            // page instead.
            shadowOf(host.app.getPackageManager()).installPackage(store);
            fire(2);
            assertEquals("market://details?id=air.pool", opens(waitForNotification(2)).getDataString());

            // The served conf now has the same version as the app, so a third fire must not add a
            // notification; 50 steps give it time to try.
            server.conf(ConfServer.assetConfJson());
            fire(2);
            for (int i = 0; i < 50; i++) host.step();
            assertEquals(2, notes.size());
        }
    }
}
