/*
 * Runs the same three-way permission flow for fine and coarse location on behalf of the activity
 * passed in. requestLocationPermission starts the location scan if both permissions are already
 * held. If the user refused before, it shows the activity's rationale with a
 * LocationPermissionRequest. Otherwise it asks the system. The activity forwards the system's
 * answer to handleLocationPermissionResult, which starts the scan, reports a denial, or reports
 * never-ask-again.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 定位权限申请辅助类。
 */
final class LocationPermissionHelper {

    /**
     * Matched by handleLocationPermissionResult, which ignores results for any other code.
     */
    private static final int LOCATION_REQUEST_CODE = 4;
    private static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private LocationPermissionHelper() {}

    static String[] getPermissions() {
        return LOCATION_PERMISSIONS;
    }

    static void requestLocationPermission(@NonNull ModifyPhotoActivity activity) {
        // Both entries must already be held. Holding only coarse location still leads to a
        // request.
        if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
            activity.startLocationScan();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity,
                LOCATION_PERMISSIONS)) {
            activity.showLocationRationale(new LocationPermissionRequest(activity));
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS,
                    LOCATION_REQUEST_CODE);
        }
    }

    static void handleLocationPermissionResult(@NonNull ModifyPhotoActivity activity,
                                               int requestCode, int[] grantResults) {
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Every entry in grantResults must be granted. A partial grant, such as coarse
            // location only, counts as a denial.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.startLocationScan();
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity,
                    LOCATION_PERMISSIONS)) {
                activity.onLocationPermissionDenied();
            } else {
                activity.onLocationNeverAskAgain();
            }
        }
    }

    private static final class LocationPermissionRequest implements PermissionRequest {

        /**
         * Weak reference, so proceed and cancel quietly do nothing if the activity has already
         * been collected.
         */
        private final WeakReference<ModifyPhotoActivity> activityRef;

        private LocationPermissionRequest(@NonNull ModifyPhotoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ModifyPhotoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            ActivityCompat.requestPermissions(activity, getPermissions(),
                    LOCATION_REQUEST_CODE);
        }

        @Override
        public void cancel() {
            ModifyPhotoActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onLocationPermissionDenied();
        }
    }
}
