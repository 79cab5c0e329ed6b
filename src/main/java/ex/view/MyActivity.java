/*
 * Activities built on this class write themselves into App.ins.currentActivity on both onStart and
 * onResume, so the field follows whichever one last came to the front.
 */
package ex.view;

import air.pool.App;

import android.app.Activity;

import ex.G;

/**
 * Base of the app's plain activities: holds the shared globals and becomes the current activity
 * when it comes to the front.
 */
public class MyActivity extends Activity
{
    public G _g;

    @Override
    protected void onStart()
    {
        super.onStart();
        App.ins.currentActivity = this;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        App.ins.currentActivity = this;
    }
}
