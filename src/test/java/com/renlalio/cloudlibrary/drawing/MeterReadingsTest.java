/*
 * Drives the drawing screen under Robolectric against a simulated meter, MeterHost, and checks
 * that meter readings become wall lengths. setUp mounts external storage and turns the meter
 * preference on before any activity exists, and tearDown resets BluetoothConnectionHelper's static
 * state. openConnected builds the screen with open, plays the meter's side of scanning and
 * connecting, then picks a template. select taps a wall's midpoint on screen. Readings enter
 * through meter.notify, and the tests read the results from plan, the latest popup and the last
 * TextToSpeech shadow.
 */
package com.renlalio.cloudlibrary.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnectionHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.MeterHost;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The drawing screen with the laser meter: it connects the meter itself and takes its readings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class MeterReadingsTest {
    /**
     * A fresh simulated meter for each test, built in setUp; the tests read its written bytes and
     * scanning state.
     */
    private MeterHost meter;

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceStore.get().putBoolean("CUSTOMER_BLUE", true); // the meter switch on
        meter = new MeterHost();
    }

    @After
    public void tearDown() {
        // The connection state sits in static members of the helper, so without this reset one
        // test's connection would carry into the next.
        BluetoothConnectionHelper.reset();
    }

    /** Opens the drawing as the room list does; the screen scans, picks the only meter and connects. */
    private DrawRoomActivity openConnected() {
        DrawRoomActivity a = open();
        // The meter advertises, ends the quick scan and accepts, in that order, and
        // MeterHost.until then waits until the helper reports a connection.
        meter.advertise();
        meter.letQuickScanEnd();
        meter.acceptConnection();
        MeterHost.until(BluetoothConnectionHelper::isConnected);
        // This gives the plan the walls that the tests then pick by index.
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // the square template
        return a;
    }

    private static DrawRoomActivity open() {
        RoomBean room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "客厅";
        room.room_type = "65";
        Intent intent = new Intent();
        intent.putExtra("roomBean", room);
        intent.putExtra("customer", new Customer("C001"));
        DrawRoomActivity activity = Robolectric.buildActivity(DrawRoomActivity.class, intent).setup().get();
        // Runs the main-looper tasks queued during setup, so the screen has settled before the
        // test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(ViewGroup bar, int index) {
        bar.getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RouteLayer select(DrawRoomActivity a, RouteLayer wall) {
        Vector32 mid = wall.midpoint();
        Point p = new Point();
        // toScreen fills p with the view coordinates of the wall's midpoint on the plan, so the
        // touch lands on that wall.
        a.viewport.toScreen(mid.x, mid.y, p);
        SystemClock.sleep(400); // apart from the last tap: no double tap
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and UP share one timestamp, which makes a zero-length tap at p.
            MotionEvent e = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
            a.drawView.onTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The selection is read back from plan rather than assumed, so callers get whatever wall
        // the tap actually selected.
        return a.plan.selectedWall;
    }

    private static ShadowTextToSpeech speech() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void eachReadingBecomesTheSelectedWallsLength() {
        DrawRoomActivity a = openConnected();
        RouteLayer first = select(a, a.plan.walls.get(0));

        // Tracing: 2750 goes to the first wall. After the second wall is selected, 3120 changes
        // only that wall, and the first keeps 2750.
        meter.notify(MeterHost.frame(2750));
        assertEquals(2750, a.plan.wallLength(first), 1.0);
        RouteLayer second = select(a, a.plan.walls.get(1));
        meter.notify(MeterHost.frame(3120));
        assertEquals(3120, a.plan.wallLength(second), 1.0);
        assertEquals(2750, a.plan.wallLength(first), 1.0);

        tap((ViewGroup) a.findViewById(R.id.y6), 1); // the length input
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.V8).performClick(); // cancel asks the meter for its status
        // After cancel, the meter must have received exactly these four bytes.
        assertArrayEquals(new byte[]{(byte) 0xd5, (byte) 0xf0, (byte) 0xe1, 0x0d}, meter.written());
    }

    @Test
    public void aReadingIntoTheLengthInputIsSpokenAndConfirmed() {
        DrawRoomActivity a = openConnected();
        RouteLayer wall = select(a, a.plan.walls.get(0));
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // the length input
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText input = popup.getContentView().findViewById(R.id.J2);
        // With the input focused, the reading 4310 is spoken as "4310", the popup closes, and 4310
        // becomes the wall's length.
        input.requestFocus();

        meter.notify(MeterHost.frame(4310));
        assertEquals("4310", speech().getLastSpokenText());
        assertFalse(popup.isShowing());
        assertEquals(4310, a.plan.wallLength(wall), 1.0);
    }

    @Test
    public void aFrameWithAWrongEndByteChangesNothing() {
        DrawRoomActivity a = openConnected();
        RouteLayer wall = select(a, a.plan.walls.get(0));
        double before = a.plan.wallLength(wall);
        // Cleared so that the later assertNull shows the broken frame produced no speech.
        speech().clearLastSpokenText();

        byte[] broken = MeterHost.frame(1800);
        // Only byte 24 of an otherwise valid frame for 1800 is replaced, so the rejection can rest
        // on that byte alone.
        broken[24] = 0x0a;
        meter.notify(broken);
        assertEquals(before, a.plan.wallLength(wall), 0.5);
        assertNull(speech().getLastSpokenText());

        meter.notify(MeterHost.frame(1800)); // the next whole frame still counts
        assertEquals(1800, a.plan.wallLength(wall), 1.0);
    }

    @Test
    public void aRestrictedAccountsDrawingScansForNoMeter() throws InterruptedException {
        // Set before open, so the screen is created with this "priv" value; no meter steps are
        // played in this test.
        PreferenceStore.get().putString("priv", "7");
        open();
        // A real half-second wait and then an idle give any scan the screen might start late a
        // chance to show up before the asserts.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(meter.scanning());
        assertFalse(BluetoothConnectionHelper.isConnected());
    }
}
