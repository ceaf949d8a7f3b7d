// Stands in for the app's data server (JSON lists, playlists, icons, splash images, episode
// files and the /api/insert/*.php reports): an HTTPS server on localhost that serves a data
// folder by path, with a certificate made at start that this JVM is then set to trust.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Data files may name the server's address with the token {{host}}; it is replaced by
 * "localhost:PORT" in the .json files served and in {@link #text}.
 */
public final class DataServer {
    public static final String HOST_TOKEN = "{{host}}";
    private static final char[] PASS = "dataserver".toCharArray();

    private final Path root;
    private final List<Map<String, String>> inserts = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public DataServer(File dataDir) {
        try {
            root = dataDir.getCanonicalFile().toPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Makes the certificate, makes this JVM trust it, and serves on a free port of localhost. */
    public DataServer start() throws Exception {
        File tmp = Files.createTempDirectory("dataserver").toFile();
        tmp.deleteOnExit();
        File keys = new File(tmp, "localhost.p12");
        Process keytool = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost",
                "-keyalg", "EC", "-validity", "30", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", new String(PASS), "-keypass", new String(PASS))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore keyStore = KeyStore.getInstance(keys, PASS);
        keys.deleteOnExit();

        // The JDK's own trusted roots are kept beside the new certificate, so other HTTPS use
        // in this JVM goes on working.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (cacerts.isFile()) {
            KeyStore jdk = KeyStore.getInstance(cacerts, "changeit".toCharArray());
            for (String alias : Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) trust.setCertificateEntry(alias, jdk.getCertificate(alias));
            }
        }
        trust.setCertificateEntry("dataserver-localhost", keyStore.getCertificate("localhost"));
        File trustFile = new File(tmp, "trust.p12");
        trustFile.deleteOnExit();
        try (OutputStream o = new FileOutputStream(trustFile)) {
            trust.store(o, PASS);
        }
        // Read by OkHttp's trust manager (TrustManagerFactory.init(null)) on each client it builds.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dataserver");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("DataServer: https://" + host() + "/ serving " + root);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "localhost:PORT", the value that replaces {{host}}. */
    public String host() {
        return "localhost:" + port();
    }

    /** The content of a data file (path relative to the data folder), with {{host}} replaced. */
    public String text(String relPath) throws IOException {
        return Files.readString(root.resolve(relPath), StandardCharsets.UTF_8).replace(HOST_TOKEN, host());
    }

    /**
     * The insert calls received so far, oldest first: "path" (e.g. /api/insert/app_click.php)
     * and each query parameter (appid, floor).
     */
    public List<Map<String, String>> inserts() {
        return inserts;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/insert/")) {
                Map<String, String> call = new LinkedHashMap<>();
                call.put("path", path);
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        int eq = pair.indexOf('=');
                        call.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
                inserts.add(Collections.unmodifiableMap(call));
                System.out.println("DataServer insert " + call);
                send(ex, 200, "text/plain; charset=utf-8", "ok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = root.resolve(path.substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getFileName().toString();
            if (name.endsWith(".json")) {
                send(ex, 200, "application/json; charset=utf-8",
                        text(root.relativize(file).toString()).getBytes(StandardCharsets.UTF_8));
            } else {
                String type = name.endsWith(".png") ? "image/png"
                        : name.endsWith(".jpg") ? "image/jpeg"
                        : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, Files.size(file));
                try (FileInputStream in = new FileInputStream(file.toFile())) {
                    in.transferTo(ex.getResponseBody());
                }
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
