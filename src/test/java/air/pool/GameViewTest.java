/*
 * Robolectric tests of how the game activity behaves across its lifecycle and the back key. Host
 * drives activity controllers and lists the activities they start. ConfServer serves the conf and
 * keeps the log lines each tag wrote. count and noDieHits read those logs so each test can check
 * exactly how often Lua was called or an exit was reported.
 */
package air.pool;

import static air.pool.ConfServer.assetConfJson;
import static air.pool.ConfServer.bootGame;
import static air.pool.ConfServer.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alib.Language;

import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;

import ex.view.BootView;
import ex.view.MainViewCocos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    /**
     * Counts only lines that equal the message exactly, so a line with extra text around the same
     * call is not counted.
     */
    private static long count(String tag, String message) {
        return logs(tag).stream().filter(message::equals).count();
    }

    /**
     * Counts analytics hits that report an app exit from the given source while on mainView and
     * carry no "&cs=" parameter; each test expects exactly one, so a second report from another
     * path would fail it.
     */
    private static long noDieHits(String from) {
        return logs("Analytics").stream().filter(hit -> hit.contains("&utc=app_exit") && hit.contains("&utl=" + from)
                && hit.contains("&utv=mainView") && !hit.contains("&cs=")).count();
    }

    @Test
    public void aGameViewWithoutAppStateSendsTheUserToBoot() throws Exception {
        // The server stays open for the whole test, because both the boot screen and the second
        // game launch need the conf it serves.
        try (ConfServer server = new ConfServer().conf(assetConfJson())) {
            Host host = new Host();
            // The game is started directly, without going through boot first, so it has no app
            // state.
            MainViewCocos game = (MainViewCocos) host.start(new Intent(host.app, MainViewCocos.class));
            // One step lets the game react to its missing state; activities.get(1) is then the
            // first activity it started after itself.
            host.step();
            assertTrue(game.isFinishing());
            assertTrue(host.activities.get(1).get() instanceof BootView);
            // Boot must go on to start a new game activity, not show the finished one again,
            // within 10000 of the run loop.
            assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos && host.current() != game, 10000));
        }
    }

    @Test
    public void focusBackAfterAStopResumesLuaOnce() throws Exception {
        Host host = bootGame(assetConfJson());
        ActivityController<?> game = host.top();
        // Focus, then a full stop, then restart and focus again: this path has to resume Lua.
        game.windowFocusChanged(true).pause().stop();
        game.restart().start().resume().windowFocusChanged(true);
        // Losing and regaining focus without a stop in between must not resume Lua a second time,
        // which is why the count below is exactly 1.
        game.windowFocusChanged(false).windowFocusChanged(true);
        game.pause().stop();
        host.step();
        assertEquals(1, count("Lua", "NativeBridgeCocosOnAppResume()"));
        // The closing pause and stop must report exactly one exit, with onStop as its source.
        assertEquals(1, noDieHits("onStop"));
    }

    @Test
    public void backHintsThenAsksLuaThenHintsThenExits() throws Exception {
        Host host = bootGame(assetConfJson());
        MainViewCocos game = (MainViewCocos) host.current();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back only shows the hint toast Language.id(2).
        game.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(Language.id(2), ShadowToast.getTextOfLatestToast());
        // The second back asks Lua through NativeBridgeCocosOnAppExit instead of exiting.
        game.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        host.step();
        assertEquals(1, count("Lua", "NativeBridgeCocosOnAppExit()"));
        // Cleared so the next assertion sees a new toast and not the one from the first press.
        ShadowToast.reset();
        game.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals(Language.id(2), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The fourth back kills the process and finishes both the game and the first activity, and
        // reports one exit from onKeyUp.
        game.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        host.step();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(game.isFinishing() && host.activities.get(0).get().isFinishing());
        assertEquals(1, noDieHits("onKeyUp"));
    }
}
