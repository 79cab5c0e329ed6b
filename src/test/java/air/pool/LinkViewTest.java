/*
 * Tests the in-app web page screen. It is started with a url and a title, and the tests check four
 * things: the page loads under that title; links open in the same web view; the "app" JavaScript
 * interface answers; back and the up button both close the screen.
 */
package air.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.KeyEvent;

import ex.view.LinkView;
import ex.view.MyJavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LinkViewTest {
    /**
     * Both extras are read by LinkView: "url" is what the web view loads and "title" becomes the
     * action bar title.
     */
    private LinkView open(Host host) {
        Intent intent = new Intent(host.app, LinkView.class)
                .putExtra("url", ConfServer.HOST + "/page.html").putExtra("title", "Rules");
        return (LinkView) host.start(intent);
    }

    @Test
    public void thePageLoadsUnderItsTitleKeepsLinksInsideAndReachesTheApp() {
        LinkView link = open(new Host());
        ShadowWebView web = shadowOf(link._webView);
        assertEquals(ConfServer.HOST + "/page.html", web.getLastLoadedUrl());
        ActionBar bar = link.getActionBar();
        assertEquals("Rules", bar.getTitle());
        // The up arrow is shown only when the DISPLAY_HOME_AS_UP bit is set in the display
        // options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A true result means the client handled the link itself and loaded it in the same web
        // view, which the next assertion confirms.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(link._webView, ConfServer.HOST + "/next.html"));
        assertEquals(ConfServer.HOST + "/next.html", web.getLastLoadedUrl());
        // The object registered under "app" answers test("a") with "a123".
        assertEquals("a123", ((MyJavascriptInterface) web.getJavascriptInterface("app")).test("a"));
    }

    @Test
    public void backAndUpClose() {
        Host host = new Host();
        LinkView link = open(host);
        assertFalse(link.isFinishing());
        // Back on key down finishes the screen at once, with no web history step in between.
        link.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(link.isFinishing());
        // A second screen on the same host checks the other close path, the home (up) menu item.
        LinkView again = open(host);
        assertTrue(again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(again.isFinishing());
    }
}
