/*
 * Exercises HttpClient against a loopback HttpServer with two routes. /echo answers with the
 * method and the decoded query or body, and /fail answers 503 with "busy". A recorder handler
 * appends each callback to events, and awaitFinish polls for "finish" while idling the main
 * looper, where the callbacks arrive. The tests check the callback order for GBK-encoded POST and
 * GET requests, then failure on an error status and on a closed port.
 */
package com.renlalio.common.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** AsyncHttpRequest and StringMessageHandler against a loopback server: the calls CloudSync makes. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;
    /**
     * Filled by the recorder's callbacks and cleared between requests within a test.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            String query = exchange.getRequestURI().getRawQuery();
            // A GET carries its text in the query and a POST in the body. The body is read as
            // ISO-8859-1 so each byte stays one char, then percent-escapes are decoded as GBK,
            // matching setEncoding("GBK") on the client.
            String text = URLDecoder.decode(query != null ? query : body.toString("ISO-8859-1"), "GBK");
            // The reply is UTF-8, whatever the request encoding.
            byte[] out = (exchange.getRequestMethod() + " " + text).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.createContext("/fail", exchange -> {
            byte[] out = "busy".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private StringMessageHandler recorder() {
        return new StringMessageHandler() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onSuccess(String content) {
                events.add("success:" + content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                events.add("failure:" + content);
            }

            @Override
            public void onFinish() {
                events.add("finish");
            }
        };
    }

    private void awaitFinish() throws InterruptedException {
        // Up to 250 rounds of 20 ms (5 s). The extra idle afterwards runs anything posted after
        // "finish".
        for (int i = 0; i < 250 && !events.contains("finish"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void postAndGetDeliverTheBodyOnTheMainThreadInOrder() throws Exception {
        RequestParams params = new RequestParams();
        params.setEncoding("GBK");
        params.put("n", "张三");
        new HttpClient().post(base + "/echo", params, recorder());
        awaitFinish();
        assertEquals(List.of("start", "success:POST n=张三", "finish"), events);

        events.clear();
        // The same params are reused, so the GET carries n then fn, in the order they were added.
        params.put("fn", "l");
        new HttpClient().get(base + "/echo", params, recorder());
        awaitFinish();
        assertEquals(List.of("start", "success:GET n=张三&fn=l", "finish"), events);
    }

    @Test
    public void errorStatusAndUnreachableHostReachOnFailure() throws Exception {
        // A 503 must reach onFailure with the body "busy" as its content.
        new HttpClient().get(base + "/fail", recorder());
        awaitFinish();
        assertEquals(List.of("start", "failure:busy", "finish"), events);

        events.clear();
        int port = server.getAddress().getPort();
        // The port is kept while the server stops, so the request goes to a closed port.
        server.stop(0);
        HttpClient client = new HttpClient();
        client.setTimeout(2);
        client.get("http://localhost:" + port + "/echo", recorder());
        awaitFinish();
        // For an unreachable host the expected order is start, finish, then failure, unlike the
        // 503 case; the failure text is not fixed, so only its prefix is checked.
        assertEquals("start", events.get(0));
        assertEquals("finish", events.get(1));
        assertTrue(events.get(2), events.get(2).startsWith("failure:"));
    }
}
