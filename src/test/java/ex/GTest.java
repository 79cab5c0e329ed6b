/*
 * Robolectric tests of how G picks a game P from the GamePs list in its conf, and when a P counts
 * as present on disk. The helper g gives a G whose conf holds that list, a defaultP of 480 and two
 * isoUpdate file name patterns containing $SYS and $GP. Lists are built from the screen's short
 * side, so the expected pick holds on any screen size.
 */
package ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alib.DataIo;
import alib.Envir;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GTest {
    private static G g(String gamePs) throws Throwable {
        G g = new G();
        g.Init(new HashMap<String, Object>());
        g.conf = (HashMap<String, Object>) DataIo.jsonStrToObj("{\"GamePs\":" + gamePs + ",\"defaultP\":480,"
                + "\"isoUpdate\":{\"files\":[{\"type\":2,\"fileName\":\"other_s-$SYS_p-$GP.zip\"},"
                + "{\"type\":1,\"fileName\":\"pack_s-$SYS_p-$GP.zip\"}]}}");
        return g;
    }

    private static int shortSide() {
        int[] size = Envir.getScreenSize();
        return Math.min(size[0], size[1]);
    }

    @Test
    public void theGamePNearestTheScreensShortSideIsPicked() throws Throwable {
        int side = shortSide();
        // With a short side of 480 the list is 960, 490, 240. 490 lies 10 away, nearer than 960
        // (480 away) or 240 (240 away), so it is picked and p$GP becomes p490.
        G g = g("[" + side * 2 + "," + (side + 10) + "," + side / 2 + "]");
        assertEquals(side + 10, g.getCurrentGameP());
        assertEquals(side + 10, g.getCurrentAndExistGameP());
        assertEquals("p" + (side + 10), g.convertUrlVar("p$GP"));
    }

    @Test
    public void noGamePsGiveTheDefaultP() throws Throwable {
        assertEquals(480, g("[]").getCurrentAndExistGameP());
    }

    @Test
    public void aGamePExistsOnlyWhenItsPackIsUnzipped() throws Throwable {
        int side = shortSide();
        G g = g("[" + side + "," + side * 3 + "]");
        assertFalse(g.existGameP(side));
        new File(g.PATH_DATA, "__ver_ctrl__/1.0/other_s-android_p-" + side + ".zip.unzipped").getParentFile().mkdirs();
        new File(g.PATH_DATA, "__ver_ctrl__/1.0/other_s-android_p-" + side + ".zip.unzipped").createNewFile();
        // The unzipped marker for the type 2 file alone does not count. The P exists once the type
        // 1 pack's marker is there too.
        assertFalse(g.existGameP(side));
        DataIo.utf8ToFile("md5", new File(g.PATH_DATA, "__ver_ctrl__/1.0/pack_s-android_p-" + side + ".zip.unzipped"));
        assertTrue(g.existGameP(side));
        assertFalse(g.existGameP(side * 3));
    }
}
