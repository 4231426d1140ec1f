/*
 * Exercises the room's photo wall end to end under Robolectric. It uses a local service with a
 * signed-in user for deletions, shadows for the camera and microphone, and a content provider that
 * answers media store queries. Each test opens the wall by clicking the room's row in
 * RoomListActivity, reads the wall back as the list of resource paths in its grid, and waits with
 * waitUntil for work that completes later. The static helpers waitUntil and http are also called
 * from other test classes. Screens opened through openWall are torn down after each test, before
 * the service stops.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.media.MediaRecorder;
import android.widget.Button;
import android.os.Environment;
import android.os.Looper;
import android.Manifest;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.dao.CloudSyncTest;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.CloudServiceStandIn;

/** The room's photo wall, opened from its row in the customer's room list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = YfApplication.class)
public class PhotoWallActivityTest {
    private CloudServiceStandIn cloud;
    private Customer customer;
    private RoomBean room;
    private RoomListStore store;
    private String roomDir;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cloud = CloudServiceStandIn.start(18080);
        // The app signs in as this user below, so its requests carry u1001, matching the admin
        // requests the tests send.
        cloud.putUser("u1001", "secret", "张三", "wy", "一号店", "8", "13800000000");
        CloudSyncTest.signIn("u1001", "secret");
        customer = new Customer("C001");
        customer.setCname("王五");
        room = new RoomBean();
        room.room_id = "R1";
        room.room_name = "客厅";
        room.room_type = "65";
        // Holds the records for customer C001 and its room R1; photo() adds files to the same
        // store the screens read.
        store = new RoomListStore("C001", false);
        store.addRoom(room);
        // Absolute folder for the room's files; captured, recorded and imported files are all
        // expected to land here.
        roomDir = LocalPaths.getRoomFilePath("C001", false) + File.separator + "R1";
        new File(roomDir).mkdirs();
    }

    /** Screens opened by the test; closed at its end, so that no late frame of theirs runs in the next test. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void stopCloud() {
        // Each screen goes through pause, stop and destroy before the service is stopped.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        cloud.stop();
    }

    /**
     * Polls up to 200 times, 25 ms apart, so for about 5 seconds, idling the main looper each time
     * so that results posted back to it are delivered. It returns quietly on timeout, which is why
     * callers assert again afterwards.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String http(String method, String address, String form) throws Exception {
        // Requests go to the local service on port 18080, the port setUp starts it on.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080" + address).openConnection();
        c.setRequestMethod(method);
        // A form body is written as UTF-8 only when one is given; a null form sends the request
        // with no body.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // getInputStream throws an IOException for error statuses, so a failed admin request fails
        // the test.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(b);
        }
        // Returns the whole response body decoded as UTF-8.
        return b.toString("UTF-8");
    }

    /** A photo of the room on the device, kept in its list with the given upload status. */
    private String photo(String name, String status) throws Exception {
        // The file holds three arbitrary bytes, not a decodable image.
        try (FileOutputStream out = new FileOutputStream(new File(roomDir, name))) {
            out.write(new byte[] {1, 2, 3});
        }
        // The store keys files by their path relative to the customer's folder, and the wall
        // reports that same path for each item.
        String relative = LocalPaths.toRelativePath(roomDir + File.separator + name, "C001", false);
        store.addFile(room, relative, false);
        store.updateStatusAndVersion(relative, status, null);
        return relative;
    }

    /** The wall as a tap on the room's row opens it. */
    private PhotoWallActivity openWall() {
        Intent intent = new Intent().putExtra("customer", customer);
        // The room list takes the customer as an extra and shows R1 as its first row; clicking
        // that row must start PhotoWallActivity.
        ActivityController<RoomListActivity> roomsScreen = Robolectric.buildActivity(RoomListActivity.class, intent).setup();
        opened.add(roomsScreen);
        RoomListActivity rooms = roomsScreen.get();
        ListView list = rooms.findViewById(R.id.room_list);
        // A row view is made from the adapter so that performItemClick has a view to pass to the
        // listener.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(rooms).getNextStartedActivity();
        assertEquals(PhotoWallActivity.class.getName(), started.getComponent().getClassName());
        // The wall is built from the intent the room list actually started, then idled so that its
        // grid is filled.
        ActivityController<PhotoWallActivity> wallScreen = Robolectric.buildActivity(PhotoWallActivity.class, started).setup();
        opened.add(wallScreen);
        shadowOf(Looper.getMainLooper()).idle();
        return wallScreen.get();
    }

    /**
     * Item 0 of the grid is the camera tile, whose path is camera_function, and the resources
     * follow it in the order the tests assert.
     */
    static List<String> wallPaths(PhotoWallActivity wall) {
        GridView grid = wall.findViewById(R.id.photo_grid);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            paths.add(((RoomResourceBean) grid.getAdapter().getItem(i)).getPath());
        }
        return paths;
    }

    static View cell(PhotoWallActivity wall, int position) {
        GridView grid = wall.findViewById(R.id.photo_grid);
        // Builds a fresh cell with no view to recycle and returns its image child, which the tests
        // click and long click.
        return grid.getAdapter().getView(position, null, grid).findViewById(R.id.photo_image);
    }

    private List<String> onService() throws Exception {
        String text = http("GET", "/admin/resource?u=u1001&cid=C001&rid=R1", null);
        List<String> names = new ArrayList<>();
        // The service lists one file name per line. Empty lines, such as the one after a trailing
        // newline, are dropped, so an empty room gives an empty list.
        for (String n : text.split("\n")) if (!n.isEmpty()) names.add(n);
        return names;
    }

    /** Long press deletes one uploaded photo, select mode deletes the rest, each on the service too. */
    @Test
    public void photosDeletedOnTheDeviceAndTheService() throws Exception {
        String a = photo("a.jpg", "0");
        String b = photo("b.jpg", "0");
        String c = photo("c.jpg", "0");
        // Registers each file on the service so that deleting it there has something to remove.
        for (String n : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            http("POST", "/admin/resource", "u=u1001&cid=C001&rid=R1&f=" + n);
        }
        PhotoWallActivity wall = openWall();
        // Item 0 is the camera tile, followed by the photos in the order they were added.
        assertEquals(List.of("camera_function", a, b, c), wallPaths(wall));

        // Cell 1 is a.jpg, and its long press asks for confirmation in an AlertDialog.
        cell(wall, 1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wall changes only after the service call, so the test waits until it shows one photo
        // fewer.
        waitUntil(() -> wallPaths(wall).size() == 3);
        assertEquals(List.of("camera_function", b, c), wallPaths(wall));
        assertEquals(List.of("b.jpg", "c.jpg"), onService());

        // The header's right button switches the wall into select mode, where plain clicks pick
        // cells.
        wall.findViewById(R.id.yf_header_tv_right).performClick();
        cell(wall, 1).performClick();
        cell(wall, 2).performClick();
        // Deleting the selection opens a confirm dialog with its own confirm button.
        wall.findViewById(R.id.delete_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_button).performClick();
        waitUntil(() -> wallPaths(wall).size() == 1);
        assertEquals(List.of("camera_function"), wallPaths(wall));
        assertEquals(List.of(), onService());
        // Deleted resources stay in the stored list, each flagged as deleted, rather than being
        // removed.
        for (RoomResourceBean r : new RoomListStore("C001", false).findRoom("R1").resource) {
            assertTrue(r.getPath() + " kept as deleted", r.isDelete());
        }
    }

    /** The device's camera: its picture is a small real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls only the jpeg callback, at once on the caller's thread, with a 64×48 all-black
            // JPEG built by ImageIO; the shutter and raw callbacks are never called.
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
                jpeg.onPictureTaken(out.toByteArray(), null);
            } catch (java.io.IOException e) {
                // An encoding failure becomes an AssertionError, so the test fails instead of
                // going on without a picture.
                throw new AssertionError(e);
            }
        }
    }

    /** The camera tile opens CaptureActivity; its shot lands on the wall and in the room folder, and burst mode keeps the camera open. */
    @Test
    @Config(shadows = JpegCamera.class)
    public void photoTakenInTheCaptureScreenComesOntoTheWall() throws Exception {
        // Camera permission is granted up front on the application.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);
        // Burst mode is switched on; the last assertion expects the capture screen to stay open
        // after a shot.
        com.renlalio.common.PreferenceStore.get().putBoolean("SETTING_BURST", true);
        PhotoWallActivity wall = openWall();
        // Cell 0 is the camera tile.
        cell(wall, 0).performClick();
        Intent started = shadowOf(wall).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        SurfaceView preview = capture.findViewById(R.id.preview_surface);
        SurfaceHolder holder = preview.getHolder();
        // The preview surface's registered callbacks are told by hand that it was created, before
        // the shutter is pressed.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        capture.findViewById(R.id.btn_shutter).performClick();
        // The shot arrives while the wall is still open, growing it from the camera tile alone to
        // two items.
        waitUntil(() -> wallPaths(wall).size() == 2);

        String shot = wallPaths(wall).get(1);
        // The wall reports the shot by relative path; resolved to an absolute path, it must sit
        // directly in the room folder.
        assertTrue(shot, new File(LocalPaths.toAbsolutePath(shot, "C001", false)).getParent().equals(roomDir));
        assertTrue(new File(LocalPaths.toAbsolutePath(shot, "C001", false)).length() > 0);
        assertTrue("burst mode keeps the camera open", !capture.isFinishing());
    }

    /** The device's microphone: what it recorded is in the output file when the recorder stops. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // The shadow's own stop runs first, then a short header is written to the recorder's
            // output path so the note file is not empty.
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The voice button records a note into the room folder; it shows on the wall, not uploaded, and
     * plays when tapped. A long press deletes it on the device alone.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceNoteRecordedPlayedBackAndDeleted() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PhotoWallActivity wall = openWall();
        wall.findViewById(R.id.voice_button).performClick();
        Dialog recording = ShadowDialog.getLatestDialog();
        assertTrue(recording.isShowing());
        // The recording runs for just over five seconds of real time before stop is pressed.
        Thread.sleep(5100);
        ((Button) recording.findViewById(R.id.stop_button)).performClick();
        waitUntil(() -> wallPaths(wall).size() == 2);

        String note = wallPaths(wall).get(1);
        // Unlike photos, the note's path is reported as absolute, under the room folder, with an
        // .amr ending.
        assertTrue(note, note.startsWith(roomDir + File.separator) && note.endsWith(".amr"));
        assertTrue(new File(note).length() > 0);
        // Robolectric's MediaPlayer needs media info registered for a data source before it can
        // play it; here that is a 3000 ms note with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note), new ShadowMediaPlayer.MediaInfo(3000, 0));
        android.widget.ImageView noteCell = (android.widget.ImageView) cell(wall, 1);
        noteCell.performClick();
        // Tapping the note swaps its image for the playing icon.
        assertEquals(R.drawable.ic_voice_playing, shadowOf(noteCell.getDrawable()).getCreatedFromResId());
        GridView grid = wall.findViewById(R.id.photo_grid);
        // Neither the camera tile nor the new note shows the uploaded icon.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, grid.getAdapter().getView(i, null, grid).findViewById(R.id.uploaded_icon).getVisibility());
        }

        // The long press deletes the note once the AlertDialog's positive button is pressed, and
        // afterwards the file is gone from the room folder.
        noteCell.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> wallPaths(wall).size() == 1);
        assertEquals(wall.getString(R.string.resource_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(note).exists());
    }

    /** The device's media store: the pictures of one camera folder, no thumbnails. */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * The list is static because Robolectric creates the provider itself; each test that uses
         * it clears it first.
         */
        static final List<String> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns asked for, and each row is filled by position: an
            // id counting from 1, the file path, then 0. These values line up only with a
            // projection that lists those three columns first.
            MatrixCursor c = new MatrixCursor(projection);
            // Any other URI gets an empty cursor with the requested columns.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (int i = 0; i < pictures.size(); i++) c.addRow(new Object[] {i + 1, pictures.get(i), 0});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The album button lists the device's photo folders; two pictures picked in a folder are copied into the room. */
    @Test
    public void picturesImportedFromTheGallery() throws Exception {
        // The list is static, so pictures from an earlier test would otherwise carry over.
        MediaStoreImages.pictures.clear();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        for (String name : new String[] {"x.jpg", "y.jpg", "z.jpg"}) {
            File f = new File(camera, name);
            // Three real 64×48 JPEGs go into the camera folder of Robolectric's external storage,
            // and each is listed in the provider's answer.
            ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", f);
            MediaStoreImages.pictures.add(f.getPath());
        }
        // Registers the provider under the media store's authority, so the app's queries reach it.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        PhotoWallActivity wall = openWall();
        wall.findViewById(R.id.album_button).performClick();
        Intent albumIntent = shadowOf(wall).getNextStartedActivity();

        LocalAlbumActivity albums = Robolectric.buildActivity(LocalAlbumActivity.class, albumIntent).setup().get();
        ListView folders = albums.findViewById(R.id.album_list);
        // Scans for the row of the Camera folder rather than assuming its position.
        int row = 0;
        while (!"Camera".equals(folders.getAdapter().getItem(row))) row++;
        folders.performItemClick(folders.getAdapter().getView(row, null, folders), row, row);
        Intent folderIntent = shadowOf(albums).getNextStartedActivity();
        assertEquals("Camera", folderIntent.getStringExtra("local_folder_name"));

        LocalAlbumDetailActivity folder = Robolectric.buildActivity(LocalAlbumDetailActivity.class, folderIntent).setup().get();
        // The folder's grid is filled after loading, so the test waits for an adapter.
        waitUntil(() -> ((GridView) folder.findViewById(R.id.album_grid)).getAdapter() != null);
        GridView grid = folder.findViewById(R.id.album_grid);
        // Ticks the first two pictures' check boxes through fresh cell views.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.select_check_box)).performClick();
        }
        folder.findViewById(R.id.confirm_button).performClick();
        // Confirming the picked pictures closes both album screens.
        assertTrue(albums.isFinishing() && folder.isFinishing());

        // The wall gets a cancelled result with no data, yet the copies are still expected to
        // appear, so the wall must find them without anything returned.
        shadowOf(wall).receiveResult(albumIntent, android.app.Activity.RESULT_CANCELED, null);
        waitUntil(() -> wallPaths(wall).size() == 3);
        assertEquals(3, wallPaths(wall).size());
        // Items 1 and 2 are the imports, each a non-empty copy that resolves into the room folder.
        for (String imported : wallPaths(wall).subList(1, 3)) {
            File copy = new File(LocalPaths.toAbsolutePath(imported, "C001", false));
            assertEquals(roomDir, copy.getParent());
            assertTrue(copy.length() > 0);
        }
    }
}
