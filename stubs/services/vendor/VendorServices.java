/*
 * Answers every path from one HTTPS server bound to loopback port 443, using the PKCS12 keystore
 * given to start(). On each request the handler routes by path and reads pairings.properties and
 * news.json afresh. It appends one line per setup request to the log. Every reply is labelled
 * JSON, with 404 for an unknown passcode or path.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's web services that the app calls (utils/Volley.java), which can't be
 * had here, and for the connectivity check's host. One HTTPS server on this machine answers for
 * all of them; stubs/services/hosts leads their names here and the build makes the certificate.
 * <ul>
 * <li>pair/find?passcode=CODE: the computer registered under CODE in pairings.properties, or 404.</li>
 * <li>setup_request/create?application=..&udid=..&email=..&subscribe=..: adds a line to the log.</li>
 * <li>.../feed/json: the news feed, news.json.</li>
 * <li>/: 200, for the connectivity check.</li>
 * </ul>
 * Run: java stubs/services/vendor/VendorServices.java target/vendor.p12 stubs/services target/setup-requests.log
 */
public class VendorServices {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer server;

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), Paths.get(args[2]));
    }

    /**
     * Serves on port 443 of the loopback address until stop().
     */
    public static synchronized void start(Path keystore, Path data, Path setupLog) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data, setupLog);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        server.stop(0);
    }

    private static void handle(HttpExchange exchange, Path data, Path setupLog) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/pair/find")) {
            Properties pairings = new Properties();
            try (InputStream in = Files.newInputStream(data.resolve("pairings.properties"))) {
                pairings.load(in);
            }
            String computer = pairings.getProperty(String.valueOf(query.get("passcode")));
            answer(exchange, computer == null ? 404 : 200, computer == null ? "{\"error\":\"unknown passcode\"}" : computer);
        } else if (path.equals("/setup_request/create")) {
            String line = String.format("application=%s udid=%s email=%s subscribe=%s%n", query.get("application"),
                    query.get("udid"), query.get("email"), query.get("subscribe"));
            Files.write(setupLog, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 200, "{\"status\":\"created\"}");
        } else if (path.endsWith("/feed/json")) {
            answer(exchange, 200, new String(Files.readAllBytes(data.resolve("news.json")), StandardCharsets.UTF_8));
        } else if (path.equals("/")) {
            answer(exchange, 200, "OK");
        } else {
            answer(exchange, 404, "not found");
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
