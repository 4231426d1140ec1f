/*
 * Opens ModifyPhotoActivity through PhotoOnPlan for a photo stored in a customer's room and
 * connects a simulated meter through MeterHost. It draws one mark on the photo view and checks
 * that a meter frame carrying 1960 becomes that mark's text. The photo file, the room store entry,
 * the meter switch preference and the connection are all in place before the reading is sent.
 * tearDown resets BluetoothConnectionHelper so no connection outlives the test.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.bluetooth.BluetoothConnectionHelper;
import com.renlalio.cloudlibrary.businessutil.bluetooth.MeterHost;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.drawing.PhotoOnPlan;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The photo editor, opened from a photo on the plan, takes the meter's readings into its marks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class MeterPhotoTest {
    @After
    public void tearDown() {
        BluetoothConnectionHelper.reset();
    }

    @Test
    public void aReadingFillsTheSelectedMark() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The photo sits in folder R1 under C001's room file path. The same relative path,
        // /R1/a.jpg, is registered in the room store below.
        String photo = LocalPaths.getRoomFilePath("C001", false) + "/R1/a.jpg";
        new File(photo).getParentFile().mkdirs();
        // A real 800 by 600 grey JPEG is written, so the editor opens an actual image file.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        RoomBean room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "客厅";
        room.room_type = "65";
        // Room R1 and its photo are added to C001's room store, and openModify is then given the
        // stored room.
        RoomListStore store = new RoomListStore("C001", false);
        store.addRoom(room);
        store.addFile(store.findRoom("R1"), "/R1/a.jpg", false);
        Intent intent = PhotoOnPlan.openModify(store.findRoom("R1"), new Customer("C001"), photo);

        PreferenceStore.get().putBoolean("CUSTOMER_BLUE", true); // the meter switch on
        MeterHost meter = new MeterHost();
        ModifyPhotoActivity a = Robolectric.buildActivity(ModifyPhotoActivity.class, intent).setup().get();
        // The order matters: the meter advertises, the quick scan ends, the connection is
        // accepted, and the test waits for the helper to report connected before any reading is
        // sent.
        meter.advertise();
        meter.letQuickScanEnd();
        meter.acceptConnection();
        MeterHost.until(BluetoothConnectionHelper::isConnected);

        ModifyPhotoView view = a.findViewById(R.id.modify_photo_view);
        a.findViewById(R.id.btn_mark).performClick();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) { // a new mark across the photo, selected
            // x runs through 0.2, 0.5 and 0.8 of the width at half height for down, move and up,
            // so the mark spans the middle of the photo.
            MotionEvent e = MotionEvent.obtain(0, 0, actions[i], view.getWidth() * (0.2f + 0.3f * i), view.getHeight() * 0.5f, 0);
            view.onTouchEvent(e);
            e.recycle();
        }
        // Lets work posted by the touches run before the reading arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // One frame with 1960 becomes the text of the single mark; no second mark is created.
        meter.notify(MeterHost.frame(1960));
        assertEquals(1, view.markers.size());
        assertEquals("1960", view.markers.get(0).text);
    }
}
