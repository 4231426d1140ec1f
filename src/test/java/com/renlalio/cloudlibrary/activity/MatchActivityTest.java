/*
 * Runs MatchActivity in arrange mode against a local HTTP server. The server records the body
 * posted to /arrange and replies with an XML envelope whose url element names a /page address on
 * the same server. The test waits until the web view has loaded that address. It then hands the
 * web view client a wb:xform download link and checks that the activity finishes with RESULT_OK
 * and the link's data0 value as the xml extra.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renlalio.common.PreferenceStore;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Arrange (as DrawRoomActivity starts it): the drawing is posted, the returned page opens, and its download link returns the layout XML. */
@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {
    @Test
    public void arrangePostsTheDrawingOpensThePageAndReturnsTheDownloadedXml() throws Exception {
        // Appended on the server's handler thread, and read only after the page URL has loaded, by
        // which time the post has been answered.
        StringBuilder posted = new StringBuilder();
        // Port 0 lets the system choose a free port. Both URLs are built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String page = "http://localhost:" + server.getAddress().getPort() + "/page";
        server.createContext("/arrange", ex -> {
            posted.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = ("<mobiapi><retcode>SUCCESS</retcode><interface><url>" + page
                    + "</url></interface></mobiapi>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            PreferenceStore.init(ctx);
            // The arrange endpoint is written under key_url_arrange before the activity is built.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("key_url_arrange",
                    "http://localhost:" + server.getAddress().getPort() + "/arrange").commit();
            MatchActivity screen = Robolectric.buildActivity(MatchActivity.class, new Intent()
                    .putExtra("type", "arrange").putExtra("xtd", "<xtd><room id=\"1\"/></xtd>")).setup().get();
            // Polls up to 200 times at 20 ms, about four seconds in all. Each pass idles the main
            // looper so the background request's result can reach the web view.
            for (int i = 0; i < 200 && !page.equals(shadowOf(screen.webView).getLastLoadedUrl()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("<xtd><room id=\"1\"/></xtd>", posted.toString());
            assertEquals(page, shadowOf(screen.webView).getLastLoadedUrl());

            // Calls the client directly with the custom-scheme link instead of loading it. The
            // data0 value is what comes back as the result.
            shadowOf(screen.webView).getWebViewClient()
                    .shouldOverrideUrlLoading(screen.webView, "wb:xform?cmd=download&data0=<layout/>");
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertEquals("<layout/>", shadowOf(screen).getResultIntent().getStringExtra("xml"));
        } finally {
            // Stops the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
