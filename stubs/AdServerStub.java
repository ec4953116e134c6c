// AdServerStub: a stand-in for the ad server, which we can't have, for local runs and tests.
// Plain JDK (Java 17, com.sun.net.httpserver), no frameworks.
// Run: java stubs/AdServerStub.java [port] [dataDir]   (defaults: 8765, stubs/data)
// The SDK reaches it through the JVM's HTTP proxy setting, so it answers for any host, by path only.
// Every request is printed as "<METHOD> <host> <path>[?<query>]".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServerStub {

    /** Key in the request JSON whose object value carries the slot "id"; used verbatim. */
    static final String SLOT_KEY = "BYagd8G0h76JiynpRTdLjg";
    static final Pattern SLOT_ID = Pattern.compile(
            "\"" + SLOT_KEY + "\"\\s*:\\s*\\{[^}]*?\"id\"\\s*:\\s*\"([^\"]*)\"");

    /** Every request line printed so far, for tests that run the stand-in in-process. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, dataDir);
        System.out.println("AdServerStub listening on 127.0.0.1:" + server.getAddress().getPort()
                + " data=" + dataDir.getAbsolutePath());
        System.out.flush();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port) and returns the running server. */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dataDir);
            } catch (Exception e) {
                System.out.println("  error: " + e);
                try {
                    sendError(exchange, 500, 1, "internal error");
                } catch (IOException ignored) { // headers already sent
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, File dataDir) throws IOException {
        URI uri = ex.getRequestURI();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) host = uri.getHost();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String query = uri.getRawQuery();
        String line = ex.getRequestMethod() + " " + host + " " + path + (query != null ? "?" + query : "");
        requests.add(line);
        System.out.println(line);
        System.out.flush();

        if (path.equals("/sbid")) {
            bid(ex, dataDir, parseQuery(query));
        } else if (path.startsWith("/missing")) {
            sendError(ex, 404, 7, "not found");
        } else {
            File file = wwwFile(dataDir, path);
            if (file != null) {
                send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 200, "text/plain", new byte[0]); // impression / click report
            }
        }
    }

    static void bid(HttpExchange ex, File dataDir, Map<String, String> params) throws IOException {
        String appKey = loadApps(new File(dataDir, "apps.tsv")).get(params.get("appID"));
        if (appKey == null) {
            sendError(ex, 403, 4, "unknown app");
            return;
        }
        byte[] key;
        String request;
        try {
            key = MessageDigest.getInstance("MD5").digest(appKey.getBytes(StandardCharsets.UTF_8));
            byte[] cipherText = Base64.getUrlDecoder().decode(params.get("q"));
            request = new String(aes(Cipher.DECRYPT_MODE, key, cipherText), StandardCharsets.UTF_8);
        } catch (Exception e) { // q missing, not Base64, or not decryptable
            sendError(ex, 400, 5, "bad request");
            return;
        }
        Matcher m = SLOT_ID.matcher(request);
        if (!m.find()) {
            sendError(ex, 400, 5, "bad request");
            return;
        }
        String slotId = m.group(1);
        File adFile = new File(new File(dataDir, "ads"), slotId + ".json");
        if (slotId.isEmpty() || slotId.contains("/") || slotId.contains("\\") || slotId.contains("..")
                || !adFile.isFile()) {
            sendError(ex, 404, 6, "no ad for slot");
            return;
        }
        System.out.println("  slot " + slotId + " -> " + adFile.getName());
        try {
            send(ex, 200, "application/octet-stream",
                    aes(Cipher.ENCRYPT_MODE, key, Files.readAllBytes(adFile.toPath())));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static Map<String, String> loadApps(File tsv) throws IOException {
        Map<String, String> apps = new HashMap<>();
        if (!tsv.isFile()) return apps;
        for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\t");
            if (parts.length >= 2) apps.put(parts[0].trim(), parts[1].trim());
        }
        return apps;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The file under dataDir/www named by the path, or null (also null for anything escaping www). */
    static File wwwFile(File dataDir, String rawPath) throws IOException {
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        if (path.contains("..") || path.contains("\\")) return null;
        File www = new File(dataDir, "www").getCanonicalFile();
        File file = new File(www, path).getCanonicalFile();
        if (!file.toPath().startsWith(www.toPath()) || !file.isFile()) return null;
        return file;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    static void sendError(HttpExchange ex, int status, int code, String error) throws IOException {
        String body = "{\"code\":" + code + ",\"error\":\"" + error + "\"}";
        send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
