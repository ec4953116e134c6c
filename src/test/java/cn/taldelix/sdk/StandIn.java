package cn.taldelix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the ad server stand-in (stubs/AdServerStub.java) in this JVM and points the
 * JVM's HTTP proxy setting at it, so every host the SDK names reaches it.
 */
final class StandIn {
    static final String APP_ID = "demo-app";
    static final String APP_KEY = "demo-key-123";
    private static HttpServer server;
    private static List<String> requests;

    private StandIn() {
    }

    @SuppressWarnings("unchecked")
    static synchronized void start() throws Exception {
        if (server == null) {
            Class<?> stub = Class.forName("AdServerStub");
            server = (HttpServer) stub.getMethod("start", int.class, File.class).invoke(null, 0, new File("stubs/data"));
            int port = server.getAddress().getPort();
            requests = (List<String>) stub.getField("requests").get(null);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            System.setProperty("http.nonProxyHosts", "");
        }
    }

    /** The request lines the stand-in got since the last call, then forgets them. */
    static List<String> takeRequests() {
        synchronized (requests) {
            List<String> taken = new ArrayList<String>(requests);
            requests.clear();
            return taken;
        }
    }

    /** Runs the main looper, 2 ms of app time a step, until the condition holds; fails after 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idleFor(2);
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until count request lines contain part; returns all lines taken. */
    static List<String> awaitRequests(String part, int count) throws Exception {
        List<String> seen = new ArrayList<String>();
        waitFor(() -> {
            seen.addAll(takeRequests());
            int n = 0;
            for (String line : seen) {
                n += line.contains(part) ? 1 : 0;
            }
            return n >= count;
        });
        return seen;
    }

    /** Lets app time pass on the main looper. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
