package updatehost;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the update host https://updates.walletvendor.example: an HTTPS file server on
 * 127.0.0.1:443 that serves the files of one folder (404 for anything else), with the self-signed
 * key that the build makes with keytool.
 */
public final class UpdateHost {
    public static HttpsServer start(final Path folder, final String keyStore, final String password) throws Exception {
        final Path root = folder.toAbsolutePath().normalize();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keyStore))) {
            keys.load(in, password.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        // No provider is named, so this also works where Conscrypt comes first (Robolectric).
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Serves the folder given as the argument until the process ends. */
    public static void main(final String[] args) throws Exception {
        start(Paths.get(args[0]), System.getProperty("keyStore", "target/update-host.p12"), "changeit");
        System.out.println("update host stand-in serving " + args[0] + " on https://127.0.0.1:443");
    }
}
