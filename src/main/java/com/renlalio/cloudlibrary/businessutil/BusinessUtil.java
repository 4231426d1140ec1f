package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.renlalio.cloudlibrary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers shared by the screens: broadcasts, file names, image intents, geometry, locked reads. */
public class BusinessUtil {

    /** Sends the broadcast so that only holders of the app's PRIVATE permission receive it. */
    public static void sendBroadcastWithPermission(Context context, Intent intent) {
        context.sendBroadcast(intent, context.getPackageName() + ".PRIVATE");
    }

    /** Registers a receiver for the app's own broadcasts (not exported on Android 13+). */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Bluetooth LE needs Android 4.3 (API 18) or later. */
    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= 18;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
    }

    public static String newPhotoFileName() {
        return timeStamp() + ".jpg";
    }

    public static String newAudioFileName() {
        return timeStamp() + ".amr";
    }

    /** Replaces a trailing suffix: ("a.jpg", "jpg", "thumb") gives "a.thumb". */
    public static String replaceSuffix(String path, String suffix, String newSuffix) {
        if (path == null || !path.endsWith(suffix)) {
            return path;
        }
        return path.substring(0, path.length() - suffix.length()) + newSuffix;
    }

    /** Opens the system cropper on source, writing a width x height JPEG to output. */
    public static void startImageCrop(Activity activity, Uri source, Uri output, int width, int height,
                                      int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        putCropExtras(intent, output, width, height);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Picks an image from the gallery, cropped to width x height into output. */
    public static void pickImage(Activity activity, Uri output, int width, int height, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        putCropExtras(intent, output, width, height);
        activity.startActivityForResult(intent, requestCode);
    }

    private static void putCropExtras(Intent intent, Uri output, int width, int height) {
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", "JPEG");
    }

    public static String formatDurationSeconds(Context context, int seconds) {
        int minutes = seconds / 60;
        if (minutes >= 60) {
            return context.getString(R.string.util_duration_hm, minutes / 60, minutes % 60);
        }
        return context.getString(R.string.util_duration_m, minutes);
    }

    public static String formatDistance(Context context, int meters) {
        if (meters >= 1000) {
            return context.getString(R.string.util_distance_km, meters / 1000f);
        }
        return context.getString(R.string.util_distance_m, meters);
    }

    /** An odd last part of the version name (1.2.3) marks a beta build. */
    public static boolean isOddPatchVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String[] parts = name.split("\\.");
            return Integer.parseInt(parts[parts.length - 1].replaceAll("\\D.*", "")) % 2 == 1;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }

    /** Distance between the first two pointers of a touch. */
    public static float pointerSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** The view's bounds in screen coordinates. */
    public static Rect getViewScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static void inflateRect(Rect rect, int margin) {
        rect.inset(-margin, -margin);
    }

    public static boolean pointInRect(Point point, Rect rect) {
        return rect.contains(point.x, point.y);
    }

    /** Whether a point in screen coordinates lies on the view. */
    public static boolean pointInView(Point point, View view) {
        return pointInRect(point, getViewScreenRect(view));
    }

    /**
     * The UTF-8 text of a file, read under a shared lock so no writer runs meanwhile; null if unreadable.
     * A writer of this process holding the file (RoomListStore.saveXmlWithLock) is waited for, as that
     * writer waits for others.
     */
    public static String readLocked(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            FileLock lock = null;
            for (int i = 200; lock == null; i--) {
                try {
                    lock = in.getChannel().lock(0, Long.MAX_VALUE, true);
                } catch (OverlappingFileLockException e) {
                    if (i == 0) throw new IOException(e);
                    Thread.sleep(50);
                }
            }
            try {
                byte[] data = new byte[(int) file.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                return new String(data, 0, read, StandardCharsets.UTF_8);
            } finally {
                lock.release();
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readLockedFileIn(String dir, String name) {
        return readLocked(new File(dir, name).getPath());
    }

    /** The key of the plan files' transcoding: each byte is XORed with it, both ways. */
    private static final int XOR_KEY = 0x1F;

    /** A file's bytes, one char each (0-255); an empty array if unreadable. */
    public static char[] readFileChars(String path) {
        try {
            byte[] data = java.nio.file.Files.readAllBytes(new File(path).toPath());
            return new String(data, StandardCharsets.ISO_8859_1).toCharArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new char[0];
        }
    }

    /** Decodes transcoded chars (one byte each) into the UTF-8 text they hold. */
    public static String xorToString(char[] chars) {
        byte[] data = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            data[i] = (byte) (chars[i] ^ XOR_KEY);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Transcodes text into the bytes written to a plan file; xorToString reads them back. */
    public static byte[] xorToBytes(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= XOR_KEY;
        }
        return data;
    }
}
