/*
 * Checks app updates against releases posted to the cloud service on port 18080 through its admin
 * upload address. A release is uploaded first. Then either the profile tab's re-check row is
 * clicked and the popup status or the started AutoupdateActivity is awaited with
 * NetWorkListenerServiceTest.waitFor, or the home screen's start-up DownloadAppService is run by
 * hand. Downloaded APKs are compared byte for byte with what was uploaded, at the path LocalPaths
 * derives from the release's URL or file name and the app's channel.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.dao.CloudSettings;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.service.DownloadAppService;
import com.renlalio.cloudlibrary.service.NetWorkListenerServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import standin.CloudServiceStandIn;

/** The update check (at start and from the profile's version re-check row) against the release the cloud service holds. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private CloudServiceStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        cloud = CloudServiceStandIn.start(18080);
        // The network state is set to Wi-Fi before any screen checks for an update.
        NetWorkListenerServiceTest.wifiOn();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Posts the APK as the request body, with the release name and the URL-encoded description in
     * the query; a 200 answer means the cloud service now offers this release.
     */
    private static void release(String name, byte[] apk) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/admin/app_update?doc=app_update&name="
                + name + "&desc=" + URLEncoder.encode("修复上传", "UTF-8")).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(apk);
        assertEquals(200, c.getResponseCode());
    }


    @Test
    public void aNewerReleaseOpensTheUpdateScreenWhichDownloadsItsApk() throws Exception {
        // Filling with i*7 cut to a byte gives a repeating but non-constant pattern, so the
        // byte-for-byte comparison catches chunks written out of order or twice; for example i =
        // 37 gives 259, stored as 3.
        byte[] apk = new byte[50000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 7);
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_fourth).performClick();
        // Idling lets the profile tab's fragment attach so that clear_cache_layout can be found.
        shadowOf(Looper.getMainLooper()).idle();

        // the version the app has: the popup says what the code says for it
        release("1.0.0", apk);
        home.findViewById(R.id.clear_cache_layout).performClick();
        TextView status = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.DGVStatus);
        // The status shows hint_update_get while the check runs, and the wait ends as soon as it
        // shows anything else.
        NetWorkListenerServiceTest.waitFor(() -> !home.getString(R.string.hint_update_get).equals(status.getText().toString()));
        assertEquals(home.getString(R.string.hint_update_available), status.getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        release("1.0.1", apk);
        home.findViewById(R.id.clear_cache_layout).performClick();
        // The update screen is started from the check's callback, so the test peeks until an
        // intent appears before taking it.
        NetWorkListenerServiceTest.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AutoupdateActivity.class.getName(), started.getComponent().getClassName());
        Bundle version = started.getBundleExtra("versionBundle");
        assertEquals("1.0.1", version.getString("name"));

        AutoupdateActivity screen = Robolectric.buildActivity(AutoupdateActivity.class, started).setup().get();
        // The description uploaded with the release reaches the screen as sent, after URL decoding
        // on the server.
        assertEquals("修复上传", ((TextView) screen.findViewById(com.renlalio.common.R.id.tv_desc)).getText().toString());
        screen.findViewById(com.renlalio.common.R.id.btn_update).performClick();
        File file = new File(LocalPaths.getAppFilePath(version.getString("url"), SettingsHelper.getChannel(app)));
        // Done means the file has all 50000 bytes and tv_desc is gone from the screen's views.
        NetWorkListenerServiceTest.waitFor(() -> file.length() == apk.length && screen.findViewById(com.renlalio.common.R.id.tv_desc) == null);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void atStartANewerReleaseIsDownloadedInTheBackground() throws Exception {
        byte[] apk = new byte[30000];
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 3);
        // Uploaded before the home screen exists, so the check started during its setup already
        // sees release 1.0.2.
        release("1.0.2", apk);
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        Intent check = shadowOf(home).getNextStartedService();
        assertEquals(DownloadAppService.class.getName(), check.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the file is complete when it
        // returns and no waiting is needed.
        Robolectric.buildIntentService(DownloadAppService.class, check).create().handleIntent();
        // The stored name app-1.0.2.apk comes from the release name and is passed with the channel
        // to getAppFilePath.
        File file = new File(LocalPaths.getAppFilePath("app-1.0.2.apk", SettingsHelper.getChannel(app)));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The downloaded release is recorded as VERSION_NAME in the channel's CloudSettings map.
        assertEquals("1.0.2", CloudSettings.readMap(SettingsHelper.getChannel(app)).get("VERSION_NAME"));
    }

    @Test
    public void aReleaseOneTenIsOfferedToAnAppAtOneEight() throws Exception {
        // Sets the installed app to version 1.8. Release 1.10 must count as newer because versions
        // compare part by part as numbers, 10 over 8, whereas as text 1.10 would sort before 1.8.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.8";
        release("1.10", new byte[20000]);
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_fourth).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.clear_cache_layout).performClick();
        TextView status = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.DGVStatus);
        // The wait also ends on hint_update_available, so a refused update fails on the
        // assertNotNull message below instead of by timeout.
        NetWorkListenerServiceTest.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null
                || home.getString(R.string.hint_update_available).equals(status.getText().toString()));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull("1.10 is newer than 1.8, so the update screen opens", started);
        assertEquals(AutoupdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1.10", started.getBundleExtra("versionBundle").getString("name"));
    }
}
