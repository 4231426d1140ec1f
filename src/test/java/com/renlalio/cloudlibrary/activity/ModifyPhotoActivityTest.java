/*
 * Drives the photo editor under Robolectric the way the drawing screen opens it, through
 * PhotoOnPlan.openModify for one room and customer. Each test checks what a tool leaves behind:
 * marks and graffiti in the XML file beside the photo, the marked picture in the .thumb file,
 * colour filters on the view's bitmap paint, or the room list's status after a deletion. Every
 * test starts from the same gray 800×600 JPEG that setUp registers in RoomListStore. Touches go
 * straight into the view's onTouchEvent, and the paused main looper is idled after each action so
 * posted work runs before assertions read state.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.EditText;
import android.widget.SeekBar;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.businessutil.MarkRenderer;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.drawing.Marker;
import com.renlalio.cloudlibrary.drawing.PhotoOnPlan;
import com.renlalio.cloudlibrary.drawing.PolygonShape;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The photo editor as the drawing screen opens it on a photo placed on the plan. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class ModifyPhotoActivityTest {
    /**
     * The room as RoomListStore returns it after setUp has added the photo, so this instance
     * carries that file in its resource list.
     */
    private RoomBean room;
    /**
     * Absolute path of the test photo; the mark file and the marked picture are found by swapping
     * its .jpg ending for .xml and .thumb.
     */
    private String photo;

    @Before
    public void setUp() throws Exception {
        // Robolectric's external storage must be added and reported mounted before LocalPaths
        // builds paths under it and files are written there.
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This user name matches the u=u1 that the deletion test sends when it registers the photo
        // on the service.
        PreferenceStore.get().putString("userName", "u1");
        room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "客厅";
        room.room_type = "65";
        photo = LocalPaths.getRoomFilePath("C001", false) + "/R1/a.jpg";
        new File(photo).getParentFile().mkdirs();
        // An 800×600 picture makes the expected mark coordinates easy to check: 20% and 80% across
        // are x 160 and 640, and halfway down is y 300.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        RoomListStore store = new RoomListStore("C001", false);
        store.addRoom(room);
        // The file is registered by its room-relative path, and re-reading the room afterwards
        // picks up the instance the store now holds with this file.
        store.addFile(store.findRoom("R1"), "/R1/a.jpg", false);
        room = store.findRoom("R1");
    }

    /**
     * Robolectric runs the main looper paused, so clicks and touches that post work need this call
     * before their effects can be asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ModifyPhotoActivity open(Intent intent) {
        // setup() takes the screen through create, start, resume and becoming visible; idling
        // afterwards lets anything it posted while starting run before the test touches its views.
        ModifyPhotoActivity a = Robolectric.buildActivity(ModifyPhotoActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Replays one gesture as three events fed to onTouchEvent directly rather than through
     * dispatch: down at the start, a move at the midpoint and up at the end. Equal start and end
     * points make a tap, so for (100, 50) to (100, 50) all three events land on (100, 50).
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[][] at = {{x1, y1}, {(x1 + x2) / 2, (y1 + y2) / 2}, {x2, y2}};
        for (int i = 0; i < 3; i++) {
            // Down time, event time and meta state are all zero, and each event is recycled once
            // delivered.
            MotionEvent e = MotionEvent.obtain(0, 0, actions[i], at[i][0], at[i][1], 0);
            view.onTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    /** Types into the open value box and confirms it. */
    private static void type(String value) {
        // Relies on the newest AlertDialog being the value box, with an EditText as the view it
        // was given.
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(box).getView()).setText(value);
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Clicks the view with that id in the activity, then lets the resulting posted work run.
     */
    private static void click(ModifyPhotoActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aTypedMarkIsSavedIntoTheMarkFileAndPictureAndShownOnReopening() {
        // This is the intent the drawing screen would use; the same intent is reused below to
        // reopen the editor on the saved state.
        Intent intent = PhotoOnPlan.openModify(room, new Customer("C001"), photo);
        ModifyPhotoActivity a = open(intent);
        ModifyPhotoView view = a.findViewById(R.id.modify_photo_view);
        // Switches into marking mode, where the drag that follows draws a mark.
        click(a, R.id.btn_mark);
        int w = view.getWidth(), h = view.getHeight();
        // A horizontal drag across the middle of the view, from 20% to 80% of its width.
        drag(view, w * 0.2f, h * 0.5f, w * 0.8f, h * 0.5f);
        click(a, R.id.btn_confirm); // edit the new mark's value
        type("3250");
        click(a, R.id.yf_header_tv_left); // leaving saves
        assertTrue(a.isFinishing());

        ArrayList<Marker> marks = new ArrayList<>();
        // Parsing fills the marker list and a shape list; the shape list goes unchecked here.
        assertTrue(MarkRenderer.parseMarkXml(photo.replace(".jpg", ".xml"), marks, new ArrayList<PolygonShape>()));
        assertEquals(1, marks.size());
        assertEquals("3250", marks.get(0).text);
        assertEquals(0, marks.get(0).kind);
        // Marks are stored in picture coordinates, not view coordinates: halfway down 600 is 300,
        // and 20% and 80% of 800 are 160 and 640, each within 3 pixels.
        assertEquals(300, marks.get(0).startPoint.y, 3);
        assertEquals(160, marks.get(0).startPoint.x, 3);
        assertEquals(640, marks.get(0).endPoint.x, 3);
        Bitmap picture = BitmapFactory.decodeFile(photo.replace(".jpg", ".thumb")); // the marked picture the wall shows
        // The marked picture keeps the photo's full 800-pixel width.
        assertEquals(800, picture.getWidth());

        // A fresh editor opened with the same intent reads the mark back from the file.
        ModifyPhotoView again = open(intent).findViewById(R.id.modify_photo_view);
        assertEquals(1, again.markers.size());
        assertEquals("3250", again.markers.get(0).text);
    }

    /** The editor on the photo, in marking mode, with one mark drawn across the middle. */
    private ModifyPhotoActivity markOne() {
        ModifyPhotoActivity a = open(PhotoOnPlan.openModify(room, new Customer("C001"), photo));
        ModifyPhotoView view = a.findViewById(R.id.modify_photo_view);
        click(a, R.id.btn_mark);
        drag(view, view.getWidth() * 0.2f, view.getHeight() * 0.5f, view.getWidth() * 0.8f, view.getHeight() * 0.5f);
        return a;
    }

    @Test
    public void aMarkIsSelectedEditedAndDeletedByTouchAndATapBesideAddsNone() {
        ModifyPhotoActivity a = markOne();
        ModifyPhotoView view = a.findViewById(R.id.modify_photo_view);
        float w = view.getWidth(), h = view.getHeight();
        // Start and end coincide, so this is a tap well above the mark, at 10% of the height. It
        // must neither add a mark nor select the existing one, and the adjustment panel stays
        // hidden.
        drag(view, w * 0.5f, h * 0.1f, w * 0.5f, h * 0.1f); // a tap beside
        assertEquals(1, view.markers.size());
        assertFalse(view.hasSelection());
        assertEquals(View.GONE, a.findViewById(R.id.adjust_panel).getVisibility());

        // A tap at 40% across, on the mark's line, selects the mark and brings up the adjustment
        // panel, where the confirm button edits the value.
        drag(view, w * 0.4f, h * 0.5f, w * 0.4f, h * 0.5f); // on the line
        assertTrue(view.hasSelection());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adjust_panel).getVisibility());
        click(a, R.id.btn_confirm);
        type("1200");
        assertEquals("1200", view.markers.get(0).text);

        // Dragging from the mark's right end at 80% across down to 80% of the height moves that
        // end rather than drawing a new mark. In picture coordinates the end goes from y 300 to
        // about 0.8 × 600 = 480, which is above 400.
        drag(view, w * 0.8f, h * 0.5f, w * 0.8f, h * 0.8f); // its end moved
        assertEquals(1, view.markers.size());
        assertTrue(view.markers.get(0).endPoint.y > 400);

        // In this mode the crop button acts on the selected mark.
        click(a, R.id.btn_crop); // delete
        assertEquals(0, view.markers.size());
        click(a, R.id.btn_cancel); // back to the photo: saved
        // With every mark deleted, no mark file exists after saving.
        assertEquals(0, view.getMode());
        assertFalse(new File(photo.replace(".jpg", ".xml")).exists());
    }

    @Test
    public void graffitiKeepsItsColourAndWidthAndUndoDropsTheLastStroke() {
        Intent intent = PhotoOnPlan.openModify(room, new Customer("C001"), photo);
        ModifyPhotoActivity a = open(intent);
        ModifyPhotoView view = a.findViewById(R.id.modify_photo_view);
        float w = view.getWidth(), h = view.getHeight();
        // Entering graffiti mode preselects yellow and the thick stroke; the test then switches to
        // red and thin before drawing.
        click(a, R.id.btn_tuya);
        assertTrue(a.findViewById(R.id.btn_color_yellow).isSelected());
        assertTrue(a.findViewById(R.id.btn_stroke_thick).isSelected());
        click(a, R.id.btn_color_red);
        click(a, R.id.btn_stroke_thin);
        // A free-hand stroke is built from the three touch events, which is why the saved shape
        // below has three points.
        drag(view, w * 0.2f, h * 0.2f, w * 0.6f, h * 0.3f); // free hand
        // The undo button appears once there is a stroke to drop.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_revert).getVisibility());
        // The second graffiti mode draws rectangles. The colour change applies to the next shape
        // only, so the first stroke stays red.
        click(a, R.id.btn_tuya_mode_two);
        click(a, R.id.btn_color_blue);
        drag(view, w * 0.3f, h * 0.3f, w * 0.7f, h * 0.7f); // a rectangle
        // A rectangle drawn with one drag is kept as five points.
        assertEquals(5, view.shapes.get(1).points.size());
        // Undo removes only the rectangle, the most recent shape.
        click(a, R.id.btn_revert);
        assertEquals(1, view.shapes.size());
        // Confirming leaves graffiti mode for the plain view, mode 0, and leaving the screen then
        // saves.
        click(a, R.id.btn_confirm_tuya);
        assertEquals(0, view.getMode());
        click(a, R.id.yf_header_tv_left);

        ArrayList<PolygonShape> shapes = new ArrayList<>();
        assertTrue(MarkRenderer.parseMarkXml(photo.replace(".jpg", ".xml"), new ArrayList<Marker>(), shapes));
        // Only the red free-hand stroke reaches the file, with its colour and a thin width of 2.
        assertEquals(1, shapes.size());
        assertEquals(3, shapes.get(0).points.size());
        assertEquals(Color.RED, shapes.get(0).paint.getColor());
        assertEquals(2f, shapes.get(0).paint.getStrokeWidth(), 0f);

        // A second editor opened on the same intent loads that stroke.
        ModifyPhotoActivity b = open(intent);
        click(b, R.id.btn_tuya);
        click(b, R.id.btn_undo_tuya); // clear all, once confirmed
        // The shapes are cleared only after the confirm button in the dialog that the clear button
        // opens.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        assertEquals(0, ((ModifyPhotoView) b.findViewById(R.id.modify_photo_view)).shapes.size());
    }

    @Test
    public void brightnessReachesThePictureAndDoneSavesItAndShowsTheSavedPhoto() {
        ModifyPhotoActivity a = open(PhotoOnPlan.openModify(room, new Customer("C001"), photo));
        ModifyPhotoView view = a.findViewById(R.id.modify_photo_view);
        click(a, R.id.btn_bright);
        SeekBar brightness = a.findViewById(R.id.seekbar_brightness);
        // Moving the brightness slider sets a colour filter on the view's bitmap paint at once,
        // before anything is saved.
        brightness.setProgress(127);
        ColorMatrix filter = new ColorMatrix();
        ((ColorMatrixColorFilter) view.getBitPaint().getColorFilter()).getColorMatrix(filter);
        // In Android's 4×5 colour matrix, index 0 is the red scale and index 4 the red offset, so
        // brightness adds to red without scaling it. Together with the 87 the slider returns to
        // after done, this fits an offset of progress minus 87: 127 − 87 = 40.
        assertEquals(40f, filter.getArray()[4], 0f); // red + 40
        assertEquals(1f, filter.getArray()[0], 0f);

        // After done the filter lives only in the saved picture: the paint has no filter, the
        // slider is back at 87 and the main panel shows again.
        click(a, R.id.btn_reset); // done: saved into the photo
        assertTrue(new File(photo.replace(".jpg", ".thumb")).exists());
        assertNull(view.getBitPaint().getColorFilter());
        assertEquals(87, brightness.getProgress());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_panel).getVisibility());
    }

    @Test
    public void theContrastAndGainSlidersScaleThePictureWithoutBrighteningIt() {
        ModifyPhotoActivity a = open(PhotoOnPlan.openModify(room, new Customer("C001"), photo));
        ModifyPhotoView view = a.findViewById(R.id.modify_photo_view);
        // Opens the adjustment panel that holds the brightness, contrast and gain sliders.
        click(a, R.id.btn_bright);
        ((SeekBar) a.findViewById(R.id.seekbar_contrast)).setProgress(80);
        ColorMatrix filter = new ColorMatrix(); // what done bakes into the saved photo
        ((ColorMatrixColorFilter) view.getBitPaint().getColorFilter()).getColorMatrix(filter);
        assertEquals(1.125f, filter.getArray()[0], 0f); // red * 1.125
        assertEquals(0f, filter.getArray()[4], 0f); // and nothing added

        ((SeekBar) a.findViewById(R.id.seekbar_gain)).setProgress(150);
        ((ColorMatrixColorFilter) view.getBitPaint().getColorFilter()).getColorMatrix(filter);
        assertEquals(1.125f * 1.5f, filter.getArray()[0], 0f); // the gain scales on top
    }

    /**
     * Presses delete, then the confirm button of the dialog it opens, then lets posted work run.
     * Callers that expect a service round trip poll with waitUntil afterwards.
     */
    private void deleteWith(ModifyPhotoActivity a) {
        click(a, R.id.btn_delete);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
    }

    /** Not uploaded: gone from the room list at once; uploaded: deleted on the service first, kept while it is out of reach. */
    @Test
    public void aPhotoIsDeletedOnTheDeviceAndOnTheService() throws Exception {
        Intent intent = PhotoOnPlan.openModify(room, new Customer("C001"), photo);
        ModifyPhotoActivity a = open(intent);
        // The photo starts as setUp left it. Deleting it finishes the editor at once, sets its
        // resource to status 4 and hands back a result naming the photo for the drawing screen.
        deleteWith(a);
        assertTrue(a.isFinishing());
        assertEquals("4", new RoomListStore("C001", false).findRoom("R1").resource.get(0).getStatus());
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("DEL", false));
        assertEquals(photo, result.getStringArrayListExtra("deletePhotos").get(0)); // the drawing drops it from the plan

        // With status 0 on the stored resource, the next delete goes to the service first.
        new RoomListStore("C001", false).updateStatusAndVersion("/R1/a.jpg", "0", null); // uploaded
        ModifyPhotoActivity b = open(intent);
        deleteWith(b);
        // No service is listening yet, so the delete request fails: the editor shows
        // request_failed, stays open and keeps status 0.
        String failed = b.getString(R.string.request_failed);
        // waitUntil returns quietly after about 5 seconds, so the assertion after it checks the
        // toast again.
        PhotoWallActivityTest.waitUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertFalse(b.isFinishing());
        assertEquals("0", new RoomListStore("C001", false).findRoom("R1").resource.get(0).getStatus());

        // A service is started on port 18080, the one PhotoWallActivityTest.http addresses, and
        // the photo is registered on it through the admin request before deleting.
        CloudServiceStandIn cloud = CloudServiceStandIn.start(18080);
        try {
            PhotoWallActivityTest.http("POST", "/admin/resource", "u=u1&cid=C001&rid=R1&f=a.jpg");
            ModifyPhotoActivity c = open(intent);
            deleteWith(c);
            PhotoWallActivityTest.waitUntil(c::isFinishing);
            assertTrue(c.isFinishing());
            // Once the service has removed the file, the stored resource gets status 5 and the
            // service lists nothing for the room.
            assertEquals("5", new RoomListStore("C001", false).findRoom("R1").resource.get(0).getStatus());
            assertEquals("", PhotoWallActivityTest.http("GET", "/admin/resource?u=u1&cid=C001&rid=R1", null));
        } finally {
            // The service is stopped even when an assertion fails, so the port is free for the
            // next test.
            cloud.stop();
        }
    }
}
