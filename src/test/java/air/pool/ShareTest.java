/*
 * Tests the share calls the game makes through BridgeDispatcher codes: 1301 writes a QR card, 1201
 * saves a snapshot with the card, and 1202 copies the app URL. Each test boots the game first.
 * host.outside records intents sent out of the app, and qrText reads back what a saved JPEG
 * encodes.
 */
package air.pool;

import static air.pool.ConfServer.assetConfJson;
import static air.pool.ConfServer.bootGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import ex.BridgeDispatcher;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The URL the shipped conf gives and every card encodes.
     */
    private static final String APP_URL = "http://localhost:18080/app?id=1";
    /**
     * Prefix of the content URIs the app's file provider gives for files in the cache dir.
     */
    private static final String AUTHORITY = "content://air.example.game.pool.billiards.online.fileProvider/cache/";

    /**
     * Checks the last outgoing intent: a VIEW of an image at a provider URI, with the read grant
     * the viewing app needs to open it.
     */
    private static void assertShown(Host host, String name) {
        Intent view = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(AUTHORITY + name), view.getData());
        assertEquals("image/*", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * Reads all ARGB pixels row by row with the width as stride, then decodes them with ZXing; it
     * throws if no QR code is found.
     */
    private static String qrText(File jpeg) throws Exception {
        Bitmap card = BitmapFactory.decodeFile(jpeg.getPath());
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void theQrCardIsWrittenReturnedAndShown() throws Exception {
        Host host = bootGame(assetConfJson());
        // 1301 returns the card's path at once; one step lets the view intent go out.
        String path = BridgeDispatcher.dispatch(1301, "");
        host.step();
        File card = new File(host.app.getCacheDir(), "qrcode_game.jpg");
        assertEquals(card.getAbsolutePath(), path);
        assertShown(host, "qrcode_game.jpg");
        assertEquals(APP_URL, qrText(card));

        // Compared module by module with ZXing's own 256x256 encoding: every set module must be a
        // pure black pixel and every clear one must not be. The first mismatch fails with its
        // coordinates.
        Bitmap qr = BridgeDispatcher.createQrCode(APP_URL);
        BitMatrix modules = new QRCodeWriter().encode(APP_URL, BarcodeFormat.QR_CODE, 256, 256);
        for (int y = 0; y < modules.getHeight(); y++)
            for (int x = 0; x < modules.getWidth(); x++)
                if (modules.get(x, y) != (qr.getPixel(x, y) == Color.BLACK)) fail("module " + x + "," + y);
    }

    @Test
    public void aSnapshotOfTheNextFrameWithTheCardIsSavedInPlaceOfTheLastAndShown() throws Exception {
        Host host = bootGame(assetConfJson());
        // The previous snapshot is recorded in the "recent" prefs under "snapshot", and it must be
        // deleted when the new one is saved.
        File last = new File(host.app.getCacheDir(), "snapshot_1.jpg");
        last.createNewFile();
        host.app.getSharedPreferences("recent", 0).edit().putString("snapshot", last.getPath()).commit();
        // 1201 returns "" at once; the picture is taken later, on the next frame, so the test
        // waits for the view intent.
        assertEquals("", BridgeDispatcher.dispatch(1201, ""));
        assertTrue(host.runUntil(() -> host.outside.size() == 1, 5000));
        // The new file's name comes from the URI's last segment, such as snapshot_<digits>.jpg.
        String name = host.outside.get(0).getData().getLastPathSegment();
        assertTrue(name, name.matches("snapshot_\\d+\\.jpg"));
        assertShown(host, name);
        assertFalse(last.exists());
        File shot = new File(host.app.getCacheDir(), name);
        assertEquals(APP_URL, qrText(shot));
        // The first child of the content view is the game frame. The picture is as wide as the
        // frame and more than 256 taller, which leaves room for the card below it.
        View frame = ((ViewGroup) host.current().findViewById(android.R.id.content)).getChildAt(0);
        Bitmap picture = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(frame.getWidth(), picture.getWidth());
        assertTrue(picture.getHeight() > frame.getHeight() + 256);
    }

    @Test
    public void theAppUrlGoesOnTheClipboard() throws Exception {
        Host host = bootGame(assetConfJson());
        BridgeDispatcher.dispatch(1202, "");
        // One step lets the copy happen before the clipboard is read.
        host.step();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(APP_URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
