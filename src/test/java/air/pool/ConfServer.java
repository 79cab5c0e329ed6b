/*
 * Opened in try-with-resources around a boot, so it serves only while that block runs. Each
 * request looks up files by path on the server's thread, after waiting delayMs, which is why that
 * field is volatile. conf() stores the encoded conf text under both conf paths, and bootGame
 * combines it with Host to reach the game view.
 */
package air.pool;

import alib.DataIo;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ex.view.MainViewCocos;

import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

/**
 * A web host on this machine at the boot file's address: serves the files put in it by path and
 * answers 404 for the rest. The conf goes under both conf URLs.
 */
public class ConfServer implements AutoCloseable {
    public static final String HOST = "http://localhost:18080";
    /**
     * Keyed by request path only, so query strings make no difference.
     */
    public final Map<String, byte[]> files = new HashMap<>();
    /** How long each answer waits, as a slow network would. */
    public volatile long delayMs = 0;
    private final HttpServer server;

    public ConfServer() throws Exception {
        // Port 18080 must be free; a second server open at the same time fails to bind.
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // The delay comes before the headers, so the client sees the whole answer late.
            try { Thread.sleep(delayMs); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    /** Serves the conf JSON, in the conf text scheme, under conf URLs A and B. */
    public ConfServer conf(String json) {
        byte[] text = DataIo.utf8ToBin(confText(json));
        files.put("/no/conf4.php", text);
        files.put("/no/conf4/output/no_11-appVer_1.0-confVer_1.json", text);
        return this;
    }

    /** The shipped conf's JSON, for tests to change. */
    public static String assetConfJson() {
        // The shipped asset holds Base64 that decodes to the conf JSON.
        return DataIo.decodeBase64(DataIo.assetToUtf8("app_conf.json"));
    }

    /** Base64 with no line break, reversed, its first fifth moved to the end. */
    public static String confText(String json) {
        // Example: for Base64 text of length 12, fifth is 2, so the reversed text's first two
        // characters move to its end.
        String text = new StringBuilder(Base64.encodeToString(DataIo.utf8ToBin(json), Base64.NO_WRAP)).reverse().toString();
        int fifth = text.length() / 5;
        return text.substring(fifth) + text.substring(0, fifth);
    }

    /** Boots from the launcher on the given conf into the game view. */
    public static Host bootGame(String json) throws Exception {
        // The server stops on return, so any later request in the test gets no answer.
        try (ConfServer server = new ConfServer().conf(json)) {
            Host host = new Host();
            host.launch();
            assertTrue(host.runUntil(() -> host.current() instanceof MainViewCocos, 10000));
            return host;
        }
    }

    /** The messages logged under the tag, in order. */
    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
