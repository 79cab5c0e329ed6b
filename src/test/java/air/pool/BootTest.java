/*
 * Uses statId, the first stat id of the loaded conf, to tell which conf boot ended up with. REMOTE
 * carries a stat id of its own, while the asset conf keeps the shipped one. The tests vary the
 * source: a live server, a server sending another version, an older saved file, or no server at
 * all.
 */
package air.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alib.DataIo;
import alib.Language;

import android.widget.TextView;

import ex.view.BootView;
import ex.view.MainViewCocos;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * Differs from the asset conf only in the stat id, so statId shows whether the server's conf
     * was used.
     */
    private static final String REMOTE = ConfServer.assetConfJson().replace("UA-00000000-1", "UA-remote");

    private static Object statId(Host host) {
        // First entry of statIds in the conf G loaded.
        return ((Object[]) host.app.g.conf.get("statIds"))[0];
    }

    /**
     * With no ConfServer open, requests to its port fail, so boot falls back on a saved or shipped
     * conf.
     */
    private static Host bootWithoutServer() {
        Host host = new Host();
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
        return host;
    }

    @Test
    public void bootTakesTheServersConfSavesItAndOpensTheGameView() throws Exception {
        Host host = new Host();
        try (ConfServer server = new ConfServer().conf(REMOTE)) {
            BootView boot = (BootView) host.launch();
            assertEquals("Pool", boot._textLogo.getText().toString());
            assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
            // Five dots once every boot step is done.
            assertEquals("●●●●●", boot._textStep.getText().toString());
            assertEquals("UA-remote", statId(host));
        }
        File saved = new File(host.app.getFilesDir(), "__ver_ctrl__/1.0/app_conf.json");
        // The saved file holds the conf in the same text scheme the server sent, under the app
        // version's folder.
        assertEquals(ConfServer.confText(REMOTE), DataIo.fileToUtf8(saved));

        Thread.sleep(1500); // the first boot's local conf thread has woken and ended: a later boot
        // The second boot has no server, so the remote stat id can come only from the saved file.
        host.launch();
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
        assertEquals("UA-remote", statId(host));
    }

    @Test
    public void aConfOfAnotherVersionIsRefused() throws Exception {
        // A conf whose versionName is not 1 is not used, and boot keeps the asset conf.
        try (ConfServer server = new ConfServer().conf(REMOTE.replace("\"versionName\":\"1\"", "\"versionName\":\"2\""))) {
            assertEquals("UA-00000000-1", statId(bootWithoutServer()));
        }
    }

    @Test
    public void aNewerAssetConfWinsOverTheSavedOne() {
        String older = REMOTE.replace("\"versionName\":\"1\"", "\"versionName\":\"0\"");
        // A saved conf with versionName 0 loses to the asset conf.
        DataIo.utf8ToFile(ConfServer.confText(older), new File(RuntimeEnvironment.getApplication().getFilesDir(), "__ver_ctrl__/1.0/app_conf.json"));
        assertEquals("UA-00000000-1", statId(bootWithoutServer()));
    }

    @Test
    public void withTheServerDownBootRetriesThenTakesTheAssetConf() {
        Host host = new Host();
        BootView boot = (BootView) host.launch();
        TextView error = boot._textError;
        // The error line shows text 13 followed by the attempt count, '(1)' after the first
        // failure.
        assertTrue(host.runUntil(() -> error.getText().toString().equals(Language.id(13) + "(1)"), 10000));
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
        assertEquals("UA-00000000-1", statId(host));
    }
}
