/*
 * Checks that rows on the home screen's profile and toolbox tabs open web screens whose pages come
 * from the cloud service and are made for the signed-in user. Before each test the service starts
 * and the user signs in, and after each test it stops. Each check follows one path: switch tab,
 * tap a row, take the intent that was started, build that screen from it, read the URL its WebView
 * last loaded, and fetch that URL over HTTP. The static helpers signedIn and waitUntil are also
 * used by PushReceiverTest.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.fragment.ProfileFragment;
import com.renlalio.cloudlibrary.fragment.ToolboxFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.CloudServiceStandIn;

/** The web pages of the profile and toolbox rows come from the cloud service, made for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePagesTest {
    /**
     * The service started for the current test; it is stopped after each test so the next start
     * can bind the same port again.
     */
    private CloudServiceStandIn cloud;

    /** The cloud service on its port, its user 张三 (u1001, brand sp) signed in on this device. */
    static CloudServiceStandIn signedIn() throws Exception {
        // Registers an external storage directory under Robolectric before sign-in, for any code
        // that writes files there.
        ShadowEnvironment.addExternalDir("sdcard");
        // A fixed port, so only one service can run at a time; callers must stop it before
        // starting another.
        CloudServiceStandIn cloud = CloudServiceStandIn.start(18080);
        // The fourth argument is the brand code; the island and share pages later show the brand's
        // name and the code "sp".
        cloud.putUser("u1001", "secret", "张三", "sp", "一号店", "8", "13800000000");
        // Must follow putUser, because the service has to know the credentials before the sign-in
        // can succeed.
        CloudSyncTest.signIn("u1001", "secret");
        return cloud;
    }

    @Before
    public void startCloud() throws Exception {
        cloud = signedIn();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * Polls at most 200 times with a 25 ms sleep, which is about 5 seconds, and idles the main
     * looper on each pass so callbacks that background work posted get to run.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition still false after every try fails the
        // test with this message.
        assertTrue("waited in vain", done.getAsBoolean());
    }

    /** The home screen with the tab of the given button shown, and that tab's view. */
    static View homeTab(HomepageActivity home, int tabButton, Class<? extends Fragment> tab) {
        home.findViewById(tabButton).performClick();
        // Idling one second of looper time lets the fragment transaction and any delayed posts
        // finish before the fragments are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns the view of the first fragment of the requested class, or null if none is
        // attached; callers do not check for null.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return f.getView();
        }
        return null;
    }

    /** What the address answers, as text (HTTP errors fail the test). */
    static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URI(url).toURL().openConnection();
        // Any status other than 200 fails here, with the URL as the message.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The body is decoded as UTF-8 so the Chinese text in the pages can be compared.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** Taps the row, starts the screen it names as Android would and returns the page it loads. */
    private static String pageOfRow(HomepageActivity home, View tab, int row) throws Exception {
        tab.findViewById(row).performClick();
        // Consumes the intent the tap started, so each call sees only its own row's screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends WebviewActivity> screen = (Class<? extends WebviewActivity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, which is where the screen loads its URL.
        WebviewActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // toASCIIString percent-encodes any non-ASCII characters, such as the user's name in a
        // query, before the URL is opened.
        return fetch(new URI(shadowOf(activity.webView).getLastLoadedUrl()).toASCIIString());
    }

    @Test
    public void profileAndToolboxRowsOpenTheUsersPagesFromTheService() throws Exception {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // The fourth tab button shows the profile fragment.
        View profile = homeTab(home, R.id.tab_fourth, ProfileFragment.class);
        String island = pageOfRow(home, profile, R.id.design_island_layout);
        // The island page must show the user's name joined by " · " to the localized name of brand
        // sp.
        assertTrue(island, island.contains("设计岛") && island.contains("张三 · " + home.getString(R.string.brand_sp_name)));
        String feedback = pageOfRow(home, profile, R.id.feedback_layout);
        assertTrue(feedback, feedback.contains("意见反馈") && feedback.contains("张三"));
        String share = pageOfRow(home, profile, R.id.share_layout);
        // The share page must show name, brand code and version joined by " · ", plus the path of
        // the QR code image.
        assertTrue(share, share.contains("张三 · sp · 1.0.0") && share.contains("/mobi/app/qrcode.jpg"));
        String help = pageOfRow(home, profile, R.id.usage_help_layout);
        assertTrue(help, help.contains("使用帮助"));

        // The third tab button shows the toolbox fragment; the home screen built above is reused.
        View toolbox = homeTab(home, R.id.tab_third, ToolboxFragment.class);
        String works = pageOfRow(home, toolbox, R.id.my_works_layout);
        assertTrue(works, works.contains("我的作品") && works.contains("张三"));
        // The video teaching row must load a page identical to the usage help page.
        assertEquals(help, pageOfRow(home, toolbox, R.id.video_teaching_layout));
    }
}
