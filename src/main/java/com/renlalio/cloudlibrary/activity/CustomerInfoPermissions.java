/*
 * Runs the location permission flow for CustomerInfoActivity, treating fine and coarse location as
 * one group. requestLocationPermission opens the map when the group is held and otherwise shows a
 * rationale or asks the system. The activity must pass its permission results to
 * handleRequestResult, which decides between the map, a denial and never-ask-again.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CustomerInfoPermissions {
	/**
	 * Shared by the direct request and by the rationale's proceed path, so results from both
	 * arrive under one code.
	 */
	private static final int LOCATION_REQUEST_CODE = 1;

	/**
	 * Checked and requested together; hasSelfPermissions needs every entry granted before openMap
	 * runs without asking.
	 */
	private static final String[] LOCATION_PERMISSIONS = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private CustomerInfoPermissions() {
	}

	static String[] getLocationPermissions() {
		return LOCATION_PERMISSIONS;
	}

	static void requestLocationPermission(@NonNull CustomerInfoActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
			activity.openMap();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
			activity.onLocationRationale(new CustomerInfoLocationPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
		}
	}

	static void handleRequestResult(@NonNull CustomerInfoActivity activity, int requestCode, int[] grantResults) {
		if (requestCode != LOCATION_REQUEST_CODE) {
			return;
		}

		// The map opens only when verifyPermissions accepts grantResults; a refusal with no
		// rationale advised goes to onLocationNeverAskAgain instead of onLocationDenied.
		if (PermissionUtils.verifyPermissions(grantResults)) {
			activity.openMap();
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
			activity.onLocationNeverAskAgain();
		} else {
			activity.onLocationDenied();
		}
	}

	/**
	 * Lets the rationale dialog retry or give up without holding the activity strongly; cancelling
	 * reports the same denial as a refused request.
	 */
	private static final class CustomerInfoLocationPermissionRequest implements PermissionRequest {
		private final WeakReference<CustomerInfoActivity> activityRef;

		private CustomerInfoLocationPermissionRequest(@NonNull CustomerInfoActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			CustomerInfoActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getLocationPermissions(), LOCATION_REQUEST_CODE);
		}

		@Override
		public void cancel() {
			CustomerInfoActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onLocationDenied();
		}
	}
}
