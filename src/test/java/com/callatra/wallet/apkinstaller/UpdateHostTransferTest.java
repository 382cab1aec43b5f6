/*
 * Runs fetchText, downloadFile and the static openAllowlistedConnection against a local HTTPS
 * server. The server serves a folder holding a small JSON manifest and a 100000-byte APK, plus a
 * redirect route and a chunked route. It starts lazily in the first setUp, is shared through a
 * static field by every test, and stops after the class. Each test gets a new plug-in and its OTA
 * cache folder, then checks resolved data, exact error messages, the bytes written, and that no
 * app.apk.part file is left behind.
 */
package com.callatra.wallet.apkinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;

import app.tauri.plugin.Invoke;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import updatehost.UpdateHost;

/** fetchText and downloadFile against the update host stand-in, which the surefire settings point the plug-in at. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHostTransferTest {
    private static final String HOST = "https://updates.walletvendor.example/";
    /**
     * Filled from Random(7) when the server starts, so the served bytes are the same on every run
     * and can be compared with the downloaded file.
     */
    private static final byte[] APK = new byte[100000];
    /**
     * Static so that one server outlives the per-test instances; it stays null until the first
     * setUp.
     */
    private static HttpsServer server;
    private ApkInstallerPlugin plugin;
    private File ota;

    // Started from the first test rather than @BeforeClass: Robolectric installs Conscrypt, which
    // the client takes, only when a test starts, and the server must take the same TLS provider.
    private static void startUpdateHost() throws Exception {
        final Path folder = Files.createTempDirectory("updates");
        Files.writeString(folder.resolve("manifest.json"), "{\"version\":\"2.0\"}");
        new Random(7).nextBytes(APK);
        Files.write(folder.resolve("app.apk"), APK);
        // The client's trust store is loaded as the server's key store, so the self-signed
        // certificate the server presents is one the client accepts.
        server = UpdateHost.start(folder, System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        server.createContext("/redirect", exchange -> {
            // The redirect points to another host, and tests expect the plug-in to reject it
            // rather than follow it.
            exchange.getResponseHeaders().add("Location", "https://elsewhere.example/app.apk");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        // No declared length: the body is sent chunked.
        server.createContext("/chunked", exchange -> {
            // The whole 100000-byte APK is sent, so a 99999-byte limit is exceeded only while the
            // body is being read.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
            }
        });
    }

    @AfterClass
    public static void stopUpdateHost() {
        // A delay of zero stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Runs only on the first setUp; later tests reuse the running server.
        if (server == null) {
            startUpdateHost();
        }
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new ApkInstallerPlugin(activity);
        // Download destinations must lie inside this folder.
        ota = plugin.getOtaCacheDir();
    }

    private Invoke fetch(final String path, final long maxBytes) throws Exception {
        // Arguments are put into the JSON without escaping; timeoutMs is the single timeout that
        // fetchText takes.
        final Invoke invoke = new Invoke("{\"url\":\"" + HOST + path + "\",\"maxBytes\":" + maxBytes + ",\"timeoutMs\":5000}");
        plugin.fetchText(invoke);
        return invoke.await();
    }

    private Invoke download(final String url, final String dest, final long maxBytes) throws Exception {
        final Invoke invoke = new Invoke("{\"url\":\"" + url + "\",\"destPath\":\"" + dest + "\",\"maxBytes\":" + maxBytes
                + ",\"connectTimeoutMs\":5000,\"readTimeoutMs\":5000}");
        plugin.downloadFile(invoke);
        return invoke.await();
    }

    private Invoke download(final String path, final long maxBytes) throws Exception {
        // The default destination is app.apk in the cache, whose temporary sibling is
        // app.apk.part.
        return download(HOST + path, ota + "/app.apk", maxBytes);
    }

    private void assertNoPartFile() {
        // Checks that no app.apk.part file remains after the download, whether it succeeded or
        // failed.
        assertFalse(new File(ota, "app.apk.part").exists());
    }

    @Test
    public void fetchTextResolvesTheServedText() throws Exception {
        assertEquals(Map.of("text", "{\"version\":\"2.0\"}", "status", 200), fetch("manifest.json", 1000).data);
    }

    @Test
    public void downloadFileWritesTheServedApkIntoTheCache() throws Exception {
        // Exactly maxBytes: the one-byte probe after the last read finds the end.
        assertEquals(Map.of("bytes", 100000L), download("app.apk", 100000).data);
        // Byte-for-byte equality with APK shows the chunks were written in order with nothing
        // dropped.
        assertArrayEquals(APK, Files.readAllBytes(new File(ota, "app.apk").toPath()));
        assertNoPartFile();
    }

    @Test
    public void connectionsOnlyGoToTheAllowlistedHostWithClampedTimeouts() throws Exception {
        // Rejected in turn: plain http, another host, an explicit port, and user info before the
        // host.
        for (final String url : new String[] {"http://updates.walletvendor.example/app.apk", "https://elsewhere.example/app.apk",
                "https://updates.walletvendor.example:8443/app.apk", "https://user@updates.walletvendor.example/app.apk"}) {
            try {
                // Being static and throwing IllegalArgumentException, the check can be tested
                // without any command or Invoke.
                ApkInstallerPlugin.openAllowlistedConnection(url, 5000, 5000);
                fail(url);
            } catch (IllegalArgumentException expected) {
                assertEquals("update URL is not allowlisted", expected.getMessage());
            }
        }
        // Text that cannot be parsed as a URL fails earlier, with its own message.
        assertEquals("invalid update URL", download("not a url", ota + "/app.apk", 10).error);
        // Timeouts are clamped: a connect timeout of 0 becomes 1000 and a read timeout of 120000
        // becomes 60000. Automatic redirects are also switched off on the connection.
        final HttpsURLConnection connection = ApkInstallerPlugin.openAllowlistedConnection(HOST + "app.apk", 0, 120000);
        assertEquals(1000, connection.getConnectTimeout());
        assertEquals(60000, connection.getReadTimeout());
        assertFalse(connection.getInstanceFollowRedirects());
    }

    @Test
    public void sizeLimitsMustBePositiveAndAreEnforced() throws Exception {
        // A limit of zero is rejected for both commands before any request is made.
        assertEquals("text maximum size must be positive", fetch("manifest.json", 0).error);
        assertEquals("file maximum size must be positive", download("app.apk", 0).error);
        // A declared length over the limit, then a chunked body that only the read loop catches.
        assertEquals("text exceeds maximum size", fetch("manifest.json", 5).error);
        // The chunked body has no declared length, so 100000 bytes against a limit of 99999 is
        // caught by counting during the read.
        assertEquals("text exceeds maximum size", fetch("chunked", 99999).error);
        // Here the declared length of 100000 is over the limit of 99999.
        assertEquals("file exceeds maximum size", download("app.apk", 99999).error);
        assertNoPartFile();
        assertEquals("file exceeds maximum size", download("chunked", 99999).error);
        assertNoPartFile();
        // Neither failed download leaves a final file in place.
        assertFalse(new File(ota, "app.apk").exists());
    }

    @Test
    public void httpErrorsAndRedirectsAreRejected() throws Exception {
        // A non-success status is reported as HTTP followed by the code.
        assertEquals("HTTP 404", fetch("missing.json", 1000).error);
        // A 302 response is rejected with its own message instead of being followed.
        assertEquals("redirects are not allowed", fetch("redirect", 1000).error);
        assertEquals("HTTP 404", download("missing.apk", 1000).error);
        assertEquals("redirects are not allowed", download("redirect", 1000).error);
        assertNoPartFile();
    }

    @Test
    public void downloadsOnlyGoToApkNamesInTheCache() throws Exception {
        // The destination must be inside the cache and end in .apk; a file in the parent folder
        // and a .zip name in the cache give the same message.
        assertEquals("destination outside OTA cache", download(HOST + "app.apk", ota.getParent() + "/app.apk", 1000).error);
        assertEquals("destination outside OTA cache", download(HOST + "app.apk", ota + "/app.zip", 1000).error);
    }
}
