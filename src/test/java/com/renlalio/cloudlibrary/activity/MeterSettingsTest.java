/*
 * Reaches SettingActivity the way a user does, from the fourth home tab, and checks the meter
 * connect row. With the meter switch on, the row opens a device list that fills as a simulated
 * MeterHost advertises. Picking the entry and accepting the connection stores address/name under
 * KEY_SAVE_DEVICE and shows a connected toast. A reopened list then marks that device connected.
 * With the switch left off, the row only shows a toast saying so. tearDown resets
 * BluetoothConnectionHelper after each test.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnectionHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.MeterHost;
import com.renlalio.common.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The laser meter from 我的 → 设置: the connect row scans, lists and connects the meter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class MeterSettingsTest {
    @After
    public void tearDown() {
        BluetoothConnectionHelper.reset();
    }

    /** 我的 → 设置, as the user opens the settings. */
    private static SettingActivity openSettings() {
        ShadowEnvironment.addExternalDir("sdcard");
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.tab_fourth).performClick();
        // Idles a second so the pager reaches the fourth tab and its view exists before the
        // settings row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.setting_layout).performClick();
        // Robolectric only records started activities, so the captured intent is checked and then
        // used to build the settings screen.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, started).setup().get();
    }

    /** The scan lists the meter; picking it connects through the iLDM service and remembers it. */
    private static void pickFromTheList(String name) {
        // The host is created before the screens, so it exists before any scan starts.
        MeterHost meter = new MeterHost(name);
        SettingActivity settings = openSettings();
        // The switch is turned on first; with it off, the connect row only shows a toast, as the
        // last test checks.
        settings.findViewById(R.id.switch_bluetooth).performClick(); // the meter switch on
        settings.findViewById(R.id.layout_bluetooth_connect).performClick();

        ListView list = MeterHost.deviceList();
        meter.advertise();
        // Waits until the list holds exactly one entry, the advertised meter, before clicking
        // position 0.
        MeterHost.until(() -> list.getCount() == 1);
        shadowOf(list).performItemClick(0);
        meter.acceptConnection();

        // The saved value is the host's address, a slash, then the advertised name.
        assertEquals(MeterHost.ADDRESS + "/" + name, PreferenceStore.get().getString("KEY_SAVE_DEVICE", ""));
        assertEquals(settings.getString(R.string.hint_has_connected), ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.layout_bluetooth_connect).performClick();
        ListView again = MeterHost.deviceList();
        // Child views are counted, not adapter items, so the row is laid out before its status
        // text is read.
        MeterHost.until(() -> again.getChildCount() == 1);
        TextView status = again.getChildAt(0).findViewById(R.id.deviceStatus);
        assertEquals(settings.getString(R.string.deviceConnected), status.getText().toString());
    }

    @Test
    public void pickingTheListedMeterConnectsAndRemembersIt() {
        pickFromTheList(MeterHost.NAME);
    }

    /** The larger iLDM models are listed with the iLDM-30 and connect as it does. */
    @Test
    public void aLargerIldmModelConnectsAsTheIldm30Does() {
        pickFromTheList("iLDM-100S 0002");
    }

    /** The scan runs on a worker thread; its toast still shows. */
    @Test
    public void theConnectRowWithTheMeterSwitchOffSaysSo() {
        // A host with the default name is still created, though the switch stays off.
        new MeterHost();
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.layout_bluetooth_connect).performClick();

        // Polls until a toast appears rather than checking straight after the click.
        MeterHost.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(settings.getString(R.string.customerBluetoothOff), ShadowToast.getTextOfLatestToast());
    }
}
