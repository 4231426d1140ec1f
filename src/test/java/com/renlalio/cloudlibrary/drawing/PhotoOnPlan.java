package com.renlalio.cloudlibrary.drawing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The drawing screen with a room photo placed on the plan, as the photo-editor tests need it. */
public class PhotoOnPlan {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(DrawRoomActivity a, Vector32 at) {
        Point p = new Point();
        a.viewport.toScreen(at.x, at.y, p);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
            a.drawView.onTouchEvent(e);
            e.recycle();
        }
        idle();
        SystemClock.sleep(400); // apart from a double tap, which zooms
    }

    /**
     * Lays out the square template, confirms it, places the photo on its first wall (the cursor,
     * then the photo selection's answer) and picks 修改 on the photo: the intent openModify sends.
     */
    public static Intent openModify(RoomBean room, Customer customer, String photoPath) {
        Intent intent = new Intent();
        intent.putExtra("roomBean", room);
        intent.putExtra("customer", customer);
        DrawRoomActivity a = Robolectric.buildActivity(DrawRoomActivity.class, intent).setup().get();
        idle();
        ViewGroup modes = a.findViewById(R.id.T1);
        ((ViewGroup) a.findViewById(R.id.y6)).getChildAt(1).performClick(); // square template
        idle();
        DrawRoomActivityTest.measureAllWalls(a); // edit opens once the walls are measured
        modes.getChildAt(2).performClick();
        idle();
        ((ViewGroup) a.findViewById(R.id.y6)).getChildAt(1).performClick(); // the room's size: its height
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.w2)).setText("2800");
        popup.getContentView().findViewById(R.id.W8).performClick();
        idle();
        modes.getChildAt(3).performClick(); // placing
        idle();
        Vector32 mid = a.plan.walls.get(0).midpoint();
        tap(a, mid);
        a.findViewById(R.id.F).performClick(); // the cursor: opens the photo selection
        Intent chosen = new Intent().putExtra("InfoFile", photoPath).putExtra("InfoType", 1);
        a.onActivityResult(2, Activity.RESULT_OK, chosen);
        tap(a, a.plan.cursor);
        ((ViewGroup) a.findViewById(R.id.c3)).getChildAt(0).performClick(); // 修改
        idle();
        Intent started;
        do { // past the permission requests and the photo selection
            started = shadowOf(a).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().endsWith(".ModifyPhotoActivity"));
        return started;
    }
}
