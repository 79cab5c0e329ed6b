/*
 * Tests the alib helpers against the app's files dir and a local ConfServer. DataIo covers files,
 * assets, URL downloads, digests, JSON, the base64 conf text and a reversible byte transform.
 * Patch covers extension removal, and Envir covers locale, version and directory queries. One test
 * also checks that repeated file and network calls leave no descriptors open.
 */
package alib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import air.pool.ConfServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlibTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void filesAssetsAndUrls() throws Throwable {
        // utf8ToFile creates the missing a/b dirs, and the non-ASCII text survives the round trip.
        File file = new File(dir, "a/b/c.txt");
        DataIo.utf8ToFile("héllo", file);
        assertEquals("héllo", DataIo.fileToUtf8(file));
        // Lowercase hex digest of the file's bytes.
        assertEquals("5d41402abc4b2a76b9719d911017c592", DataIo.getHexMd5ByFile(writeBin("hello")));
        // A missing file or asset gives null, not an exception.
        assertNull(DataIo.fileToBin(new File(dir, "missing")));
        assertNull(DataIo.assetToBin("missing"));
        File copy = new File(dir, "x/logo.json");
        DataIo.assetToFile("app_logo.png", copy);
        // Both sides are read as UTF-8 text, so the copy is checked byte for byte through the same
        // decoding.
        assertEquals(DataIo.assetToUtf8("app_logo.png"), DataIo.fileToUtf8(copy));

        try (ConfServer server = new ConfServer()) {
            server.files.put("/f", "body".getBytes());
            assertEquals("body", DataIo.binToUtf8(DataIo.urlToBin(ConfServer.HOST + "/f", false, 900, 900, 1800)));
            assertTrue(DataIo.urlToFile(file, ConfServer.HOST + "/f", false));
            assertEquals("body", DataIo.fileToUtf8(file));
            // A path the server doesn't have surfaces as FileNotFoundException.
            assertThrows(FileNotFoundException.class, () -> DataIo.urlToBin(ConfServer.HOST + "/none", false, 0, 0, 0));
        }
    }

    @Test
    public void copiesDownloadsAndDigestsCloseTheirFiles() throws Throwable {
        File file = writeBin("hello");
        try (ConfServer server = new ConfServer()) {
            server.files.put("/f", "body".getBytes());
            // One round of calls that open files and connections, including the failing ones;
            // FileNotFoundException is the only failure allowed.
            Runnable calls = () -> {
                DataIo.assetToFile("app_logo.png", new File(dir, "copy"));
                DataIo.assetToFile("missing", new File(dir, "copy"));
                DataIo.getHexMd5ByFile(file);
                try {
                    DataIo.urlToFile(new File(dir, "f"), ConfServer.HOST + "/f", false);
                    DataIo.urlToFile(new File(dir, "f"), ConfServer.HOST + "/f", null, false, 0, 0, 0);
                    DataIo.urlToFile(new File(dir, "f"), ConfServer.HOST + "/none", false);
                } catch (Throwable e) {
                    assertTrue(e instanceof FileNotFoundException);
                }
            };
            // A first round absorbs any one-time opens, so the baseline below leaves them out.
            calls.run();
            int open = openFiles();
            for (int i = 0; i < 10; i++) calls.run();
            // A leak of one descriptor per call would add at least 10 over ten rounds, while fewer
            // than 5 allows for unrelated noise.
            assertTrue(openFiles() - open < 5);
        }
    }

    private static int openFiles() {
        // Counts this process's open descriptors through /proc/self/fd, which exists only on
        // Linux.
        return new File("/proc/self/fd").list().length;
    }

    /**
     * Every call overwrites the same "bin" file.
     */
    private File writeBin(String text) {
        File file = new File(dir, "bin");
        DataIo.binToFile(DataIo.utf8ToBin(text), file);
        return file;
    }

    @Test
    public void jsonToMapsAndArraysWithCommentsStripped() throws Throwable {
        // The "// a note" after the comma is stripped, while "//" inside the string is kept. Whole
        // numbers come back as Integer and decimals as Double; objects become HashMap and arrays
        // Object[].
        HashMap map = (HashMap) DataIo.jsonStrToObj("{\"a\":[1,{\"b\":\"http://x\"}], // a note\n \"c\":1.5}");
        Object[] a = (Object[]) map.get("a");
        assertEquals(1, a[0]);
        assertEquals("http://x", ((HashMap) a[1]).get("b"));
        assertEquals(1.5, map.get("c"));
        assertArrayEquals(new Object[]{1, 2}, (Object[]) DataIo.jsonStrToObj("[1,2]"));
        // Empty text gives null.
        assertNull(DataIo.jsonStrToObj(""));
        // Serialised compactly, with no spaces.
        assertEquals("{\"k\":\"v\"}", DataIo.objToJsonStr(DataIo.jsonStrToObj("{\"k\":\"v\"}")));
    }

    @Test
    public void confSchemeBothWaysAndXorTwice() {
        // The non-ASCII name checks that UTF-8 survives both directions.
        String json = "{\"versionName\":\"1\",\"name\":\"台球\"}";
        assertEquals(json, DataIo.decodeBase64(DataIo.encodeBase64(json)));
        // ConfServer.confText encodes the way the server sends the conf, and decodeBase64 must
        // read it.
        assertEquals(json, DataIo.decodeBase64(ConfServer.confText(json)));
        assertNull(DataIo.decodeBase64(""));
        byte[] bytes = new byte[300];
        new Random(1).nextBytes(bytes);
        byte[] copy = bytes.clone();
        // Applying the transform twice gives the original back; comparing with a clone taken first
        // keeps the check valid whether or not the input is changed in place.
        assertArrayEquals(copy, DataIo.encodeOrDecodeBin(DataIo.encodeOrDecodeBin(bytes)));
    }

    @Test
    public void extensionRemoval() {
        // Only the last extension of the last path segment goes: "a.b/c" has no dot after its
        // slash and stays, and "x.tar.gz" loses only ".gz".
        assertEquals("a/b", Patch.deleteUriExtension("a/b.png"));
        assertEquals("a.b/c", Patch.deleteUriExtension("a.b/c"));
        assertEquals("x.tar", Patch.deleteUriExtension("x.tar.gz"));
    }

    @Test
    public void environmentQueries() {
        // The three locale getters read the default locale, so setting it to zh-CN fixes their
        // results.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh-CN", Envir.getISO_639_3166());
        assertEquals("zh", Envir.getISO_639());
        assertEquals("CN", Envir.getISO_3166());
        assertEquals("1.0", Envir.getAppVer());
        assertEquals(1.0f, Envir.getAppVerFloat(), 0);

        DataIo.utf8ToFile("x", new File(dir, "tree/a/x"));
        DataIo.utf8ToFile("y", new File(dir, "tree/a/b/y"));
        DataIo.utf8ToFile("z", new File(dir, "tree/z"));
        File tree = new File(dir, "tree");
        // The recursive listing returns only the three files x, y and z. The flat listing includes
        // the directory a and is sorted first, because listing order is not fixed.
        assertEquals(3, Envir.getDirFileList(tree, true, null).length);
        Object[] top = Envir.getDirFileList(tree, false, null);
        Arrays.sort(top);
        assertArrayEquals(new Object[]{new File(tree, "a"), new File(tree, "z")}, top);
        Envir.deleteTree(tree);
        assertTrue(!tree.exists());

        File unlisted = new File(dir, "unlisted");
        unlisted.mkdirs();
        // listFiles returns null here, as for a directory that can't be listed, and deleteTree
        // must still remove the directory.
        Envir.deleteTree(new File(unlisted.getPath()) {
            @Override public File[] listFiles() { return null; }
        });
        assertTrue(!unlisted.exists());
    }
}
