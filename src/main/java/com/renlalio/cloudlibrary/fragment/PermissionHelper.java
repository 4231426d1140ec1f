/*
 * Runs the location permission flow for ToolboxFragment by hand with PermissionsDispatcher's
 * PermissionUtils helpers. requestLocationPermission does one of three things: it starts the
 * measurement at once, shows a rationale whose PermissionRequest either repeats the request or
 * reports a denial, or asks the system directly. The fragment forwards the system's answer to
 * onPermissionResult. That method matches the answer by the shared request code and calls the
 * grant, denial or never-ask-again handler.
 */
package com.renlalio.cloudlibrary.fragment;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {

    /**
     * Ties requestPermissions to onPermissionResult. The switch ignores results that carry any
     * other code.
     */
    private static final int locationRequestCode = 2;
    private static final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private PermissionHelper() {
    }

    static String[] getPermissions() {
        // Returns the shared array itself, so callers must not modify it.
        return locationPermissions;
    }

    static void requestLocationPermission(@NonNull ToolboxFragment target) {
        FragmentActivity activity = target.requireActivity();
        // Both fine and coarse location must already be held to skip the request.
        if(PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
            target.startMeasurement();
        } else if(PermissionUtils.shouldShowRequestPermissionRationale(target,locationPermissions)) {
            target.showLocationRationale(new LocationRationale(target));
        } else {
            target.requestPermissions(locationPermissions, locationRequestCode);
        }
    }

    static void onPermissionResult(@NonNull ToolboxFragment target, int requestCode, int[] grantResults) {
        switch(requestCode) {
            case locationRequestCode:
                if(PermissionUtils.verifyPermissions(grantResults)) {
                    target.startMeasurement();
                } else if(!PermissionUtils.shouldShowRequestPermissionRationale(target, locationPermissions)) {
                    target.onLocationNeverAskAgain();
                } else {
                    target.onLocationPermissionDenied();
                }
                break;
        }
    }

    private static final class LocationRationale implements PermissionRequest {
        /**
         * A weak reference lets a fragment be collected while its rationale dialog is pending.
         * Once it is collected, proceed and cancel do nothing.
         */
        private final WeakReference<ToolboxFragment> activityRef;

        @Override
        public void proceed() {
            Fragment target=activityRef.get();
            if(target==null) {
                return;
            }
            target.requestPermissions(PermissionHelper.getPermissions(),locationRequestCode);;
        }
        @Override
        public void cancel() {
            ToolboxFragment target=activityRef.get();
            if(target==null) {
                return;
            }
            target.onLocationPermissionDenied();
        }
        private LocationRationale(@NonNull ToolboxFragment target) {
            this.activityRef=new WeakReference<>(target);
        }
    }
}
