/*
 * Robolectric tests of DrawRoomActivity, started with a RoomBean and a Customer in its intent. The
 * screen is driven through its bars and through raw touch events on its drawing view. The helpers
 * turn plan coordinates into screen points with the activity's viewport, so strokes and taps land
 * on a wall or a piece whatever the zoom. Modes change through the T1 bar (0 drawing, 1 measure, 2
 * edit, 3 placement). Actions go through the y6 bar, whose segments and popups change with the
 * mode and the selection. Several tests save through the screen's worker thread and then reopen
 * the same room id to read the stored plan back.
 */
package com.renlalio.cloudlibrary.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.CloudPlanActivity;
import com.renlalio.cloudlibrary.activity.CloudPlanDetailActivity;
import com.renlalio.cloudlibrary.activity.MeasureTipActivity;
import com.renlalio.cloudlibrary.activity.RoomListActivity;
import com.renlalio.cloudlibrary.activity.RoomTagActivity;
import com.renlalio.cloudlibrary.businessutil.MeasureTipLoader;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import androidx.recyclerview.widget.RecyclerView;
import standin.CloudServiceStandIn;
import standin.DrawingArea;

/** The drawing screen as PhotoWallActivity.openDrawRoom starts it, with its roomBean and customer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class DrawRoomActivityTest {
    /**
     * Rebuilt before each test. Tests that open a second, unrelated room change room_id first,
     * because saved plans are filed by customer id and room id.
     */
    private Customer customer;
    private RoomBean room;

    @Before
    public void setUp() {
        // External storage is added and reported mounted before any screen opens, because the
        // tests read back files the screen saves.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        customer = new Customer("C001");
        room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "客厅";
        // Room type 65 is the code whose furniture set and cloud plans the later tests expect. The
        // chooser test shows that another room kind yields 68.
        room.room_type = "65";
    }

    private DrawRoomActivity open() {
        Intent intent = new Intent();
        intent.putExtra("roomBean", room);
        intent.putExtra("customer", customer);
        // setup() runs create, start and resume. Idling the main looper afterwards lets posted
        // work finish before the test touches views.
        DrawRoomActivity activity = Robolectric.buildActivity(DrawRoomActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks a bar segment by its child index, then idles so that posted work and popups appear
     * before the next step.
     */
    private static void tap(ViewGroup bar, int index) {
        bar.getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Events are handed straight to the view's onTouchEvent, with the same down time and event
     * time. recycle() returns each event to the pool once it has been handled.
     */
    private static void touch(DrawRoomView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    /** A straight stroke on the drawing view between two plan points. */
    private static void stroke(DrawRoomActivity a, double x1, double y1, double x2, double y2) {
        // The pointer goes down at the first screen point, moves once through the midpoint of the
        // two screen points and lifts at the second, so the view sees a drag rather than a tap.
        Point p = new Point();
        Point q = new Point();
        a.viewport.toScreen(x1, y1, p);
        a.viewport.toScreen(x2, y2, q);
        touch(a.drawView, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(a.drawView, MotionEvent.ACTION_MOVE, (p.x + q.x) / 2f, (p.y + q.y) / 2f);
        touch(a.drawView, MotionEvent.ACTION_UP, q.x, q.y);
        SystemClock.sleep(400); // apart from a double tap, which zooms
    }

    /**
     * Each wall becomes "x1,y1-x2,y2" with ends rounded to whole plan units, so lists compare
     * across a save and reload without float noise. For example, the first template wall might
     * read "0,0-4000,0".
     */
    private static ArrayList<String> wallEnds(FloorPlanEditor plan) {
        ArrayList<String> ends = new ArrayList<>();
        for (RouteLayer w : plan.walls) {
            ends.add(Math.round(w.start.x) + "," + Math.round(w.start.y) + "-" + Math.round(w.end.x) + "," + Math.round(w.end.y));
        }
        return ends;
    }

    /** Each end of each wall meets an end of another wall. */
    private static void assertJoined(FloorPlanEditor plan) {
        // An end counts as joined when it lies within 1.0 plan units of either end of a different
        // wall. The o != w test stops a wall from meeting itself.
        for (RouteLayer w : plan.walls) {
            for (Vector32 end : new Vector32[]{w.start, w.end}) {
                boolean met = false;
                for (RouteLayer o : plan.walls) {
                    met |= o != w && (o.start.distance(end) < 1.0 || o.end.distance(end) < 1.0);
                }
                assertTrue(met);
            }
        }
    }

    @Test
    public void opensOnAnEmptyRoom() {
        DrawRoomActivity a = open();
        assertFalse(a.plan.hasWalls());
        assertEquals(DrawRoomActivity.MODE_IDLE, a.plan.editMode);
        assertNotNull(a.findViewById(R.id.S1));
    }

    @Test
    public void wallsDrawnByTouchJoinAndCloseIntoARoom() {
        PreferenceStore.get().putInt("AVALIBLE_CONTINUEDRAW", 0); // one straight wall per stroke
        DrawRoomActivity a = open();
        // A 4000 by 3000 rectangle drawn corner to corner. The (i + 1) % 4 makes the fourth stroke
        // end back at (0, 0).
        double[][] corners = {{0, 0}, {4000, 0}, {4000, 3000}, {0, 3000}};
        for (int i = 0; i < 4; i++) {
            double[] s = corners[i];
            double[] e = corners[(i + 1) % 4];
            stroke(a, s[0], s[1], e[0], e[1]);
        }
        // One wall per stroke gives four walls, and each of their ends must touch a neighbour's
        // end.
        assertEquals(4, a.plan.walls.size());
        assertJoined(a.plan);

        tap((ViewGroup) a.findViewById(R.id.T1), 1); // measure: closes the room

        assertTrue(a.plan.isRoomClosed());
        assertEquals(DrawRoomActivity.MODE_MEASURE, a.plan.editMode);
        assertEquals(3880, a.plan.wallLength(a.plan.walls.get(0)), 0.5); // inside: 4000 less the 120 wall

        // The walls are measured first because edit mode refuses a plan with unmeasured walls, as
        // a later test shows.
        measureAllWalls(a);
        tap((ViewGroup) a.findViewById(R.id.T1), 2); // edit
        assertEquals(DrawRoomActivity.MODE_EDIT, a.plan.editMode);
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // the room's size
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // 12.0 equals 4 m by 3 m, the drawn outline. The inside lengths (3880 by 2880) would give
        // about 11.2.
        assertEquals("12.0", ((TextView) popup.getContentView().findViewById(R.id.s2)).getText().toString()); // m²
    }

    /** Taps the middle of a wall, which selects it. */
    private static void tapWall(DrawRoomActivity a, RouteLayer wall) {
        // The midpoint lies away from both corners, where the wall itself is the nearest thing to
        // the tap.
        tapAt(a, wall.midpoint());
    }

    /** Taps the drawing view at a plan point, apart from a following tap. */
    private static void tapAt(DrawRoomActivity a, Vector32 at) {
        // A down and an up at one spot, with no move, make a tap. The 400 ms sleep keeps the next
        // tap from counting as its second half.
        Point p = new Point();
        a.viewport.toScreen(at.x, at.y, p);
        touch(a.drawView, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(a.drawView, MotionEvent.ACTION_UP, p.x, p.y);
        shadowOf(Looper.getMainLooper()).idle();
        SystemClock.sleep(400);
    }

    /** Types each wall's own length into the measure bar's length input, as read from the meter. */
    static void measureAllWalls(DrawRoomActivity a) {
        // Loops over a copy of the wall list, so that changes the plan makes to its own list while
        // lengths are set cannot disturb the loop.
        shadowOf(Looper.getMainLooper()).idle();
        for (RouteLayer wall : new ArrayList<>(a.plan.walls)) {
            if (wall.dirty) continue;
            tapWall(a, wall);
            // The tap must have selected this very wall, otherwise the typed length would go to a
            // different wall.
            assertEquals(wall, a.plan.selectedWall);
            tap((ViewGroup) a.findViewById(R.id.y6), 1); // the length input
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ((EditText) popup.getContentView().findViewById(R.id.J2)).setText(String.valueOf(Math.round(a.plan.wallLength(wall))));
            // W8 applies the popup's inputs and closes it.
            popup.getContentView().findViewById(R.id.W8).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A single door on the first wall, picked from the measure bar's parts picker. */
    private static void placeDoor(DrawRoomActivity a) {
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // nothing selected: the parts picker
        GridView grid = latestPopup().getContentView().findViewById(R.id.b);
        grid.performItemClick(null, 2, 2); // 单开门
        // The door is placed where the first wall gets tapped, at that wall's midpoint.
        tapWall(a, a.plan.walls.get(0));
    }

    @Test
    public void editModeRefusesAnUnmeasuredWallAndOpensWithADoorPlaced() {
        DrawRoomActivity a = open();
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // square template
        // The square template leaves the screen in measure mode with unmeasured walls, so this
        // edit tap is refused. The mode stays measure and the Ed toast shows.
        tap((ViewGroup) a.findViewById(R.id.T1), 2); // edit
        assertEquals(DrawRoomActivity.MODE_MEASURE, a.plan.editMode);
        assertEquals(a.getString(R.string.Ed), ShadowToast.getTextOfLatestToast());

        measureAllWalls(a);
        placeDoor(a);
        // The single placed door is the plan's only opening.
        assertEquals(1, a.plan.openings.size());

        tap((ViewGroup) a.findViewById(R.id.T1), 2); // edit
        assertEquals(DrawRoomActivity.MODE_EDIT, a.plan.editMode);
    }

    @Test
    public void aDoorsSizePopupKeepsBothTheWidthAndTheHeight() {
        DrawRoomActivity a = open();
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // square template
        measureAllWalls(a);
        placeDoor(a);
        tap((ViewGroup) a.findViewById(R.id.T1), 2); // edit
        // Openings are Wall objects. K2 sets the door's width, stored in height (along the wall),
        // and B2 sets its height, stored in length.
        Wall door = a.plan.openings.get(0);
        openDoorSize(a, door);
        ((EditText) latestPopup().getContentView().findViewById(R.id.K2)).setText("1000");
        ((EditText) latestPopup().getContentView().findViewById(R.id.B2)).setText("2100");
        latestPopup().getContentView().findViewById(R.id.W8).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, door.height, 0.5); // along the wall
        assertEquals(2100, door.length, 0.5);
        // Reopening the popup must show the stored 2100, not a default value.
        openDoorSize(a, door);
        assertEquals("2100", ((EditText) latestPopup().getContentView().findViewById(R.id.B2)).getText().toString());
    }

    /** Taps the door, which selects it, then the edit bar's size segment. */
    private static void openDoorSize(DrawRoomActivity a, Wall door) {
        // Tapping the door's start point selects the door rather than the wall it sits on. The
        // size segment of the edit bar then opens its popup.
        tapAt(a, door.start);
        tap((ViewGroup) a.findViewById(R.id.y6), 1);
    }

    @Test
    public void aTypedLengthResizesTheWallAndABadOneIsRefused() {
        DrawRoomActivity a = open();
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // the square template
        assertEquals(DrawRoomActivity.MODE_MEASURE, a.plan.editMode);
        // Lengths below are read from whichever wall the tap selected, not from walls.get(0).
        RouteLayer wall = a.plan.walls.get(0);
        Vector32 mid = wall.midpoint();
        Point p = new Point();
        a.viewport.toScreen(mid.x, mid.y, p);
        touch(a.drawView, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(a.drawView, MotionEvent.ACTION_UP, p.x, p.y);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.plan.selectedWall);
        RouteLayer selected = a.plan.selectedWall;
        double before = a.plan.wallLength(selected);

        tap((ViewGroup) a.findViewById(R.id.y6), 1); // the length input
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText input = popup.getContentView().findViewById(R.id.J2);
        // Non-numeric text must leave the popup open and the length unchanged, with the xd toast.
        input.setText("abc");
        popup.getContentView().findViewById(R.id.W8).performClick();
        assertTrue(popup.isShowing());
        assertEquals(before, a.plan.wallLength(selected), 0.5);
        assertEquals(a.getString(R.string.xd), ShadowToast.getTextOfLatestToast());

        // An empty input is refused the same way, and the popup stays open.
        input.setText("");
        popup.getContentView().findViewById(R.id.W8).performClick();
        assertTrue(popup.isShowing());

        // A valid 5200 closes the popup and stretches the wall to 5200 within 1.0. Its neighbours
        // follow, so all ends still meet.
        input.setText("5200");
        popup.getContentView().findViewById(R.id.W8).performClick();
        assertFalse(popup.isShowing());
        assertEquals(5200, a.plan.wallLength(selected), 1.0);
        assertJoined(a.plan);
    }

    @Test
    public void theTemplatesLayOutAClosedRoom() {
        DrawRoomActivity a = open();
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // square
        assertEquals(4, a.plan.walls.size());
        assertTrue(a.plan.isRoomClosed());
        assertTrue(a.plan.room.area() > 1.0);

        // A different room id keeps the second screen from reusing anything stored for R1.
        room.room_id = "R2";
        DrawRoomActivity b = open();
        tap((ViewGroup) b.findViewById(R.id.y6), 2); // round
        // The round template builds its curved corners from more than four walls, and they still
        // close.
        assertTrue(b.plan.walls.size() > 4);
        assertTrue(b.plan.isRoomClosed());
    }

    /** Taps the tool bar's segment with that label. */
    private static void tapLabel(DrawRoomActivity a, String label) {
        // The y6 bar's segments change with the mode and the selection, so segments are found by
        // their visible text. The test fails when no segment carries the label.
        ViewGroup bar = a.findViewById(R.id.y6);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (label.equals(((TextView) bar.getChildAt(i)).getText().toString())) {
                tap(bar, i);
                return;
            }
        }
        throw new AssertionError("no segment " + label);
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String latestDialogTitle() {
        // Reads the title of the latest AlertDialog through its shadow.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The square template measured, with a door and a 2800 height, in the placement mode. */
    private DrawRoomActivity openPlacement() {
        // Order matters. The walls are measured before edit is accepted, and the 2800 room height
        // is typed in edit mode. Only then does T1 index 3 move to placement, which leaves the
        // plan in MODE_CONFIRM.
        DrawRoomActivity a = open();
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // square template
        measureAllWalls(a);
        placeDoor(a);
        tap((ViewGroup) a.findViewById(R.id.T1), 2); // edit
        tapLabel(a, "层高");
        ((EditText) latestPopup().getContentView().findViewById(R.id.w2)).setText("2800");
        latestPopup().getContentView().findViewById(R.id.W8).performClick();
        tap((ViewGroup) a.findViewById(R.id.T1), 3); // placement
        assertEquals(DrawRoomActivity.MODE_CONFIRM, a.plan.editMode);
        return a;
    }

    /** Picks the furniture piece at that place of the placement bar's picker; its labels. */
    private static ArrayList<String> pickFurniture(DrawRoomActivity a, int index) {
        // Opens the 家具 picker and records every label in adapter order. It then clicks the item at
        // index, which adds that piece to the plan.
        tapLabel(a, "家具");
        GridView grid = latestPopup().getContentView().findViewById(R.id.b);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add((String) grid.getAdapter().getItem(i));
        grid.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    @Test
    public void aFurniturePieceIsPlacedMovedResetAndReloadedWithThePlan() throws InterruptedException {
        DrawRoomActivity a = openPlacement();
        // Index 0 of room type 65's set is placed as a single piece 1800 wide.
        assertEquals("[床, 衣柜, 床头柜]", pickFurniture(a, 0).toString()); // the master bedroom's set
        assertEquals(1, a.plan.furnitures.size());
        Furniture bed = a.plan.furnitures.get(0);
        assertEquals(1800, bed.size.x, 0.5);

        // bed.center changes in place as the piece moves, so its starting position is copied
        // first.
        Vector32 from = new Vector32(bed.center.x, bed.center.y, 0);
        Point p = new Point();
        a.viewport.toScreen(from.x, from.y, p);
        touch(a.drawView, MotionEvent.ACTION_DOWN, p.x, p.y);
        // Two 30 px moves drag the piece to the right. The check below only needs more than one
        // plan unit of travel.
        touch(a.drawView, MotionEvent.ACTION_MOVE, p.x + 30, p.y);
        touch(a.drawView, MotionEvent.ACTION_MOVE, p.x + 60, p.y);
        touch(a.drawView, MotionEvent.ACTION_UP, p.x + 60, p.y);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bed.center.x > from.x + 1);
        Vector32 moved = new Vector32(bed.center.x, bed.center.y, 0);

        tapAt(a, bed.center); // its popup: a narrower bed, then reset to the model's size
        ((EditText) latestPopup().getContentView().findViewById(R.id.E2)).setText("1000");
        latestPopup().getContentView().findViewById(R.id.W8).performClick();
        assertEquals(1000, bed.size.x, 0.5);
        tapAt(a, bed.center);
        latestPopup().getContentView().findViewById(R.id.g9).performClick();
        assertEquals(1800, bed.size.x, 0.5);

        a.findViewById(R.id.q6).performClick(); // the title, 摆放家具: saves, then finishes
        // Saving runs off the main thread, so the test sleeps and idles for up to 30 s (600 × 50
        // ms) until the activity finishes.
        for (int i = 0; i < 600 && !a.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DrawRoomActivity b = open();
        assertEquals(1, b.plan.furnitures.size());
        // The reopened plan comes from the saved file. It keeps one piece, that piece's id, and
        // the dragged centre within 1.0.
        assertEquals(101, b.plan.furnitures.get(0).id);
        assertEquals(moved.x, b.plan.furnitures.get(0).center.x, 1.0);
    }

    @Test
    public void aRoomFromTheChooserHasItsTypeCodeAndFurnitureSet() {
        customer.setCname("张三");
        // The room list's add dialog creates a room from item 5. The row's drawing button then
        // starts the drawing screen with a RoomBean, which the test reuses for openPlacement
        // below.
        RoomListActivity list = Robolectric.buildActivity(RoomListActivity.class, new Intent().putExtra("customer", customer)).setup().get();
        list.findViewById(R.id.yf_header_tv_right).performClick(); // 添加
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // 书房
        shadowOf(Looper.getMainLooper()).idle();
        ListView rooms = list.findViewById(R.id.room_list);
        // The list has no window here, so it is measured and laid out by hand at 1080 by 1920 to
        // create its row views.
        rooms.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rooms.layout(0, 0, 1080, 1920);
        rooms.getChildAt(0).findViewById(R.id.drawing_button).performClick();
        room = (RoomBean) shadowOf(list).getNextStartedActivity().getSerializableExtra("roomBean");
        assertEquals("68", room.room_type);

        // The reused RoomBean carries type 68, whose picker lists two pieces.
        assertEquals("[书桌, 书柜]", pickFurniture(openPlacement(), 0).toString());
    }

    @Test
    public void eachToolBarSegmentDoesWhatItsLabelSays() {
        DrawRoomActivity a = open();
        tap((ViewGroup) a.findViewById(R.id.y6), 1); // square template
        tapLabel(a, "部件/墙长"); // nothing selected: the parts picker
        // With nothing selected, the parts picker offers 12 items. It is dismissed before
        // measuring so it does not cover the walls.
        assertEquals(12, ((GridView) latestPopup().getContentView().findViewById(R.id.b)).getAdapter().getCount());
        latestPopup().dismiss();
        measureAllWalls(a);
        tap((ViewGroup) a.findViewById(R.id.T1), 2); // edit
        tapWall(a, a.plan.walls.get(0));
        tapLabel(a, "位置");
        // With a wall selected in edit mode, 位置 and 墙长 open popups that differ in their ka title:
        // ta for 位置 and W9 for 墙长.
        assertEquals(a.getString(R.string.ta), ((TextView) latestPopup().getContentView().findViewById(R.id.ka)).getText().toString());
        latestPopup().dismiss();
        tapLabel(a, "墙长");
        assertEquals(a.getString(R.string.W9), ((TextView) latestPopup().getContentView().findViewById(R.id.ka)).getText().toString());
        latestPopup().dismiss();

        // Reusing R1 would load the plan saved here, so the placement part opens a fresh room R2.
        room.room_id = "R2"; // the first room was saved on entering edit
        a = openPlacement();
        // Places the set's second piece so the clear action has something to remove.
        pickFurniture(a, 1);
        tapLabel(a, "清空家具");
        // Clearing asks for confirmation first, under the t0 title.
        assertEquals(a.getString(R.string.t0), latestDialogTitle());
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE); // 清空
        assertTrue(a.plan.furnitures.isEmpty());
    }

    @Test
    public void eachIdleSegmentDoesWhatItsLabelSays() {
        PreferenceStore.get().putInt("AVALIBLE_CONTINUEDRAW", 0);
        DrawRoomActivity a = open();
        ViewGroup bar = a.findViewById(R.id.y6);
        // Idle mode shows six segments. Choosing 引导 selects the segment at index 3 and turns the
        // guide on, and 画墙 turns it off again.
        assertEquals(6, bar.getChildCount());
        tapLabel(a, "引导");
        assertTrue(a.drawView.showGuide);
        assertTrue(bar.getChildAt(3).isSelected());
        tapLabel(a, "画墙");
        assertFalse(a.drawView.showGuide);

        // Two strokes make two walls. Undo removes only the later one, leaving 0,0-4000,0 and
        // keeping 画墙 (index 0) selected.
        stroke(a, 0, 0, 4000, 0);
        stroke(a, 4000, 0, 4000, 3000);
        tapLabel(a, "撤销"); // takes back the last wall, and the bar stays on 画墙
        assertEquals("[0,0-4000,0]", wallEnds(a.plan).toString());
        assertTrue(bar.getChildAt(0).isSelected());

        tapLabel(a, "重画");
        assertEquals(a.getString(R.string.jb), latestDialogTitle());
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL); // 确定
        assertFalse(a.plan.hasWalls());

        // 圆角模板 lays out more than four walls. After going back to drawing, 方形模板 asks before
        // replacing them, and the positive button accepts.
        tapLabel(a, "圆角模板");
        assertTrue(a.plan.walls.size() > 4);
        tap((ViewGroup) a.findViewById(R.id.T1), 0); // back to drawing
        tapLabel(a, "方形模板"); // replaces the walls after asking
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, a.plan.walls.size());
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time. It fails
     * if the condition still does not hold.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The latest screen of that class the activity started, past the permission requests. */
    private static Intent started(android.app.Activity a, Class<?> screen) {
        // Drains the started-intent queue and skips intents for other screens, such as permission
        // requests. It returns the first one that names the class; intents after it stay in the
        // queue. It returns null when none matches.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /**
     * Builds one cloud plan record: rm is the room type code, pt a tag that is also added to tags
     * after 简约, plus a price and a fixed good value of 4.
     */
    private static Map<String, String> plan(String title, String roomType, String pt, String price) {
        Map<String, String> p = new HashMap<>();
        p.put("title", title);
        p.put("rm", roomType);
        p.put("pt", pt);
        p.put("tags", "简约," + pt);
        p.put("price", price);
        p.put("good", "4");
        return p;
    }

    @Test
    public void cloudPlansFollowTheRoomsTagsAndOpenAPlansDetail() throws Exception {
        CloudServiceStandIn cloud = CloudServiceStandIn.start(18080);
        try {
            // Two plans are for type 65 and one for 68, so the room's grid starts with two plans.
            // Picking the 衣柜 tag narrows it to the one plan carrying that tag.
            DrawingArea.putPlan(cloud, plan("衣柜主卧", "65", "衣柜", "20"));
            DrawingArea.putPlan(cloud, plan("吊顶主卧", "65", "吊顶", "30"));
            DrawingArea.putPlan(cloud, plan("书房", "68", "", "10"));
            DrawRoomActivity a = openPlacement();
            tapLabel(a, "云方案");
            // The plan screen is built from the intent the drawing screen sent, because
            // Robolectric records started activities without running them.
            CloudPlanActivity plans = Robolectric.buildActivity(CloudPlanActivity.class, started(a, CloudPlanActivity.class)).setup().get();
            GridView grid = plans.findViewById(R.id.gridview);
            waitUntil(() -> grid.getAdapter() != null);
            assertEquals(2, grid.getAdapter().getCount()); // the master bedroom's plans

            plans.findViewById(R.id.yf_header_tv_right).performClick(); // 标签
            ShadowActivity.IntentForResult edit = shadowOf(plans).getNextStartedActivityForResult();
            assertTrue(edit.intent.getBooleanExtra("isFromCloudPlanActivity", false));
            // The tag screen runs from the intent sent for a result. Its result code is handed
            // back to the plan screen by hand through receiveResult.
            RoomTagActivity tags = Robolectric.buildActivity(RoomTagActivity.class, edit.intent).setup().get();
            ViewGroup rTags = tags.findViewById(R.id.rTagGroup);
            for (int i = 0; i < rTags.getChildCount(); i++) {
                if (((TextView) rTags.getChildAt(i)).getText().toString().equals("衣柜")) rTags.getChildAt(i).performClick();
            }
            tags.findViewById(R.id.yf_header_tv_right).performClick(); // 保存
            shadowOf(plans).receiveResult(edit.intent, shadowOf(tags).getResultCode(), null);
            waitUntil(() -> grid.getAdapter().getCount() == 1);
            // The grid is measured and laid out by hand so its child views exist and their price
            // text can be read.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            assertEquals("20金币", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_plan_price)).getText().toString()); // not bought

            grid.performItemClick(grid.getChildAt(0), 0, 0);
            CloudPlanDetailActivity detail = Robolectric.buildActivity(CloudPlanDetailActivity.class, shadowOf(plans).getNextStartedActivity()).setup().get();
            assertEquals("衣柜主卧", ((TextView) detail.findViewById(R.id.tv_plan_title)).getText().toString());
            assertEquals("20金币", ((TextView) detail.findViewById(R.id.tv_plan_price)).getText().toString());

            // With priv set to 7, the 云方案 segment shows the t0 dialog and starts no plan screen.
            PreferenceStore.get().putString("priv", "7"); // a restricted account
            tapLabel(a, "云方案");
            assertEquals(a.getString(R.string.t0), latestDialogTitle());
            assertEquals(null, started(a, CloudPlanActivity.class));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void theMeasureTipsAreListedAndOneOpens() throws Exception {
        CloudServiceStandIn cloud = CloudServiceStandIn.start(18080);
        try {
            DrawingArea.putTip(cloud, "量墙长", "<p>沿墙面测量</p>");
            DrawingArea.putTip(cloud, "量门窗", "<p>门窗测洞口</p>");
            // The tips land in CustomerCache through a separate fetch. The wait gives that fetch
            // time to finish before the drawing screen opens.
            MeasureTipLoader.fetchMeasureTips(); // as the home screen does when it starts
            waitUntil(() -> CustomerCache.getInstance().getMeasureTipContents().size() == 2);

            DrawRoomActivity a = open();
            View tipsButton = a.findViewById(R.id.P);
            assertEquals(View.VISIBLE, tipsButton.getVisibility());
            tipsButton.performClick();
            MeasureTipActivity tips = Robolectric.buildActivity(MeasureTipActivity.class, started(a, MeasureTipActivity.class)).setup().get();
            RecyclerView list = tips.findViewById(R.id.catalog_list);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // Laid out at 1080 by 1920, both catalog rows are bound. Tapping the second row loads
            // that tip's page from the local service.
            assertEquals(2, list.getChildCount());
            TextView second = list.getChildAt(1).findViewById(R.id.tv_catalog);
            assertEquals("量门窗", second.getText().toString());
            second.performClick();
            assertEquals("http://localhost:18080/measuretips/2.html", shadowOf((WebView) tips.findViewById(R.id.web_view)).getLastLoadedUrl());
        } finally {
            cloud.stop();
        }
    }

    /** Lays out the square template, goes back to drawing and leaves, which saves; the saved plan file. */
    private File saveSquareRoom() throws InterruptedException {
        DrawRoomActivity a = open();
        tap((ViewGroup) a.findViewById(R.id.y6), 1);
        // Back to drawing mode first, so that leaving the screen goes through the save path.
        tap((ViewGroup) a.findViewById(R.id.T1), 0); // back to drawing
        a.onBackPressed(); // saves, then finishes
        for (int i = 0; i < 600 && !a.isFinishing(); i++) { // the save runs on the screen's worker thread
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        // Keeps the walls as they were on leaving, for comparison with the reopened plan.
        saved = wallEnds(a.plan);
        // The plan is saved as R1.xtd in a folder named after the room id, under the customer's
        // room path. The .jpg and .thumb files sit beside it.
        return new File(LocalPaths.getRoomFilePath("C001", false) + "/R1/R1.xtd");
    }

    /**
     * Set by saveSquareRoom. Each test that reads it calls saveSquareRoom first.
     */
    private ArrayList<String> saved;

    @Test
    public void savingWritesThePlanAndReopeningShowsTheSameWalls() throws InterruptedException {
        File xtd = saveSquareRoom();
        assertTrue(xtd.length() > 0);
        assertTrue(new File(xtd.getPath() + ".jpg").length() > 0);
        assertTrue(new File(xtd.getPath() + ".thumb").length() > 0);
        assertEquals(4, saved.size());
        assertEquals(saved, wallEnds(open().plan));
    }

    @Test
    public void aPlanSavedOnADecimalCommaDeviceReopensWithTheSameWalls() throws InterruptedException {
        Locale old = Locale.getDefault();
        // Under a default locale that writes decimals with a comma, the reopened walls must still
        // match the saved ones. The earlier locale is restored in finally so later tests run
        // unchanged.
        Locale.setDefault(Locale.GERMANY);
        try {
            saveSquareRoom();
            assertEquals(saved, wallEnds(open().plan));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void aTranscodedPlanReopensWithTheSameWalls() throws Exception {
        // With MD5FILE set, the saved file holds no plain "<?xml" text, yet it must still reopen
        // with the same walls.
        PreferenceStore.get().putBoolean("MD5FILE", true);
        File xtd = saveSquareRoom();
        assertFalse(new String(java.nio.file.Files.readAllBytes(xtd.toPath()), "UTF-8").contains("<?xml"));
        assertEquals(saved, wallEnds(open().plan));
    }
}
