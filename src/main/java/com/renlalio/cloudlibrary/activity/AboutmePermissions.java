/*
 * Runs the camera permission flow for AboutmeActivity. requestCameraPermission takes the photo at
 * once, hands a retry request to the activity's rationale callback, or asks the system directly.
 * The activity must forward its permission results to handleRequestResult to finish the flow.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AboutmePermissions {
	/**
	 * Both the direct request and the rationale's proceed path use this code, so either route ends
	 * in handleRequestResult.
	 */
	private static final int CAMERA_REQUEST_CODE = 0;

	private static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA
	};

	private AboutmePermissions() {
	}

	/**
	 * Returns the shared array itself, not a copy, so callers must not modify it.
	 */
	static String[] getCameraPermissions() {
		return CAMERA_PERMISSIONS;
	}

	static void handleRequestResult(@NonNull AboutmeActivity activity, int requestCode, int[] grantResults) {
		if (requestCode != CAMERA_REQUEST_CODE) {
			return;
		}

		// A refusal after which no rationale is advised is treated as never-ask-again; a refusal
		// that can still be explained is a plain denial.
		if (PermissionUtils.verifyPermissions(grantResults)) {
			activity.takePhoto();
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
			activity.onCameraNeverAskAgain();
		} else {
			activity.onCameraDenied();
		}
	}

	static void requestCameraPermission(@NonNull AboutmeActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
			activity.takePhoto();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
			activity.onCameraRationale(new AboutmeCameraPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
		}
	}

	/**
	 * Given to the rationale dialog; the activity is held weakly so a pending dialog does not keep
	 * it alive, and both callbacks return silently once it is gone.
	 */
	private static final class AboutmeCameraPermissionRequest implements PermissionRequest {
		private final WeakReference<AboutmeActivity> activityRef;

		private AboutmeCameraPermissionRequest(@NonNull AboutmeActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			AboutmeActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getCameraPermissions(), CAMERA_REQUEST_CODE);
		}

		@Override
		public void cancel() {
			AboutmeActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onCameraDenied();
		}
	}
}
