/*
 * Checks how SettingsDefaults fills the default shared preferences. ensureDefaults copies resource
 * values such as the customer URL, the config version and the camera flag. It skips the rewrite
 * while the stored config version still equals the resource one. applyServerSettings writes a
 * server JSON list of name/content pairs, turning the text into typed values. Each test clears the
 * preferences before the calls under test, so it only sees what those calls write.
 */
package com.renlalio.cloudlibrary.businessutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsDefaultsTest {
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The store is initialised on the same application context before any call under test can
        // reach it.
        PreferenceStore.init(ctx);
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().clear().commit(); // YfApplication wrote the defaults at start
    }

    @Test
    public void defaultsAreWrittenFromResourcesAndRewrittenOnlyWhenTheVersionChanges() {
        SettingsDefaults.ensureDefaults(ctx);
        assertEquals(ctx.getString(R.string.url_customer), prefs.getString(ConfigKeys.urlCustomer, null));
        assertEquals(ctx.getString(R.string.config_version), prefs.getString(ConfigKeys.configVersion, null));
        assertTrue(prefs.getBoolean(ConfigKeys.settingUserCam, false));

        // Changing a stored value after the first call acts like a user's edit. The second call
        // must leave it, because the stored config version still matches the resource one.
        prefs.edit().putString(ConfigKeys.urlCustomer, "changed").commit();
        SettingsDefaults.ensureDefaults(ctx);
        assertEquals("same version keeps stored values", "changed", prefs.getString(ConfigKeys.urlCustomer, null));

        // Once the stored version differs from the resource version, the next call writes the
        // defaults again, so the customer URL returns to its resource value.
        prefs.edit().putString(ConfigKeys.configVersion, "old").commit();
        SettingsDefaults.ensureDefaults(ctx);
        assertEquals(ctx.getString(R.string.url_customer), prefs.getString(ConfigKeys.urlCustomer, null));
    }

    @Test
    public void serverSettingsKeepProtectedKeysAndTypeTheirValues() throws Exception {
        // The stored key_url_order must outlast the server's value: the assertion below expects
        // "mine", not "theirs".
        prefs.edit().putString("key_url_order", "mine").commit();
        // Server contents are all text, but the assertions show them typed. "false" is stored as a
        // boolean under USEMAP and "3" as an int under CLIENT_STAGE. An empty content is not
        // stored, and other text is stored as a string.
        SettingsDefaults.applyServerSettings(ctx, new JSONObject("{\"string\":["
                + "{\"name\":\"key_url_order\",\"content\":\"theirs\"},"
                + "{\"name\":\"USEMAP\",\"content\":\"false\"},"
                + "{\"name\":\"CLIENT_STAGE\",\"content\":\"3\"},"
                + "{\"name\":\"key_url_help\",\"content\":\"\"},"
                + "{\"name\":\"key_url_good\",\"content\":\"http://x/good\"}]}"));
        assertEquals("mine", prefs.getString("key_url_order", null));
        assertFalse(prefs.getBoolean("USEMAP", true));
        assertEquals(3, prefs.getInt("CLIENT_STAGE", 0));
        assertFalse(prefs.contains("key_url_help"));
        assertEquals("http://x/good", prefs.getString("key_url_good", null));

        // a malformed payload writes nothing
        SettingsDefaults.applyServerSettings(ctx, new JSONObject("{\"string\":[{\"name\":\"A\",\"content\":\"1\"}, 5]}"));
        // The array's second element is a bare number, not an object. Because of it, not even the
        // valid first entry A is written.
        assertFalse(prefs.contains("A"));
    }
}
