/*
 * Starts a photo capture and shrinks a saved photo to a size limit, both driven by stored
 * preferences. capturePhoto uses the app's CaptureActivity when SETTING_USERCAM is set (the
 * default) and the system camera intent otherwise. compressPhoto is meant for the file that the
 * capture later produces.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.baidu.mobstat.StatService;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.PictureUtil;
import com.renlalio.cloudlibrary.activity.BaseActivity;

import java.io.File;

public class CameraHelper {

    /**
     * @param intent
     * @return absPath
     */
    public static String capturePhoto(BaseActivity activity, Intent intent, int requestCode) {
        // Returns "" when the app camera handles the capture. Otherwise it returns the path the
        // system camera was asked to write, which the caller keeps until the result arrives. The
        // photoPathRoot directory is created first in both cases.
        String u = PreferenceStore.get().getString("userName", "");
        StatService.onEvent(activity, "capture", u);
        String photoPathRoot = intent.getStringExtra("photoPathRoot");
        File dir = new File(photoPathRoot);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        boolean captureWithAppCam = PreferenceStore.get().getBoolean("SETTING_USERCAM", true);
        if (captureWithAppCam) {
            activity.startActivityByClassName("com.renlalio.cloudlibrary.activity.CaptureActivity", intent, requestCode);
            return "";
        } else {
            String path = photoPathRoot + File.separator + BusinessUtil.newPhotoFileName();
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // The output target is passed as a URI from AppUtils.getFileUri, and the
            // read-permission flag lets the camera app use it.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(activity, path));
            activity.startActivityForResult(cameraIntent, requestCode);
            return path;
        }
    }

    public static void compressPhoto(Context context, String absPath) {
        boolean highQualityMode = PreferenceStore.get().getBoolean("SETTING_PICMODE", true);
        // Example: exactly 512 MB is not above 512, so the photo stays at 1024x768 even in
        // high-quality mode.
        boolean bigMemory = AppUtils.getTotalMemoryMb(context) > 512;
        boolean isHighRes = highQualityMode && bigMemory;
        int maxWidth = 1024;
        int maxHeight = 768;
        if (isHighRes) {
            maxWidth = 1600;
            maxHeight = 1200;
        }
        PictureUtil.resizePhotoFile(absPath, maxWidth, maxHeight);
    }
}
