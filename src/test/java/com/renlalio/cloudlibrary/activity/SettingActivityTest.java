/*
 * Drives the settings screen under Robolectric. A false stored under SETTING_KEYBOARD in the
 * PreferenceStore before the activity is built must show as an unchecked switch_keyboard, and one
 * click on that switch must store true under the same key.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings (profile tab): each switch shows its stored choice and stores the new one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class SettingActivityTest {
    @Test
    public void keyboardSwitchShowsAndStoresTheChoice() {
        // Seeded before setup, since the screen reads the stored choice while it is built; a value
        // written afterwards would not reach the switch.
        PreferenceStore.get().putBoolean("SETTING_KEYBOARD", false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CompoundButton keyboard = settings.findViewById(R.id.switch_keyboard);
        assertFalse(keyboard.isChecked());

        keyboard.performClick();
        assertTrue(PreferenceStore.get().getBoolean("SETTING_KEYBOARD", false));
    }
}
