/*
 * Each test boots into the game view, whose mService is the UnpaidStore that Host binds. Bridge
 * methods 1600 to 1603 then act on it. Buy requests are read back from the game view's last
 * IntentSender request, purchase results are fed through callOnActivityResult, and the outcome is
 * checked in toasts and the Lua log.
 */
package air.pool;

import static air.pool.ConfServer.assetConfJson;
import static air.pool.ConfServer.bootGame;
import static air.pool.ConfServer.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.UnpaidStore;

import ex.BridgeDispatcher;
import ex.view.MainViewCocos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Separator between the parts of one dispatch parameter, the same one BridgeTest uses.
     */
    private static final String SEP = "```WXD&3LEE`";
    private Host host;
    private MainViewCocos game;

    private void boot() throws Exception {
        host = bootGame(assetConfJson());
        game = (MainViewCocos) host.current();
    }

    private String dispatch(int method, String param) {
        String answer = BridgeDispatcher.dispatch(method, param);
        // One step lets the work the call posted to the main thread run.
        host.step();
        return answer;
    }

    private Intent buyIntent() {
        // The game view's last startIntentSenderForResult; request code 1001 is also the code fed
        // to onActivityResult below.
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        // The intent inside the PendingIntent is the buy screen's; its extras carry what was asked
        // for.
        return shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
    }

    @Test
    public void buyAndSubscribeStartTheStoresBuyScreen() throws Exception {
        boot();
        // Binding at boot reached the UnpaidStore that Host registered.
        assertTrue(game.mService instanceof UnpaidStore);
        dispatch(1600, "coins" + SEP + "payload1");
        // 1600 buys as inapp and 1601 as subs; the part before the separator is the sku and the
        // part after it is the payload.
        assertEquals("inapp", buyIntent().getStringExtra("type"));
        assertEquals("coins", buyIntent().getStringExtra("sku"));
        dispatch(1601, "vip" + SEP + "payload2");
        assertEquals("subs", buyIntent().getStringExtra("type"));
        assertEquals("payload2", buyIntent().getStringExtra("developerPayload"));
        assertNull(ShadowToast.getLatestToast());
        // 1602 answers '0' for the subscription, and 1603 raises no toast.
        assertEquals("0", dispatch(1602, "vip"));
        dispatch(1603, "token");
        assertNull(ShadowToast.getLatestToast());

        // An empty sku makes the call fail, and the exception's text is shown as a toast.
        dispatch(1600, "" + SEP + "payload");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.NullPointerException"));
    }

    @Test
    public void withNoStoreEachCallSaysSo() throws Exception {
        boot();
        // A faked disconnect leaves the game view without a store.
        game.mServiceConn.onServiceDisconnected(null);
        for (int method : new int[]{1600, 1601, 1603}) {
            ShadowToast.reset();
            dispatch(method, "coins" + SEP + "payload");
            // Each call then toasts this message instead of opening a buy screen.
            assertEquals("Google Play is null", ShadowToast.getTextOfLatestToast());
        }
        // 1602 answers an empty string instead, and no buy screen was ever requested.
        assertEquals("", dispatch(1602, "vip"));
        assertNull(shadowOf(game).getLastIntentSenderRequest());
    }

    @Test
    public void aPaidResultReachesLuaWithItsSignature() throws Exception {
        boot();
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\"}").putExtra("INAPP_DATA_SIGNATURE", "sig");
        // A result whose RESPONSE_CODE is 1 goes in first and must not reach Lua; only the one
        // with code 0 does.
        shadowOf(game).callOnActivityResult(1001, -1, new Intent(paid).putExtra("RESPONSE_CODE", 1));
        shadowOf(game).callOnActivityResult(1001, -1, paid);
        host.step();
        assertEquals(1, logs("Lua").stream().filter(call -> call.startsWith("NativeOnBuyGooglePlay")).count());
        // Lua gets the signature, the separator, then the purchase data.
        assertTrue(logs("Lua").contains("NativeOnBuyGooglePlay(sig" + SEP + "{\"productId\":\"coins\"})"));
    }

    @Test
    public void theGameViewUnbindsTheStoreWhenDestroyed() throws Exception {
        boot();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(game.mServiceConn));
        // Destroys the game view directly, without Host.step, to check that it unbinds the
        // connection it bound.
        host.top().pause().stop().destroy();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(game.mServiceConn));
    }
}
