/*
 * Checks that AutoupdateActivity, given a "vdoc" bundle, shows its description and downloads the
 * file from a local HTTP server into the external cache folder on update. On install it must start
 * an ACTION_VIEW intent for the APK, with a content Uri granting read permission, and finish with
 * RESULT_OK. Wi-Fi is made the active network before the screen starts.
 */
package com.renlalio.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The older update screen downloads the APK named in its "vdoc" bundle and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AutoupdateActivityTest {
    @Test
    public void updateDownloadsTheApkAndInstallOpensIt() throws Exception {
        // Each byte holds its index modulo 256, so a missing, repeated or reordered chunk shows up
        // in the final byte comparison.
        byte[] apk = new byte[70000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        // Port 0 lets the system pick a free port, which is read back when building the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(apk); }
        });
        server.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            // FileProvider keeps its folders in a static cache, which outlives each test's temporary folders
            ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf(cm).setActiveNetworkInfo(wifi);
            Bundle vdoc = new Bundle();
            vdoc.putString("class", "0");
            vdoc.putString("desc", "修复问题");
            vdoc.putString("isforce", "0");
            // The url is given without a scheme, as host, port and path.
            vdoc.putString("url", "localhost:" + server.getAddress().getPort() + "/app.apk");
            AutoupdateActivity screen = Robolectric.buildActivity(AutoupdateActivity.class,
                    new Intent().putExtra("vdoc", vdoc)).setup().get();
            assertEquals("修复问题", ((TextView) screen.findViewById(R.id.textInfo)).getText().toString());

            screen.findViewById(R.id.btnUpdate).performClick();
            // The download is expected as app.apk in the external cache folder.
            File file = new File(screen.getExternalCacheDir(), "app.apk");
            java.util.ArrayList<View> install = new java.util.ArrayList<>();
            // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round.
            // It stops once a view showing the update_install text appears, which is the sign the
            // download ended.
            for (int i = 0; i < 200 && install.isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                screen.getWindow().getDecorView().findViewsWithText(install,
                        screen.getString(R.string.update_install), View.FIND_VIEWS_WITH_TEXT);
            }
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

            install.get(0).performClick();
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/vnd.android.package-archive", started.getType());
            assertEquals(com.renlalio.common.utils.AppUtils.getFileUri(screen, file.getPath()), started.getData()); // a file:// Uri throws from Android 7
            // Masks the flags so only the read-permission bit is checked, whatever other flags are
            // set.
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        } finally {
            // Stopped in finally so the server thread ends even when an assertion fails.
            server.stop(0);
        }
    }
}
