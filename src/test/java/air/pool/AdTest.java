/*
 * Each test boots through ConfServer.bootGame on the shipped conf, sometimes edited by string
 * replacement, and then calls BridgeDispatcher.dispatch with method codes. It checks the answers,
 * the banner view and the AMIN, Lua and Cocos2dx log lines. The host field is set anew by each
 * test, and the helper dispatch steps it after every call.
 */
package air.pool;

import static air.pool.ConfServer.assetConfJson;
import static air.pool.ConfServer.bootGame;
import static air.pool.ConfServer.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.ads.AdActivity;

import ex.BridgeDispatcher;
import ex.view.MainViewCocos;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Lua call expected when a rewarded show yields no reward: empty type and value 0.
     */
    private static final String REWARD_NONE = "NativeBridgeCocosOnRewardAd({\"name\":\"rewarded\",\"type\":\"\",\"value\":0})";
    private Host host;

    /**
     * Three steps after each call let the ad code's main-thread work, and any activity it starts,
     * happen before the assertions.
     */
    private String dispatch(int method, String param) {
        String answer = BridgeDispatcher.dispatch(method, param);
        for (int i = 0; i < 3; i++) host.step();
        return answer;
    }

    private static List<String> loads() {
        // Sorted, so the check does not depend on which unit logged its load first.
        return logs("AMIN").stream().filter(msg -> msg.startsWith("[AD] load")).sorted().collect(Collectors.toList());
    }

    private static void secondRun() {
        // A runTimes of 1 in the boot preferences makes the next boot count as a later run, which
        // the launch-ad tests rely on.
        RuntimeEnvironment.getApplication().getSharedPreferences("boot", 0).edit().putInt("runTimes", 1).commit();
    }

    @Test
    public void theGameViewLoadsEachUnitOnceAndShowsTheBannerAtTheTopOnAsk() throws Exception {
        host = bootGame(assetConfJson());
        // On a first run no launch ad is chosen.
        assertNull(host.app.g.launchAdName);
        assertEquals(Arrays.asList("[AD] load-1:banner", "[AD] load:interstitial", "[AD] load:rewarded"), loads());
        assertTrue(logs("Lua").contains("NativeBridgeCocosOnLoadedAd(rewarded-1)"));
        View banner = host.app.g.ad.getViewBy("banner");
        MainViewCocos game = (MainViewCocos) host.current();
        // The banner sits in a container two levels under the game view's content view.
        assertSame(game.findViewById(android.R.id.content), banner.getParent().getParent());
        assertEquals(View.GONE, banner.getVisibility());

        // 501 answers '1' and shows the banner; 502 below hides it again.
        assertEquals("1", dispatch(501, "banner"));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getTop());
        // Showing a banner does not pause the engine, unlike the interstitial in the next test.
        assertFalse(logs("Cocos2dx").contains("pause"));
        // The interstitial is refused with '0' while the banner is up, and accepted once 502 has
        // hidden the banner.
        assertEquals("0", dispatch(501, "interstitial"));
        dispatch(502, "banner");
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals("1", dispatch(501, "interstitial"));
    }

    @Test
    public void anInterstitialCoversAndPausesTheGameAndHoldsOffOtherAdsUntilItCloses() throws Exception {
        host = bootGame(assetConfJson());
        MainViewCocos game = (MainViewCocos) host.current();
        assertEquals("1", dispatch(501, "interstitial"));
        // Showing an interstitial puts an AdActivity in front of the game view.
        assertTrue(host.current() instanceof AdActivity);
        assertTrue(logs("Cocos2dx").contains("pause"));
        // While it is up, a rewarded show is refused and Lua is told at once that there is no
        // reward.
        assertEquals("0", dispatch(501, "rewarded"));
        assertTrue(logs("Lua").contains(REWARD_NONE));
        // When the AdActivity finishes, Host.step pops it and the game view comes back, which Lua
        // hears as NativeBridgeCocosOnAppResume.
        assertTrue(host.runUntil(() -> logs("Lua").contains("NativeBridgeCocosOnAppResume()"), 5000));
        assertSame(game, host.current());
        List<String> engine = logs("Cocos2dx");
        // The engine's last event must be resume, so nothing paused it again afterwards.
        assertEquals("resume", engine.get(engine.size() - 1));
        // The && means the rewarded unit is asked only on steps where three load lines are logged;
        // the wait ends once it answers '1', so other ads are accepted again after the
        // interstitial closed.
        assertTrue(host.runUntil(() -> loads().size() == 3 && BridgeDispatcher.dispatch(501, "rewarded").equals("1"), 5000));
    }

    @Test
    public void aRewardedAdReportsItsRewardWhenItCloses() throws Exception {
        host = bootGame(assetConfJson());
        assertEquals("1", dispatch(501, "rewarded"));
        // The reward is reported only when the ad closes, so it is awaited across steps rather
        // than checked right after the call.
        assertTrue(host.runUntil(() -> logs("Lua").contains(
                "NativeBridgeCocosOnRewardAd({\"name\":\"rewarded\",\"type\":\"reward\",\"value\":1})"), 5000));
        // A rewarded ad that paid out never sends the no-reward call.
        assertFalse(logs("Lua").contains(REWARD_NONE));
    }

    @Test
    public void unknownAndRandZeroUnitsAnswerNothing() throws Exception {
        // With the interstitial's rand set to 0.0, that unit answers an empty string, just as an
        // unknown name does, and is never shown.
        host = bootGame(assetConfJson().replace("\"ids\":[\"interstitial-1\"],\"rand\":1.0", "\"ids\":[\"interstitial-1\"],\"rand\":0.0"));
        assertEquals("", dispatch(501, "interstitial"));
        assertEquals("", dispatch(501, "nothing"));
        assertFalse(logs("AMIN").contains("[AD] show:interstitial"));
    }

    @Test
    public void aUnitThatFailedToLoadIsLoadedAgainOnTheNextShow() throws Exception {
        // An empty unit id makes the interstitial fail to load.
        host = bootGame(assetConfJson().replace("[\"interstitial-1\"]", "[\"\"]"));
        assertEquals("0", dispatch(501, "interstitial"));
        // Two failure lines: one from the boot load and one from the reload that the show
        // triggers.
        assertEquals(2, logs("AMIN").stream().filter(msg -> msg.equals("[AD] interstitial load fail:1")).count());
    }

    @Test
    public void theLaunchAdIsLoadedFromTheSecondRunUntilLuaTurnsItOff() throws Exception {
        secondRun();
        host = bootGame(assetConfJson());
        // On a later run the conf's launch entry becomes the launch ad and is loaded along with
        // the other units.
        assertEquals("launch", host.app.g.launchAdName);
        assertEquals("[AD] load:launch", loads().get(1));
        // 503 with '0' turns the launch ad off both in G and in the saved boot preferences, so the
        // next boot skips it.
        dispatch(503, "0");
        assertFalse(host.app.g.isAllowLaunchAd);
        assertFalse(host.app.getSharedPreferences("boot", 0).getBoolean("isAllowLaunchAd", true));

        Thread.sleep(1500); // the first boot's threads have ended: a later boot
        // Clearing the log makes loads() see only the second boot's lines.
        ShadowLog.clear();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
        assertFalse(loads().contains("[AD] load:launch"));
    }

    @Test
    public void bootWaitsForTheLaunchAdUpToMaxPreLoadMs() throws Exception {
        secondRun();
        // uptimeMillis follows the looper clock that Host.step advances, so the wait is measured
        // in stepped time.
        long start = SystemClock.uptimeMillis();
        // maxPreLoadMs is cut to 600 and the launch unit gets an empty id, which fails to load, so
        // boot waits the full 600 ms before going on.
        host = bootGame(assetConfJson().replace("\"maxPreLoadMs\":3000", "\"maxPreLoadMs\":600")
                .replace("\"launch\":\"interstitial\"", "\"launch\":{\"type\":2,\"ids\":[\"\"],\"rand\":1.0}"));
        assertTrue(SystemClock.uptimeMillis() - start >= 600);
    }
}
