/*
 * A run builds one Host after Robolectric has created the application, calls launch(), then moves
 * time on with step() or runUntil(). The activities list works as a back stack whose last
 * controller is the front screen, and only start() and step() push or pop it. Printing keeps two
 * cursors, _logsSeen into ShadowLog's list and _lastScreen, so each log line and each distinct
 * screen state is printed once.
 */
package air.pool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part under Robolectric: binds the unpaid store stand-in as the device's store would,
 * starts the launcher activity, runs the main looper in real time and creates each activity of this
 * app that the app starts, stopping the one it covers. When the top activity finishes over a live
 * one, it destroys the top one and brings back the one below, as the device does. Intents for other apps are kept in
 * {@link #outside}. With {@link #print} on, it prints each screen's texts, dialogs, toasts and the
 * app's trace lines (Log tags AMIN, Lua and Analytics) as they change.
 */
public class Host {
    /**
     * The application Robolectric created; App.onCreate has already set App.ins before the
     * constructor reads it.
     */
    public final App app;
    /**
     * Back stack of activity controllers, oldest first; top() is the last one.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Intents that resolve to no activity of this package, in the order they were started; runs
     * read their data strings.
     */
    public final List<Intent> outside = new ArrayList<>();
    public boolean print = false;
    /**
     * Index of the next ShadowLog entry that show() has not yet looked at.
     */
    private int _logsSeen = 0;
    /**
     * Last printed screen line; show() prints only when the new one differs from it.
     */
    private String _lastScreen = "";

    public Host() {
        app = (App) App.ins;
        // Cleared first so FileProvider works out its paths afresh for this run instead of reusing
        // a cache from an earlier one.
        newProcess();
        // An intent with this action and package is answered by binding to an UnpaidStore under
        // that component name, so the app can bind to a store with no store app installed.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "UnpaidStore"), new UnpaidStore(app));
    }

    /** A process starts with no FileProvider paths cached; Robolectric keeps statics between runs. */
    private static void newProcess() {
        try {
            // sCache is FileProvider's private static map, reachable only by reflection; if the
            // field is missing, the run fails with IllegalStateException.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity that the manifest names. */
    public Activity launch() {
        // The launch intent goes through start(), so it gets the same resolving and stacking as
        // any other intent.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts and resumes the activity of this app that the intent names. */
    public Activity start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // An intent that another package handles, or that nothing handles, is only recorded: no
        // activity is built and the caller gets null.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
            outside.add(intent);
            say("[intent] " + intent);
            return null;
        }
        if (!activities.isEmpty()) {
            // A front activity that is already finishing is not paused or stopped here.
            Activity below = current();
            if (!below.isFinishing()) top().pause().stop();
        }
        try {
            // The class comes from the resolved ActivityInfo, so intents given by action and
            // intents given by component both reach the right class.
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // Only create() runs before the controller joins the stack, so the show() right after
            // already sees the new activity as current, with the views its onCreate made.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            activities.add(controller);
            if (print) show();
            // The rest of the lifecycle follows the device's order, ending with visible(), which
            // attaches the window as the device does when the activity is drawn.
            controller.start().postCreate(null).resume().visible();
            if (print) show();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public ActivityController<? extends Activity> top() {
        // Throws on an empty stack; current() checks for that first.
        return activities.get(activities.size() - 1);
    }

    public Activity current() {
        return activities.isEmpty() ? null : top().get();
    }

    /** One step of real time: runs what is due on the main looper, then starts what was started. */
    public void step() {
        // Runs the main-looper tasks that fall due within the next 20 ms of the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // The sleep gives background threads real time to post their results. Example: a 10000
            // ms runUntil gets at most about 1000 steps, which move the looper clock about 20 s.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (print) show();
        Intent next;
        // Activities the app started during this step are built now, each on top of the one
        // before.
        while ((next = shadowOf(app).getNextStartedActivity()) != null)
            start(next);
        int n = activities.size();
        // Pops only when the front activity is finishing and the one under it is alive; with a
        // single activity, a finishing screen stays in place.
        if (n > 1 && current().isFinishing() && !activities.get(n - 2).get().isFinishing()) {
            top().pause().stop().destroy();
            activities.remove(n - 1);
            // windowFocusChanged(true) tells the uncovered activity it has focus again, as the
            // device does once the top window closes.
            top().restart().resume().windowFocusChanged(true); // restart() starts it too
            if (print) show();
        }
    }

    /** Steps until the condition holds; false when the time limit passes first. */
    public boolean runUntil(BooleanSupplier done, long limitMs) {
        // The limit is wall-clock time, not looper time, and the condition is checked before each
        // step, so a condition that already holds returns true without a step.
        long end = System.currentTimeMillis() + limitMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /** The texts the current screen shows, joined by " | ". */
    public String screenText() {
        Activity activity = current();
        if (activity == null) return "";
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        // Example: visible TextViews A and B under a BootView give 'BootView: A | B'; hidden ones
        // are left out.
        return activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // Only each TextView's own visibility is checked, so the children of a hidden ViewGroup
        // are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private void show() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Walks only the entries added since the last call, so each log line is printed at most
        // once.
        for (; _logsSeen < logs.size(); _logsSeen++) {
            ShadowLog.LogItem item = logs.get(_logsSeen);
            boolean ours = item.tag.equals("AMIN") || item.tag.equals("Lua") || item.tag.equals("Analytics");
            // Lines starting with five dashes are dropped even under these tags.
            if (ours && !item.msg.startsWith("-----")) say("[" + item.tag + "] " + item.msg);
        }
        String screen = screenText();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is looked at, and only while it is showing.
        if (dialog != null && dialog.isShowing()) screen += " || dialog: " + shadowOf(dialog).getMessage();
        // The latest toast is read whether or not it is still on screen, so once a toast has been
        // shown it stays in every later line.
        if (ShadowToast.getLatestToast() != null) screen += " || toast: " + ShadowToast.getTextOfLatestToast();
        if (!screen.equals(_lastScreen)) say("[screen] " + (_lastScreen = screen));
    }

    private static void say(String line) {
        // Line breaks become ' / ' so each printed entry stays on one line.
        System.out.println(line.replace("\r\n", " / ").replace("\n", " / "));
    }
}
