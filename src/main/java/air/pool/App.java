/*
 * Keeps one instance reachable through ins, which onCreate sets along with the shared G object.
 * Activities register through addActivity. currentActivity records the one in front, and exit()
 * finishes every registered activity and then kills its own process.
 */
package air.pool;

import android.app.Activity;
import android.app.Application;

import ex.G;

import java.util.ArrayList;

/**
 * The application: holds the app-wide state and the activities that exit() closes.
 */
public class App extends Application
{
    public static App ins;
    public G g;
    public Activity currentActivity;
    public int wantExitCount = 0;
    /**
     * Only addActivity adds to this list, and exit() empties it after finishing each entry.
     */
    ArrayList<Activity> _activities = new ArrayList<Activity>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        ins = this;
        g = new G();
    }

    public void addActivity(Activity p_Activity)
    {
        _activities.add(p_Activity);
    }

    public void exit()
    {
        for (Activity it : _activities)
            it.finish();
        _activities.clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
