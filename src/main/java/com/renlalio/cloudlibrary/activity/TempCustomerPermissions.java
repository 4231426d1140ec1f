/*
 * Runs the write-contacts permission flow for TempCustomerActivity. requestWriteContactsPermission
 * calls onWriteContactsGranted when the permission is already held, otherwise shows a rationale or
 * asks the system under code 11. The activity must pass its permission results to
 * handleRequestResult, which chooses among granted, never-ask-again and denied.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class TempCustomerPermissions {
	/**
	 * Used by both the direct request and the rationale's proceed path, so every answer arrives
	 * here.
	 */
	private static final int WRITE_CONTACTS_REQUEST_CODE = 11;

	private static final String[] WRITE_CONTACTS_PERMISSIONS = {
			Manifest.permission.WRITE_CONTACTS
	};

	private TempCustomerPermissions() {
	}

	/**
	 * Returns the shared array itself, not a copy.
	 */
	static String[] getWriteContactsPermissions() {
		return WRITE_CONTACTS_PERMISSIONS;
	}

	/**
	 * Either path ends in onWriteContactsGranted, whether the permission was already held or
	 * granted later through handleRequestResult.
	 */
	static void requestWriteContactsPermission(@NonNull TempCustomerActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, WRITE_CONTACTS_PERMISSIONS)) {
			activity.onWriteContactsGranted();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, WRITE_CONTACTS_PERMISSIONS)) {
			activity.showWriteContactsRationale(new TempCustomerContactsPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, WRITE_CONTACTS_PERMISSIONS, WRITE_CONTACTS_REQUEST_CODE);
		}
	}

	static void handleRequestResult(@NonNull TempCustomerActivity activity, int requestCode, int[] grantResults) {
		if (requestCode != WRITE_CONTACTS_REQUEST_CODE) {
			return;
		}

		// A refusal the system no longer advises explaining goes to onWriteContactsNeverAskAgain;
		// otherwise it goes to onWriteContactsDenied.
		if (PermissionUtils.verifyPermissions(grantResults)) {
			activity.onWriteContactsGranted();
		} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, WRITE_CONTACTS_PERMISSIONS)) {
			activity.onWriteContactsNeverAskAgain();
		} else {
			activity.onWriteContactsDenied();
		}
	}

	/**
	 * Lets the rationale dialog retry or give up without keeping the activity alive; cancel
	 * reports the same denial as a refused request.
	 */
	private static final class TempCustomerContactsPermissionRequest implements PermissionRequest {
		private final WeakReference<TempCustomerActivity> activityRef;

		private TempCustomerContactsPermissionRequest(@NonNull TempCustomerActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			TempCustomerActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getWriteContactsPermissions(), WRITE_CONTACTS_REQUEST_CODE);
		}

		@Override
		public void cancel() {
			TempCustomerActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onWriteContactsDenied();
		}
	}
}
