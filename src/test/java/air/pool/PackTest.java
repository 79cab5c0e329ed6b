/*
 * Tests the downloads and unpacking done at boot: an engine library chosen by the device's ABI,
 * the built-in resource pack and conf-listed pack updates. Each test boots on the shipped conf
 * with one substring replaced. The boot screen's error and prompt texts are recorded, and the test
 * waits until the game activity appears. It then checks files under the app's files dir: __so__,
 * __download__, __iso2__ and __ver_ctrl__/<appVer>. Each ".unzipped" marker file holds the md5 of
 * the archive it was unpacked from.
 */
package air.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alib.DataIo;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import ex.view.BootView;
import ex.view.MainViewCocos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
    /**
     * All paths the tests check sit under this files dir.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * Builds a one-entry zip in memory; closing the stream at the end of the try writes the
     * archive's trailer before the bytes are read.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    /**
     * Same hex digest the app writes into its ".unzipped" markers, so the two can be compared
     * directly.
     */
    private static String md5(byte[] bytes) {
        return DataIo.getHexMd5By(new ByteArrayInputStream(bytes));
    }

    /** Every text the view shows, in order. */
    private static List<String> record(TextView view) {
        // The watcher is added before boot goes on, and the list is returned live, so texts shown
        // later still end up in it.
        List<String> texts = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        return texts;
    }

    /**
     * Filled by boot and read by the assertions after it returns.
     */
    private List<String> errors, prompts;

    /** Boots on the shipped conf with one change, recording the boot screen's errors and prompts. */
    private Host boot(ConfServer server, String confKey, String value) {
        // The key must appear verbatim in the shipped conf; boot(server, "", "") serves the conf
        // unchanged.
        server.conf(ConfServer.assetConfJson().replace(confKey, value));
        Host host = new Host();
        BootView boot = (BootView) host.launch();
        errors = record(boot._textError);
        prompts = record(boot._textPrompt);
        // Waits up to 10000 for boot to reach the game, whatever happened to the downloads.
        assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
        return host;
    }

    // Engine library update (soUpdate)

    private Host soUpdate(ConfServer server, double maxAppVer, String md5) {
        // Reset so a load path set by an earlier test cannot make a skipped download look loaded.
        Cocos2dxActivity.cocos2dluaLoadUri = null;
        // The entry is keyed by the first supported ABI in lower case. With appVer 1.0, fileName
        // so_$AV.zip becomes so_1.0.zip, so the download URL ends in /so/so_1.0.zip, the path the
        // tests serve.
        return boot(server, "\"soUpdate\":{}", "\"soUpdate\":{\"" + Build.SUPPORTED_ABIS[0].toLowerCase()
                + "\":{\"maxAppVer\":" + maxAppVer + ",\"fileName\":\"so_$AV.zip\",\"loadName\":\"libgame.so\","
                + "\"downloadUrl\":\"$webHost/so/{fileName}\",\"md5\":\"" + md5 + "\"}}");
    }

    @Test
    public void theLibraryForTheAbiIsDownloadedUnzippedAndLoadedFrom() throws Exception {
        byte[] so = zip("libgame.so", "engine");
        try (ConfServer server = new ConfServer()) {
            server.files.put("/so/so_1.0.zip", so);
            // The md5 in the conf is upper case, yet the marker below holds md5(so) as computed,
            // so the check ignores case.
            soUpdate(server, 2.0, md5(so).toUpperCase());
        }
        // Checked after the server has closed, so these are files the app kept on disk.
        File lib = new File(files, "__so__/libgame.so");
        assertEquals("engine", DataIo.fileToUtf8(lib));
        assertEquals(md5(so), DataIo.fileToUtf8(new File(files, "__download__/so_1.0.zip.unzipped")));
        assertEquals(lib.getAbsolutePath(), Cocos2dxActivity.cocos2dluaLoadUri);
    }

    @Test
    public void aLibraryWithTheWrongMd5ShowsTheErrorAndBootGoesOn() throws Exception {
        try (ConfServer server = new ConfServer()) {
            server.files.put("/so/so_1.0.zip", zip("libgame.so", "engine"));
            server.delayMs = 500;
            // This md5 belongs to other content, so the check of the served zip fails.
            soUpdate(server, 2.0, md5(new byte[1]));
        }
        // The boot screen shows an md5 error, yet the game is still reached, nothing is extracted
        // and no load path is set.
        assertTrue(errors.toString(), errors.stream().anyMatch(text -> text.startsWith("Error md5 code of file")));
        assertNull(Cocos2dxActivity.cocos2dluaLoadUri);
        assertFalse(new File(files, "__so__/libgame.so").exists());
    }

    @Test
    public void anAppNewerThanMaxAppVerSkipsTheLibrary() throws Exception {
        try (ConfServer server = new ConfServer()) {
            // maxAppVer 0.5 is below the app's 1.0, so the entry is skipped before any download
            // and __download__ is never created.
            soUpdate(server, 0.5, "");
        }
        assertFalse(new File(files, "__download__").exists());
        assertNull(Cocos2dxActivity.cocos2dluaLoadUri);
    }

    // Resource packs (iso_ assets and isoUpdates)

    @Test
    public void theBuiltInPackIsUnpackedAndOtherVersionsRemoved() throws Exception {
        // A conf under an older version dir must be removed when version 1.0 unpacks.
        DataIo.utf8ToFile("old", new File(files, "__ver_ctrl__/0.9/app_conf.json"));
        try (ConfServer server = new ConfServer()) {
            boot(server, "", "");
        }
        // iso_res.zip from the assets is unpacked into __iso2__, marked under __ver_ctrl__/1.0,
        // and sAssetUri points at __iso2__ with a trailing slash.
        assertTrue(new File(files, "__iso2__/res/placeholder.txt").exists());
        assertEquals(md5(DataIo.assetToBin("iso_res.zip")), DataIo.fileToUtf8(new File(files, "__ver_ctrl__/1.0/iso_res.zip.unzipped")));
        assertEquals(new File(files, "__iso2__").getAbsolutePath() + "/", Cocos2dxHelper.sAssetUri);
        assertFalse(new File(files, "__ver_ctrl__/0.9").exists());
    }

    @Test
    public void theMarkerStopsASecondUnpack() throws Exception {
        // A marker holding the right md5 already exists, so boot treats the pack as unpacked and
        // extracts nothing.
        DataIo.utf8ToFile(md5(DataIo.assetToBin("iso_res.zip")), new File(files, "__ver_ctrl__/1.0/iso_res.zip.unzipped"));
        try (ConfServer server = new ConfServer()) {
            boot(server, "", "");
        }
        assertFalse(new File(files, "__iso2__/res/placeholder.txt").exists());
    }

    /**
     * Builds one isoUpdates entry. Each file is type 1 with url {DU}/{FN}, and its md5 is the
     * digest of its own name, so a file can only pass the check if its md5 is replaced with that
     * of real content.
     */
    private static String update(int rumTimes, double minAppVer, String chan, String... fileNames) {
        StringBuilder files = new StringBuilder();
        for (String name : fileNames)
            files.append(files.length() == 0 ? "" : ",").append("{\"type\":1,\"fileName\":\"").append(name)
                    .append("\",\"url\":\"{DU}/{FN}\",\"md5\":\"").append(md5(name.getBytes())).append("\"}");
        return "{\"rumTimes\":" + rumTimes + ",\"minAppVer\":" + minAppVer + ",\"maxAppVer\":0.0,\"chans\":[\"" + chan
                + "\"],\"maxPreLoadMs\":5000,\"downloadHost\":\"$webHost/iso\",\"files\":[" + files + "]}";
    }

    @Test
    public void aMatchingUpdateIsDownloadedWithProgressUnzippedAndMarked() throws Exception {
        byte[] pack = zip("res/new.txt", "new");
        String name = "pack_s-android_p-720_n-11.zip";
        // Only the last entry is due. The first needs minAppVer 2.0 against app 1.0, the second
        // needs rumTimes 5, and the third lists another channel. In the last, the s-ios, p-1080
        // and n-12 names differ from the device, and the $GP/$NO template expands to
        // pack_s-android_p-720_n-11.zip. That template's md5 is swapped for the real pack's.
        String updates = "\"isoUpdates\":[" + update(1, 2.0, "googleplay", "version.zip") + ","
                + update(5, 0.0, "googleplay", "runtimes.zip") + "," + update(1, 0.0, "other", "chan.zip") + ","
                + update(1, 0.0, "googleplay", "pack_s-ios.zip", "pack_p-1080.zip", "pack_n-12.zip", "pack_s-android_p-$GP_n-$NO.zip")
                .replace(md5("pack_s-android_p-$GP_n-$NO.zip".getBytes()), md5(pack)) + "]";
        // With runTimes stored as 1, the rumTimes 1 entries apply and the rumTimes 5 entry does
        // not.
        RuntimeEnvironment.getApplication().getSharedPreferences("boot", 0).edit().putInt("runTimes", 1).commit();
        try (ConfServer server = new ConfServer()) {
            server.files.put("/iso/" + name, pack);
            // Responses are delayed, and at least one progress prompt must appear.
            server.delayMs = 200;
            boot(server, "\"isoUpdates\":[]", updates);
        }
        // Progress shows as update:<digits>.<two digits>%, for example update:37.50%.
        assertTrue(prompts.toString(), prompts.stream().anyMatch(text -> text.matches("update:\\d+\\.\\d\\d%")));
        assertEquals("new", DataIo.fileToUtf8(new File(files, "__iso2__/res/new.txt")));
        assertEquals(md5(pack), DataIo.fileToUtf8(new File(files, "__ver_ctrl__/1.0/" + name + ".unzipped")));
        // None of the skipped names left a file in the version dir.
        for (String skipped : new String[]{"version.zip", "runtimes.zip", "chan.zip", "pack_s-ios.zip", "pack_p-1080.zip", "pack_n-12.zip"})
            assertFalse(skipped, new File(files, "__ver_ctrl__/1.0/" + skipped).exists());
    }
}
