/*
 * Opens web-based screens in Robolectric with a signed-in user written straight into the default
 * shared preferences, and reads the URL each screen's webView loaded during setup. The magazine
 * test also replays a content-loaded callback and a back press to read the result the screen
 * returns.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The profile/toolbox web screens open their page, built from the configured template and the signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class WebScreensTest {
    private Context ctx;

    @Before
    public void signedIn() {
        ctx = RuntimeEnvironment.getApplication();
        // PreferenceStore is set up before the preferences are written, and commit writes them at
        // once, so screens built afterwards read userName u7, userBrand sp and usernm Li.
        PreferenceStore.init(ctx);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("userName", "u7").putString("userBrand", "sp").putString("usernm", "Li").commit();
    }

    /**
     * Builds the screen through its full setup and returns the last URL its webView was asked to
     * load.
     */
    private String loadedUrl(Class<? extends WebviewActivity> screen) {
        WebviewActivity activity = Robolectric.buildActivity(screen).setup().get();
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void magazineOpensTheDownloadedIssueAndBackReportsIt() {
        ShadowEnvironment.addExternalDir("sdcard");
        WebviewActivity magazine = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        // The magazine screen loads the local meeting room URL that LocalPaths derives from the
        // context.
        assertEquals(LocalPaths.getMeetingRoomUrl(ctx), shadowOf(magazine.webView).getLastLoadedUrl());
        // Reporting that page as loaded before going back makes the screen finish with result code
        // 3.
        magazine.onContentLoaded(LocalPaths.getMeetingRoomUrl(ctx));
        magazine.onBackPressed();
        assertEquals(3, shadowOf(magazine).getResultCode());
    }

    @Test
    public void teamProductsOpenTheTeamPage() {
        assertEquals(ctx.getString(R.string.team_product_url), loadedUrl(TeamProductActivity.class));
    }
}
