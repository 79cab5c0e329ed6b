/*
 * Each test boots on the shipped conf and calls BridgeDispatcher.dispatch by method code. The
 * helper joins the parts with the separator and steps once. Answers are checked directly, and side
 * effects are read from the Analytics and AMIN logs, toasts, window flags, ShadowProcess and
 * Host.outside.
 */
package air.pool;

import static air.pool.ConfServer.assetConfJson;
import static air.pool.ConfServer.bootGame;
import static air.pool.ConfServer.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.WindowManager;

import ex.BridgeDispatcher;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String SEP = "```WXD&3LEE`";
    private Host host;

    private String dispatch(int method, String... parts) {
        // Parts are joined with the separator into the single string dispatch takes: 'cat', 'act',
        // 'label' become cat, separator, act, separator, label.
        String answer = BridgeDispatcher.dispatch(method, String.join(SEP, parts));
        host.step();
        return answer;
    }

    @Test
    public void statsGoOnTheTrackersBootMade() throws Exception {
        host = bootGame(assetConfJson());
        // 601 sets the screen name, which the following hits carry as &cd.
        dispatch(601, "GAME");
        dispatch(602, "cat", "act", "label");
        dispatch(603, "boom");
        dispatch(604, "c", "v", "l", "12");
        dispatch(605, "c", "v", "l", "34");
        // Fields shared by the first four hits; the 605 timing hit carries neither &cd nor &cs.
        String google = "&ate=1, &cd=GAME, &cs=googleplay, ";
        // Each hit is logged as a map, and the expected strings list its keys in sorted order.
        assertTrue(logs("Analytics").containsAll(Arrays.asList(
                "{" + google + "&t=screenview, &tid=UA-00000000-1}",
                "{" + google + "&ea=act, &ec=cat, &el=label, &t=event, &tid=UA-00000000-1}",
                "{" + google + "&exd=boom, &t=exception, &tid=UA-00000000-1}",
                "{" + google + "&t=timing, &tid=UA-00000000-1, &utc=c, &utl=l, &utt=12, &utv=v}",
                "{&ate=1, &t=timing, &tid=UA-00000000-1, &utc=c, &utl=l, &utt=34, &utv=v}")));
        // The time part of 604 must parse as a number; 'soon' makes the NumberFormatException
        // escape dispatch.
        assertThrows(NumberFormatException.class, () -> dispatch(604, "c", "v", "l", "soon"));
    }

    @Test
    public void infoCalls() throws Exception {
        host = bootGame(assetConfJson());
        // 2 writes its parameter as an AMIN trace line, and 3 echoes it after 'test success:'.
        dispatch(2, "a trace line at 50%");
        assertTrue(logs("AMIN").contains("a trace line at 50%"));
        assertEquals("test success:x", dispatch(3, "x"));

        // 4 answers a JSON object of boot values.
        JSONObject argv = new JSONObject(dispatch(4, ""));
        // p is 720 here, the same value $GP and $GEP expand to below.
        assertEquals(720, argv.getInt("p"));
        assertEquals("en-US", argv.getString("locale"));
        assertEquals("googleplay", argv.getString("chan"));
        assertEquals(0, argv.getInt("runTimes"));
        assertFalse(argv.getBoolean("isFakeMode"));
        assertEquals(11, argv.getInt("appNo"));
        assertEquals(1.0, argv.getDouble("appVer"), 0);

        // 5 fills in each $ placeholder of the template. The regex expects the three hosts to be
        // the conf server's address and $DT to be eight digits, an underscore, then six digits.
        String url = dispatch(5, "$SYS/$CN/$PN/$ID/$NO/$AV/$CV/$I6/$I3/$DT/$remoteConfHost/$webHost/$cdnHost/$GP/$GEP");
        String web = ConfServer.HOST;
        assertTrue(url, url.matches("android/googleplay/air\\.pool/1/11/1\\.0/1/en/US/\\d{8}_\\d{6}/"
                + web + "/" + web + "/" + web + "/720/720"));

        assertEquals("android", dispatch(1000, "sysName"));
        assertEquals("googleplay", dispatch(1000, "chanName"));
        assertEquals("air.pool", dispatch(1000, "packageName"));
        assertEquals("1.0", dispatch(1000, "ver"));
        // networkType is 1 or 2, depending on the connection Robolectric reports.
        assertTrue(dispatch(1000, "networkType").matches("[12]"));
        // Unknown keys, and method 1001, answer an empty string.
        assertEquals("", dispatch(1000, "other"));
        assertEquals("", dispatch(1001, ""));
        // 1501 answers three numbers with two decimals each, joined by ' | '.
        assertTrue(dispatch(1501, "").matches("\\d+\\.\\d\\d \\| \\d+\\.\\d\\d \\| \\d+\\.\\d\\d"));
    }

    @Test
    public void aFakeVersionForTheChannelSetsFakeMode() throws Exception {
        // A fakeVer of 1.0 instead of 0.0 for the googleplay channel turns fake mode on.
        host = bootGame(assetConfJson().replace("\"fakeVer\":{\"googleplay\":0.0}", "\"fakeVer\":{\"googleplay\":1.0}"));
        assertTrue(new JSONObject(dispatch(4, "")).getBoolean("isFakeMode"));
    }

    @Test
    public void screenCalls() throws Exception {
        host = bootGame(assetConfJson());
        dispatch(400, "hello");
        // 400 shows its parameter as a toast.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // 1500 with '1' sets FLAG_KEEP_SCREEN_ON, and with '0' clears it.
        dispatch(1500, "1");
        assertEquals(keepOn, host.current().getWindow().getAttributes().flags & keepOn);
        dispatch(1500, "0");
        assertEquals(0, host.current().getWindow().getAttributes().flags & keepOn);
        // 900 kills the process; ShadowProcess records the kill instead of ending the run.
        dispatch(900, "");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void storeAndLinks() throws Exception {
        host = bootGame(assetConfJson());
        // 700 and 800 both open the store page for this package, and 1101 opens the given address;
        // all three land in outside in call order.
        dispatch(700, "");
        dispatch(800, "");
        dispatch(1101, "http://localhost:18080/page");
        assertEquals("market://details?id=air.pool", host.outside.get(0).getDataString());
        assertEquals("market://details?id=air.pool", host.outside.get(1).getDataString());
        assertEquals("http://localhost:18080/page", host.outside.get(2).getDataString());
    }

    @Test
    public void keyValueData() throws Exception {
        host = bootGame(assetConfJson());
        // 1401 stores a value under a key and 1402 reads it back, with an empty string for a key
        // never stored.
        dispatch(1401, "best", "42");
        assertEquals("42", dispatch(1402, "best"));
        assertEquals("", dispatch(1402, "never"));
    }
}
