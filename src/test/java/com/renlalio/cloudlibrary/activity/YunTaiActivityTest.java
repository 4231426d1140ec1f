/*
 * Drives YunTaiActivity from the toolbox tab against a CloudServiceStandIn on port 18080 and,
 * where needed, a YuntaiDeviceStandIn identified by a random MAC. Robolectric neither delivers
 * started services to a controller nor returns binders by itself, so openFromToolbox builds
 * YuntaiService and registers its binder for bindService, and deliverServiceStart passes the
 * screen's start intent to onStartCommand. Scanning builds ScanActivity and feeds its ZXing view
 * an NV21 frame holding a QR code. Progress is followed through every text added to the screen's
 * log and awaited with waitFor, which idles the main looper between polls; uploads are checked by
 * fetching them back from the cloud's storage path.
 */
package com.renlalio.cloudlibrary.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.fragment.ToolboxFragment;
import com.renlalio.cloudlibrary.service.YuntaiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.CloudServiceStandIn;
import standin.YuntaiDeviceStandIn;

/** The Yuntai measuring device, from the toolbox: scan its QR code, connect, measure, talk to it, upload a drawing. */
@RunWith(RobolectricTestRunner.class)
public class YunTaiActivityTest {
    /** The camera account that CloudDevicePresenter logs in to the device's snapshot page with. */
    private static final String CAMERA_USER = "YOUR_CAMERA_USER", CAMERA_PASSWORD = "YOUR_CAMERA_PASSWORD";

    private Application app;
    private CloudServiceStandIn cloud;
    /**
     * Started only by tests that need a device that answers, hence the null check in tearDown.
     */
    private YuntaiDeviceStandIn device;
    /**
     * Set by openFromToolbox, which deliverServiceStart relies on.
     */
    private ServiceController<YuntaiService> service;
    private ActivityController<YunTaiActivity> screen;
    private String mac;
    /** Every line the screen's log showed (the log itself is cleared every hundred lines). */
    private final StringBuffer shown = new StringBuffer();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        cloud = CloudServiceStandIn.start(18080);
        // Each test gets a fresh random MAC; formatting a Byte with %02X adds 256 to negative
        // values, so byte -1 prints as FF and every part has two digits.
        byte[] b = new byte[6];
        new Random().nextBytes(b);
        mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
        if (device != null) device.stop();
        // The screen goes through pause, stop and destroy before the service is destroyed, so its
        // own teardown runs while the service still exists.
        if (screen != null) screen.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1500 times at 20 ms, about 30 seconds, idling the main looper each round so
     * updates posted from background threads reach the views; the named condition fails the test
     * if it is still false.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    private void watchLog(Activity screen) {
        ((TextView) screen.findViewById(R.id.tv_log)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start and count give the inserted span, so only new text is appended; a clear
                // inserts nothing and leaves the record intact.
                shown.append(s, start, start + count);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Plays Android: the intent the screen started its service with (before binding it) reaches onStartCommand. */
    private void deliverServiceStart() {
        // Idling first lets the screen's startService call be recorded, and the list is then
        // cleared so a later delivery takes only the next start.
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices();
        // Flags 0 and start id 1 make this an ordinary first start; service must already have been
        // built by openFromToolbox.
        service.withIntent(started).startCommand(0, 1);
    }

    /** 工具 → the Yuntai row; the service that the screen binds is created as Android would. */
    private ActivityController<YunTaiActivity> openFromToolbox() {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // Idling after the tab click lets the ToolboxFragment attach before its yuntai_layout row
        // is looked up.
        home.findViewById(R.id.tab_third).performClick();
        idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ToolboxFragment) f.getView().findViewById(R.id.yuntai_layout).performClick();
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Clears the services the home screen started, so the next started service is the one from
        // YunTaiActivity.
        shadowOf(app).clearStartedServices();
        service = Robolectric.buildService(YuntaiService.class).create();
        // Registered before setup, so when the screen binds YuntaiService while starting it
        // receives this controller's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, YuntaiService.class),
                new ComponentName(app, YuntaiService.class), service.get().onBind(null));
        screen = Robolectric.buildActivity(YunTaiActivity.class, opened).setup();
        // The log watcher is attached before the service start is delivered, so nothing the
        // service reports afterwards is missed.
        watchLog(screen.get());
        deliverServiceStart();
        return screen;
    }

    /** A camera preview frame (NV21) of a light wall with a QR code of the text on it. */
    private static byte[] frameShowing(String text, int width, int height) throws Exception {
        // The QR side is three quarters of the frame height. An NV21 frame is the full-size luma
        // plane followed by half as many chroma bytes, so a 640 by 480 frame needs 460800 bytes.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height * 3 / 4, height * 3 / 4);
        byte[] frame = new byte[width * height * 3 / 2];
        // Chroma 128 is neutral, luma 210 makes the wall light, and dark modules get 20, drawn
        // only in the luma plane and centred; at 640 by 480 a 360-wide code starts at column 140,
        // row 60.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 210);
        int left = (width - qr.getWidth()) / 2, top = (height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) frame[(top + y) * width + left + x] = 20;
            }
        }
        return frame;
    }

    /** The scan button opens the scanner; the camera shows it the device's QR code. */
    private void scan(YunTaiActivity screen, String code) throws Exception {
        // Granted first so that the scan button opens the scanner at once instead of asking for
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        ActivityController<ScanActivity> scanner = Robolectric.buildActivity(ScanActivity.class, request.intent).setup();
        // Robolectric's camera supplies the preview size, and the frame is built to match it.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        ((ZXingView) scanner.get().findViewById(R.id.zxing_view))
                .onPreviewFrame(frameShowing(code, size.width, size.height), camera);
        camera.release();
        // A decoded code finishes the scanner, and its result is then handed to the screen by
        // hand.
        assertTrue(scanner.get().isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(scanner.get()).getResultCode(),
                shadowOf(scanner.get()).getResultIntent());
        scanner.pause().stop().destroy();
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the text from the end of the first occurrence of the label up to the next newline,
     * such as an md5 logged after its label.
     */
    private static String after(String log, String label) {
        int i = log.indexOf(label) + label.length();
        return log.substring(i, log.indexOf('\n', i));
    }

    @Test
    public void scanAsksForTheCameraFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        YunTaiActivity yuntai = openFromToolbox().get();
        yuntai.findViewById(R.id.btn_scan).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(yuntai).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // only the system's permission dialog is up, not the scanner
        assertEquals(asked.requestCode, shadowOf(yuntai).getNextStartedActivityForResult().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the permission request on its own, so the grant is delivered
        // to the screen by hand.
        yuntai.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanActivity.class.getName(),
                shadowOf(yuntai).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void measuringBeforeADeviceIsConnectedIsRefusedWithATip() {
        YunTaiActivity yuntai = openFromToolbox().get();
        // Before any scan there is no device IP, so measuring is refused with a toast whose text
        // also appears in the log.
        yuntai.findViewById(R.id.btn_connect).performClick();
        idle();
        assertEquals("请先获取云台IP", ShadowToast.getTextOfLatestToast());
        assertTrue(shown.toString().contains("请先获取云台IP"));
    }

    @Test
    public void scansConnectsMeasuresTalksToTheDeviceAndUploadsADrawing() throws Exception {
        device = YuntaiDeviceStandIn.start(mac, CAMERA_USER, CAMERA_PASSWORD);
        ActivityController<YunTaiActivity> controller = openFromToolbox();
        YunTaiActivity screen = controller.get();
        scan(screen, mac);
        waitFor("device ready", () -> shown.indexOf("云台设备准备完成") >= 0);
        // The log lists the scanned MAC and the IP the cloud's lookup returned, the local address
        // where the device listens.
        assertTrue(shown.toString().contains("MAC：" + mac + "\nIP：127.0.0.1\n"));
        assertEquals("连接成功", text(screen, R.id.tv_connect_status));

        // measure: levelled, six snapshots zipped into the storage, token, task, then the task channel
        screen.findViewById(R.id.btn_connect).performClick();
        // Waiting on the device side shows that the screen opened the task channel after getting
        // its token and task.
        waitFor("the task channel hears the device", () -> !device.taskLines.isEmpty());
        String log = shown.toString();
        assertTrue(log.contains("Token：") && log.contains("获取到任务ID：") && log.contains("***上传ossUrl成功***"));
        assertEquals("连接成功", text(screen, R.id.tv_token_status));
        assertTrue(device.taskLines.get(0).startsWith("AT#"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                fetch("http://localhost:18080/oss/measure/" + after(log, "压缩文件的md5值为:") + ".zip")));
        int photos = 0;
        byte[] jpeg = null;
        // Each entry must begin with the JPEG start marker FF D8, and the last one is kept in jpeg
        // to serve as the photographed drawing.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; photos++) {
            jpeg = zip.readAllBytes();
            assertTrue(e.getName(), (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        }
        assertEquals(6, photos);

        ((EditText) screen.findViewById(R.id.et_input)).setText("客厅量完了");
        screen.findViewById(R.id.btn_speak).performClick();
        waitFor("the device gets the text", () -> device.texts.contains("客厅量完了"));

        // a hand drawing photographed with the phone's camera
        screen.findViewById(R.id.btn_photo).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.DCPTakePhoto).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera intent is never run, so the picture is written into the first file of the
        // drawing directory, the capture target the screen prepared, before RESULT_OK is
        // delivered.
        Files.write(new File(LocalPaths.getDrawFileDir()).listFiles()[0].toPath(), jpeg);
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitFor("drawing uploaded", () -> shown.indexOf("上传手绘图成功") >= 0);
        assertArrayEquals(jpeg, fetch("http://localhost:18080/oss/measure/"
                + after(shown.toString(), "上传手绘图的md5值为:") + ".jpg"));

        // recreated (turned): the service gets the device, task and token back and reconnects both
        controller.recreate();
        // The recreated activity has a new log view, so the record is reset and the new view
        // watched, and the new activity's service start is delivered.
        shown.setLength(0);
        watchLog(controller.get());
        deliverServiceStart();
        waitFor("reconnected", () -> shown.indexOf("云台设备连接成功") >= 0 && shown.indexOf("***服务端连接成功***") >= 0);
    }

    @Test
    public void anErrorStatusFromTheAddressLookupIsReported() throws Exception {
        // Points the IP lookup at an address whose answer the screen reports as a failure; %1$s is
        // where the MAC goes.
        com.renlalio.common.PreferenceStore.get().putString("key_url_yuntai_getip", "http://localhost:18080/yuntai/moved?mac=%1$s");
        YunTaiActivity screen = openFromToolbox().get();
        scan(screen, mac);
        waitFor("the lookup's failure shown", () -> shown.indexOf("获取IP失败") >= 0);
    }

    @Test
    public void aDeviceThatDoesNotAnswerIsReported() throws Exception {
        // No device is started, so connecting to the looked-up address fails, the connect status
        // stays 未连接, and the token button is shown.
        YunTaiActivity screen = openFromToolbox().get();
        scan(screen, mac);
        waitFor("connection refused", () -> shown.indexOf("建立Socket连接失败，请检查手机和云台设备是否处于同一局域网") >= 0);
        assertEquals("未连接", text(screen, R.id.tv_connect_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_get_token).getVisibility());
    }
}
