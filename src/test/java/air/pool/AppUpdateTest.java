/*
 * Each test serves a conf whose appVer is raised to 2.0 with a chosen slot type, boots from the
 * launcher and then acts on the update. Types 1 and 2 show a dialog whose buttons are clicked, and
 * the outcome is read from Host.outside and the boot view. Type 4 downloads an APK from the server
 * into the cache and keeps it only when its MD5 matches the conf.
 */
package air.pool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alib.DataIo;
import alib.Language;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.view.KeyEvent;

import ex.view.BootView;
import ex.view.MainViewCocos;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Bytes served as the APK; the conf must carry their MD5 for the file to be kept.
     */
    private static final byte[] APK = "a newer app".getBytes();

    private static String newerSlot(int type, String md5) {
        // Raises appVer from 1.0 to 2.0 with the given type, writes the md5 into its empty field
        // and removes '&ver={version}' from the conf.
        return ConfServer.assetConfJson().replace("\"appVer\":1.0,\"type\":1", "\"appVer\":2.0,\"type\":" + type)
                .replace("\"md5\":\"\"", "\"md5\":\"" + md5 + "\"").replace("&ver={version}", "");
    }

    /** Boots on a slot of the given type and answers the update dialog. */
    private Host answer(int type, int button) throws Exception {
        // The server closes when this method returns, so anything the answer triggers later runs
        // with no server.
        try (ConfServer server = new ConfServer().conf(newerSlot(type, ""))) {
            Host host = new Host();
            host.launch();
            assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Example: from 1.0 to 2.0 the message reads text 6, ' 1.00 ', text 7, ' 2.00', a
            // CRLF, then text 5; versions show two decimals.
            assertEquals(Language.id(6) + " 1.00 " + Language.id(7) + " 2.00\r\n" + Language.id(5), shadowOf(dialog).getMessage());
            dialog.getButton(button).performClick();
            // One step lets the click's effects, such as a started intent, reach Host.
            host.step();
            return host;
        }
    }

    @Test
    public void okOpensTheMarketAndAsksToFinishTheUpdate() throws Exception {
        Host host = answer(1, DialogInterface.BUTTON_POSITIVE);
        // OK on type 1 sends a market intent for this package, which lands in outside.
        assertEquals("market://details?id=air.pool", host.outside.get(0).getDataString());
        BootView boot = (BootView) host.current();
        assertEquals(Language.id(9), boot._textPrompt.getText().toString());
        // Back on the prompt ends the app: the process is killed and the boot view finishes.
        boot.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()) && boot.isFinishing());
    }

    @Test
    public void okOpensTheSlotsPageInTheBrowser() throws Exception {
        Host host = answer(2, DialogInterface.BUTTON_POSITIVE);
        // OK on type 2 opens a web page on the conf server instead.
        assertEquals("http://localhost:18080/app?id=1", host.outside.get(0).getDataString());
    }

    @Test
    public void cancelBootsOnIntoTheGameView() throws Exception {
        Host host = answer(1, DialogInterface.BUTTON_NEGATIVE);
        // Cancel skips the update: boot goes on and no outside intent is sent.
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
        assertTrue(host.outside.isEmpty());
    }

    private File download(String md5) throws Exception {
        try (ConfServer server = new ConfServer().conf(newerSlot(4, md5))) {
            // Served at /app/pool.apk for the download to fetch.
            server.files.put("/app/pool.apk", APK);
            Host host = new Host();
            host.launch();
            // Waits for the trace line that marks the end of the download, then for the game view,
            // so the file check runs after boot.
            assertTrue(host.runUntil(() -> ShadowLog.getLogsForTag("AMIN").stream()
                    .anyMatch(log -> log.msg.startsWith("initStep2_app_download_completed")), 10000));
            assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
            return new File(host.app.getCacheDir(), "app_update.apk");
        }
    }

    @Test
    public void anApkSlotDownloadsTheApkIntoTheCache() throws Exception {
        // The conf carries the MD5 of the served bytes, so the cached file must match them byte
        // for byte.
        File apk = download(DataIo.getHexMd5By(new ByteArrayInputStream(APK)));
        assertArrayEquals(APK, DataIo.fileToBin(apk));
    }

    @Test
    public void anApkWithTheWrongMd5IsNotKept() throws Exception {
        File apk = download("0123456789abcdef0123456789abcdef");
        // The sleep gives the download thread time to finish with the file before its absence is
        // checked.
        Thread.sleep(100);
        assertFalse(apk.exists());
    }
}
