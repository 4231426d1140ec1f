/*
 * Drives the camera permission flow for the activity passed in and starts scanning once access is
 * granted. requestCameraPermission either starts the scan at once, shows a rationale carrying a
 * CameraPermissionRequest, or asks the system directly. The activity must pass its permission
 * result to handleCameraPermissionResult, which routes it to the scan, the denied callback or the
 * never-ask-again callback. Both the direct request and the rationale's proceed use the same
 * request code, so either path ends in that one handler.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 相机权限申请辅助类。
 */
final class CameraPermissionHelper {

    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};
    /**
     * The result handler acts only on this code and ignores results for any other request.
     */
    private static final int CAMERA_REQUEST_CODE = 12;

    private CameraPermissionHelper() {}

    static String[] getPermissions() {
        return CAMERA_PERMISSIONS;
    }

    static void handleCameraPermissionResult(@NonNull YunTaiActivity activity,
                                             int requestCode,
                                             int[] grantResults) {
        // When the rationale check returns false after a refusal, the user has chosen not to be
        // asked again, so that case gets its own callback.
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.startScanActivity();
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity,
                    CAMERA_PERMISSIONS)) {
                activity.onCameraPermissionDenied();
            } else {
                activity.onCameraPermissionNeverAskAgain();
            }
        }
    }

    static void requestCameraPermission(@NonNull YunTaiActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.startScanActivity();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity,
                CAMERA_PERMISSIONS)) {
            // Runs when the user refused earlier but may still be asked. The activity decides when
            // to call proceed or cancel.
            activity.showCameraRationale(new CameraPermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS,
                    CAMERA_REQUEST_CODE);
        }
    }

    private static final class CameraPermissionRequest implements PermissionRequest {

        /**
         * Held weakly so a pending rationale does not keep a destroyed activity alive. Both
         * callbacks do nothing once the reference is cleared.
         */
        private final WeakReference<YunTaiActivity> activityRef;

        private CameraPermissionRequest(@NonNull YunTaiActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            YunTaiActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, getPermissions(),
                    CAMERA_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            YunTaiActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onCameraPermissionDenied();
        }
    }
}
