/*
 * Saves one room for a customer in RoomListStore, then opens RoomListActivity with that customer
 * as the "customer" extra, the way the customer list opens it. The list only creates row views
 * during layout, so the test measures and lays it out by hand before reading the row. It checks
 * the room name on the row, taps the row's drawing button, and checks that the started intent
 * names the drawing screen and carries the room and customer.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's own YfApplication runs for this test instead of the default test application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class RoomListActivityTest {

    /** Opened as the customer list opens it; the saved room is listed and its drawing button opens the drawing screen. */
    @Test
    public void roomDrawingButtonOpensDrawRoom() {
        // External storage is registered and marked mounted before the room store is written.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Customer customer = new Customer("C001");
        customer.setCname("张三");
        RoomBean room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "客厅";
        room.room_type = "65";
        // The room is saved before the screen is built, so the screen finds it when it loads.
        new RoomListStore("C001", false).addRoom(room);

        Intent intent = new Intent();
        intent.putExtra("customer", customer);
        RoomListActivity activity = Robolectric.buildActivity(RoomListActivity.class, intent).setup().get();
        // Runs work the screen posted while it loaded its rooms.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.room_list);
        // A ListView adds child rows only when measured and laid out; a 1080 by 1920 exact size
        // gives it room for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // One saved room means exactly one row view.
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("客厅", ((TextView) row.findViewById(R.id.room_name)).getText().toString());

        row.findViewById(R.id.drawing_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The drawing screen is checked by its class name as the intent records it.
        assertEquals("com.renlalio.cloudlibrary.drawing.DrawRoomActivity", started.getComponent().getClassName());
        // Room and customer travel as serializable extras, so their ids must survive the trip.
        assertEquals("R1", ((RoomBean) started.getSerializableExtra("roomBean")).room_id);
        assertEquals("C001", ((Customer) started.getSerializableExtra("customer")).getCid());
    }
}
