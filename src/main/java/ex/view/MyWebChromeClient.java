/*
 * A WebChromeClient that only keeps the activity it was built for in _activity.
 */
package ex.view;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The page view's chrome client, created for its activity.
 */
public class MyWebChromeClient extends WebChromeClient
{
    Activity _activity;

    public MyWebChromeClient(Activity p_Activity)
    {
        _activity = p_Activity;
    }
}
