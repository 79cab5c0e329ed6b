package air.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alib.Language;

import android.widget.TextView;

import ex.view.BootView;
import ex.view.MainViewCocos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void bootTakesTheServersConfAndOpensTheGameView() throws Exception {
        try (ConfServer server = new ConfServer().conf(ConfServer.assetConfJson().replace("UA-00000000-1", "UA-remote"))) {
            Host host = new Host();
            BootView boot = (BootView) host.launch();
            assertEquals("Pool", boot._textLogo.getText().toString());
            assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
            assertEquals("●●●●●", boot._textStep.getText().toString());
            assertEquals("UA-remote", ((Object[]) host.app.g.conf.get("statIds"))[0]);
        }
    }

    @Test
    public void withTheServerDownBootRetriesThenTakesTheAssetConf() {
        Host host = new Host();
        BootView boot = (BootView) host.launch();
        TextView error = boot._textError;
        assertTrue(host.runUntil(() -> error.getText().toString().equals(Language.id(13) + "(1)"), 10000));
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
        assertEquals("UA-00000000-1", ((Object[]) host.app.g.conf.get("statIds"))[0]);
    }
}
