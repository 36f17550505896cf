/*
 * Tests native HTTP requests made through the app's bridge against a loopback JDK HttpServer with
 * three routes: /echo answers with the method, the Content-Type and the body, /missing answers
 * 404, and /slow blocks on a latch. Each test starts a request with httpStart, which returns an
 * id, then waits on the harness for the onHttpDone call carrying that id. The two latches let the
 * cancel test hold /slow open while it cancels the request. The teardown releases that latch
 * before stopping the harness and the server.
 */
package com.mimerel.bytetong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native HTTP through the started app's bridge, against a JDK HttpServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NativeHttpTest {
    private AppHarness h;
    private HttpServer server;
    private String base;
    private final CountDownLatch slowReached = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(ex, 200, ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body);
        });
        server.createContext("/missing", ex -> reply(ex, 404, "没有这个设备"));
        server.createContext("/slow", ex -> {
            slowReached.countDown();
            try {
                // The wait is capped at 10 seconds, after which the handler replies anyway, and an
                // interrupt is ignored.
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(ex, 200, "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        h = AppHarness.start();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count, because the non-ASCII test
        // strings take several bytes per character.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @After
    public void stop() {
        // Released first, so a handler still parked in /slow returns at once instead of waiting
        // out its 10 seconds.
        slowRelease.countDown();
        h.stop();
        server.stop(0);
    }

    @Test
    public void postWithHeaderAndUtf8BodyComesBackAsOnHttpDone() throws Exception {
        String id = h.bridge.httpStart("POST", base + "/echo", "{\"Content-Type\":\"application/json\"}",
                "{\"温度\":-40}", 5000);
        JSONObject done = h.awaitObject("onHttpDone", id);
        assertTrue(done.getBoolean("ok"));
        assertEquals(200, done.getInt("status"));
        assertEquals("POST application/json {\"温度\":-40}", done.getString("text"));
    }

    @Test
    public void notFoundIsOkWithStatusAndErrorBody() throws Exception {
        // A 404 still reports ok, because a response arrived, and the error status and body come
        // back as data.
        JSONObject done = h.awaitObject("onHttpDone", h.bridge.httpStart("GET", base + "/missing", "", "", 0));
        assertTrue(done.getBoolean("ok"));
        assertEquals(404, done.getInt("status"));
        assertEquals("没有这个设备", done.getString("text"));
    }

    @Test
    public void closedPortIsNotOk() throws Exception {
        int port;
        // The socket binds a free loopback port and is closed at once, so the request should find
        // nothing listening there.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        JSONObject done = h.awaitObject("onHttpDone",
                h.bridge.httpStart("GET", "http://127.0.0.1:" + port + "/", null, null, 3000));
        assertFalse(done.getBoolean("ok"));
        // Status 0 marks a failure with no HTTP response at all.
        assertEquals(0, done.getInt("status"));
        assertFalse(done.getString("error").isEmpty());
    }

    @Test
    public void cancelledRequestGetsNoOnHttpDone() throws Exception {
        String id = h.bridge.httpStart("GET", base + "/slow", null, null, 10_000);
        // Cancelling only after the server holds the request proves the cancel stops a request
        // already in flight.
        assertTrue(slowReached.await(5, TimeUnit.SECONDS));
        h.bridge.httpCancel(id);
        slowRelease.countDown();
        // A later request finishing shows the cancelled one had its chance to answer and did not.
        h.awaitObject("onHttpDone", h.bridge.httpStart("GET", base + "/missing", null, null, 5000));
        // The pause and idle give a late onHttpDone for the cancelled id time to reach the page
        // before the check.
        AppHarness.sleep(300);
        h.idle();
        assertTrue(h.calls().stream().noneMatch(c -> c.contains("\"id\":\"" + id + "\"")));
    }
}
