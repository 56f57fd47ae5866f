/*
 * Each request goes through handle, which splits the raw query with query, builds the JSON with
 * answer and sends it with status 200; answer rereads both data files through read on every call,
 * finds the tvKey row with find, and escapes text with string, so edited files take effect on the
 * next request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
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
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the bank's currency server (https://currency-api.example/api.php and
 * https://service.example/api.php), which can't be had here. Plain JDK: it serves GET /api.php
 * over HTTPS on this machine, with the self-signed stubs/stub.p12, and answers what the app asks:
 * tag=creds, tag=getcurrencies and tag=getlastversion, each with tvKey. Its data are the plain
 * files tvkeys.txt and currencies.txt in stubs/data (or the folder the system property
 * stubs.data names), read at every request. The JVM reaches it under the server's names through
 * -Djdk.net.hosts.file=stubs/hosts.
 */
public final class ApiServer {
    private ApiServer() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Stand-in server on port " + (args.length > 0 ? args[0] : "443"));
    }

    /** Starts the server on the loopback address; its threads keep running until stop. */
    public static HttpsServer start(int port) throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "stubs/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api.php", ApiServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The JSON answer to one request's parameters. */
    static String answer(Map<String, String> params) throws IOException {
        String tag = params.getOrDefault("tag", "");
        String[] tv = find(read("tvkeys.txt"), params.getOrDefault("tvKey", ""));
        if (tv == null) return refusal("Unknown activation code");
        List<String[]> rows = read("currencies.txt");
        switch (tag) {
            case "creds":
                return "{\"success\":true,\"customer\":" + Integer.parseInt(tv[1]) + ",\"tvNum\":" + Integer.parseInt(tv[2])
                        + ",\"Msg\":\"TV " + Integer.parseInt(tv[2]) + " of customer " + Integer.parseInt(tv[1]) + " activated\"}";
            case "getcurrencies":
                long version = Long.parseLong(params.getOrDefault("version", "-1"));
                StringBuilder json = new StringBuilder("{");
                int n = 0;
                for (String[] r : rows) {
                    if (Long.parseLong(r[8]) <= version) continue;
                    if (n > 0) json.append(',');
                    json.append('"').append(n++).append("\":{\"id_auto\":").append(Integer.parseInt(r[0]))
                            .append(",\"ordre\":").append(Integer.parseInt(r[1]))
                            .append(",\"Description\":").append(string(r[2]))
                            .append(",\"active\":").append(Integer.parseInt(r[3]))
                            .append(",\"unite\":").append(Integer.parseInt(r[4]))
                            .append(",\"achat\":").append(Double.parseDouble(r[5]))
                            .append(",\"vente\":").append(Double.parseDouble(r[6]))
                            .append(",\"codeIso\":").append(string(r[7]))
                            .append(",\"version\":").append(Long.parseLong(r[8]))
                            .append(",\"fixed\":").append(Integer.parseInt(r[9])).append('}');
                }
                return n == 0 ? refusal("No newer rates") : json.append('}').toString();
            case "getlastversion":
                long last = -1;
                for (String[] r : rows) last = Math.max(last, Long.parseLong(r[8]));
                // The app reads the version under this key.
                return "{\"success\":true,\"jsonError\":" + last + "}";
            default:
                return refusal("Unknown tag " + tag);
        }
    }

    private static String refusal(String why) {
        return "{\"success\":false,\"jsonError\":" + string(why) + "}";
    }

    private static String string(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String[] find(List<String[]> rows, String key) {
        for (String[] r : rows) if (r[0].equals(key)) return r;
        return null;
    }

    /** The rows of one data file: ';' separated, '#' lines and blank lines left out. */
    private static List<String[]> read(String name) throws IOException {
        Path file = Paths.get(System.getProperty("stubs.data", "stubs/data"), name);
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split(";"));
        }
        return rows;
    }
}
