/*
 * Drives the drawing screen end to end to check that a photo picked for a wall in the photo picker
 * comes back as that wall's first label. It writes one room and one three-byte photo into the
 * customer's local store. It then builds a square plan, measures it, sets its size and switches to
 * placing mode. Next it taps the first wall's midpoint and opens the picker from the control F.
 * Finally it picks the photo cell and hands the picker's result back to the drawing screen.
 */
package com.renlalio.cloudlibrary.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.SelectPhotoActivity;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The drawing's photo selection: a wall's photo picked among the room's photos comes back onto that wall. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class SelectPhotoActivityTest {

    @Test
    public void aRoomPhotoPickedForTheSelectedWallIsAttachedToIt() throws Exception {
        // Robolectric needs an external storage folder reported as mounted before any file is
        // written under the customer's room path.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Customer customer = new Customer("C001");
        RoomBean room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "客厅";
        room.room_type = "65";
        RoomListStore store = new RoomListStore("C001", false);
        store.addRoom(room);
        // Only the file's existence under the room folder R1 matters; its three bytes are
        // arbitrary.
        File photo = new File(LocalPaths.getRoomFilePath("C001", false) + "/R1/a.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        store.addFile(room, LocalPaths.toRelativePath(photo.getPath(), "C001", false), false);

        // The drawing screen reads its room and customer from the "roomBean" and "customer"
        // extras.
        Intent intent = new Intent().putExtra("roomBean", room).putExtra("customer", customer);
        DrawRoomActivity draw = Robolectric.buildActivity(DrawRoomActivity.class, intent).setup().get();
        // Runs work posted to the main looper during setup before any view is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup tools = draw.findViewById(R.id.y6);
        ViewGroup modes = draw.findViewById(R.id.T1);
        tools.getChildAt(1).performClick(); // the square template
        DrawRoomActivityTest.measureAllWalls(draw); // edit opens once the walls are measured
        modes.getChildAt(2).performClick(); // drawing
        tools.getChildAt(1).performClick(); // the room's size and height
        // The latest popup is the dialog opened by the click above; w2 takes the value and W8
        // confirms it.
        android.widget.PopupWindow size = shadowOf(draw.getApplication()).getLatestPopupWindow();
        ((android.widget.EditText) size.getContentView().findViewById(R.id.w2)).setText("2800");
        size.getContentView().findViewById(R.id.W8).performClick();
        modes.getChildAt(3).performClick(); // placing
        shadowOf(Looper.getMainLooper()).idle();
        // Taps on walls are only tried once the plan is in MODE_CONFIRM, so this is the
        // precondition for the tap below.
        assertEquals(DrawRoomActivity.MODE_CONFIRM, draw.plan.editMode);

        Point p = new Point();
        // Converts the first wall's midpoint from plan coordinates to screen pixels through the
        // viewport, so the tap lands on that wall.
        draw.viewport.toScreen(draw.plan.walls.get(0).midpoint().x, draw.plan.walls.get(0).midpoint().y, p);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time form a tap rather than a drag.
        draw.drawView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        draw.drawView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(draw.plan.selectedWall);
        draw.findViewById(R.id.F).performClick(); // the cursor
        // The captured intent is reused both to build the picker and in receiveResult, so the
        // result is matched to this request.
        Intent select = shadowOf(draw).getNextStartedActivity();
        assertEquals(SelectPhotoActivity.class.getName(), select.getComponent().getClassName());

        SelectPhotoActivity picker = Robolectric.buildActivity(SelectPhotoActivity.class, select).setup().get();
        GridView grid = picker.findViewById(R.id.photo_grid);
        assertEquals(2, grid.getAdapter().getCount()); // the camera cell and the room's photo
        // getView with a null convertView builds a fresh cell at position 1, the photo; clicking
        // its thumb picks it and sets RESULT_OK.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.photo_thumb).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(draw).receiveResult(select, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The label holds the photo's absolute path, not the relative path registered in the
        // store.
        assertEquals(photo.getPath(), draw.plan.selectedWall.labels.get(0).name);
        assertEquals(1, shadowOf(picker).getResultIntent().getIntExtra("InfoType", 0));
    }
}
