/*
 * Runs two location permission flows for SettingActivity over the same fine and coarse
 * permissions. Each flow leads to a different action: startBluetoothScan for one,
 * showLocationToast for the other. Each request method acts at once when the permissions are held,
 * shows a rationale through onLocationRationale with its own retry object, or asks the system
 * directly. handleRequestResult receives the activity's permission results, and the request code
 * decides which action follows a grant.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SettingPermissions {
	private static final int LOCATION_REQUEST_CODE         = 9;
	/**
	 * Two codes over identical permissions let a single result be routed either to
	 * startBluetoothScan (9) or to showLocationToast (10).
	 */
	private static final int SETTING_LOCATION_REQUEST_CODE = 10;

	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Same contents as LOCATION_PERMISSIONS; each flow checks and requests its own array.
	 */
	private static final String[] SETTING_LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private SettingPermissions() {
	}

	static String[] getLocationPermissions() {
		return LOCATION_PERMISSIONS;
	}

	static String[] getSettingLocationPermissions() {
		return SETTING_LOCATION_PERMISSIONS;
	}

	/**
	 * Leads to startBluetoothScan, either at once when granted or later through code 9.
	 */
	static void requestLocationPermission(@NonNull SettingActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
			activity.startBluetoothScan();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
			activity.onLocationRationale(new SettingLocationPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
		}
	}

	/**
	 * Shares the rationale callback with the other flow but passes SettingLocationRetryRequest, so
	 * a retry from that dialog comes back under code 10.
	 */
	static void requestSettingLocationPermission(@NonNull SettingActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, SETTING_LOCATION_PERMISSIONS)) {
			activity.showLocationToast();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, SETTING_LOCATION_PERMISSIONS)) {
			activity.onLocationRationale(new SettingLocationRetryRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, SETTING_LOCATION_PERMISSIONS, SETTING_LOCATION_REQUEST_CODE);
		}
	}

	/**
	 * Only a refusal with no rationale advised reaches onLocationPermissionDenied; a refusal that
	 * can still be explained triggers no callback in either case.
	 */
	static void handleRequestResult(@NonNull SettingActivity activity, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case LOCATION_REQUEST_CODE:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.startBluetoothScan();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
					activity.onLocationPermissionDenied();
				}
				return;
			case SETTING_LOCATION_REQUEST_CODE:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.showLocationToast();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, SETTING_LOCATION_PERMISSIONS)) {
					activity.onLocationPermissionDenied();
				}
				return;
		}
	}

	/**
	 * Only proceed acts: it repeats the request under code 9 if the weakly held activity is still
	 * reachable.
	 */
	private static final class SettingLocationPermissionRequest implements PermissionRequest {
		private final WeakReference<SettingActivity> activityRef;

		private SettingLocationPermissionRequest(@NonNull SettingActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			SettingActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getLocationPermissions(), LOCATION_REQUEST_CODE);
		}

		@Override
		public void cancel() {
		}
	}

	/**
	 * Retry object for the second flow; proceed asks again under code 10 so a grant reaches
	 * showLocationToast.
	 */
	private static final class SettingLocationRetryRequest implements PermissionRequest {
		private final WeakReference<SettingActivity> activityRef;

		private SettingLocationRetryRequest(@NonNull SettingActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			SettingActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getSettingLocationPermissions(), SETTING_LOCATION_REQUEST_CODE);
		}

		@Override
		public void cancel() {
		}
	}
}
