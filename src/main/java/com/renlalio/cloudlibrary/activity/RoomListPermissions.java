/*
 * Runs two permission flows for RoomListActivity: location, which leads to startLocationScan, and
 * camera, which leads to takePhoto. Each request method acts at once if the permissions are held,
 * shows a rationale with a retry object when advised, and otherwise asks the system under its own
 * code. The activity's permission results go to handleRequestResult. There the code picks the
 * flow, and the grant result plus the current rationale advice pick between acting,
 * never-ask-again and denial.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class RoomListPermissions {
	/**
	 * Code 7 marks location and code 8 marks camera; handleRequestResult relies on them differing.
	 */
	private static final int LOCATION_REQUEST_CODE = 7;
	private static final int CAMERA_REQUEST_CODE = 8;

	/**
	 * Both location permissions form one group, so the scan starts only when every entry is
	 * granted.
	 */
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA
	};

	private RoomListPermissions() {
	}

	static String[] getLocationPermissions() {
		return LOCATION_PERMISSIONS;
	}

	/**
	 * Returns the shared array itself; callers must not change it, since the request and result
	 * paths read the same array.
	 */
	static String[] getCameraPermissions() {
		return CAMERA_PERMISSIONS;
	}

	/**
	 * If the permissions are already granted, no system dialog appears and the scan starts
	 * directly.
	 */
	static void requestLocationPermission(@NonNull RoomListActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
			activity.startLocationScan();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
			activity.onLocationShowRationale(new RoomListLocationPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
		}
	}

	static void requestCameraPermission(@NonNull RoomListActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
			activity.takePhoto();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
			activity.onCameraShowRationale(new RoomListCameraPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
		}
	}

	/**
	 * An unknown request code matches no case and is ignored.
	 */
	static void handleRequestResult(@NonNull RoomListActivity activity, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case LOCATION_REQUEST_CODE:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					// A refusal for which the system no longer advises a rationale is read as
					// never-ask-again; otherwise it is an ordinary denial that can be asked again
					// later.
					activity.startLocationScan();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
					activity.onLocationNeverAskAgain();
				} else {
					activity.onLocationPermissionDenied();
				}
				return;
			case CAMERA_REQUEST_CODE:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.takePhoto();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
					activity.onCameraNeverAskAgain();
				} else {
					activity.onCameraPermissionDenied();
				}
				return;
		}
	}

	/**
	 * Holds the activity weakly so an open rationale dialog does not pin it; proceed asks again
	 * under code 7, and cancel reports onLocationPermissionDenied like a refusal.
	 */
	private static final class RoomListLocationPermissionRequest implements PermissionRequest {
		private final WeakReference<RoomListActivity> activityRef;

		private RoomListLocationPermissionRequest(@NonNull RoomListActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			RoomListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getLocationPermissions(), LOCATION_REQUEST_CODE);
		}

		@Override
		public void cancel() {
			RoomListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onLocationPermissionDenied();
		}
	}

	/**
	 * Camera counterpart of the location request, using code 8 so a retried answer lands in the
	 * camera case of handleRequestResult.
	 */
	private static final class RoomListCameraPermissionRequest implements PermissionRequest {
		private final WeakReference<RoomListActivity> activityRef;

		private RoomListCameraPermissionRequest(@NonNull RoomListActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			RoomListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getCameraPermissions(), CAMERA_REQUEST_CODE);
		}

		@Override
		public void cancel() {
			RoomListActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onCameraPermissionDenied();
		}
	}
}
