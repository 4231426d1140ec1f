/*
 * Checks the URL that MeasurereferenceActivity loads into its web view for a customer. The setup
 * method stores a user name, a brand and a URL template with eight %s slots in default shared
 * preferences. The test expects the slots filled in order with user, cid, encoded address, loupan,
 * brand, version, and empty latitude and longitude.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The measurement reference page for a customer (customer card, type 0); ToolboxRowsTest opens the device's place (type 1). */
@RunWith(RobolectricTestRunner.class)
public class MeasurereferenceActivityTest {
    private Application app;

    @Before
    public void configured() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.init(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("userName", "u7").putString("userBrand", "wy")
                .putString("key_url_lcck", "http://localhost:18080/lcck?e=%s&c=%s&a=%s&l=%s&b=%s&v=%s&lat=%s&lng=%s").commit();
    }

    /**
     * Builds the screen for the intent and idles the main looper so any posted load runs. It then
     * returns the last URL the web view shadow recorded.
     */
    private String loadedUrl(Intent intent) {
        MeasurereferenceActivity screen = Robolectric.buildActivity(MeasurereferenceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen.webView).getLastLoadedUrl();
    }

    @Test
    public void customerCardOpensTheCustomersPageWithItsEncodedAddress() {
        Intent intent = new Intent().putExtra("cid", "c1").putExtra("caddr", "A路 1号")
                .putExtra("loupan", "Park").putExtra("type", 0);
        // The address is form-encoded as UTF-8. Each Chinese character becomes three %XX bytes and
        // the space becomes +.
        assertEquals("http://localhost:18080/lcck?e=u7&c=c1&a=A%E8%B7%AF+1%E5%8F%B7&l=Park&b=wy&v=1.0.0&lat=&lng=",
                loadedUrl(intent));
    }
}
