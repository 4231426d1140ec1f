/*
 * Runs two independent permission flows for PhotoWallActivity, one for the camera and one for
 * audio recording, each with its own request code and permission array. Each request method starts
 * the action at once when the permission is held. Otherwise it passes a matching PermissionRequest
 * to the activity's rationale callback or asks the system directly. handleRequestResult receives
 * the activity's permission results and switches on the code, so a camera answer never starts
 * recording and the reverse.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PhotoWallPermissions {
	/**
	 * These two codes must stay distinct, because handleRequestResult tells the flows apart only
	 * by this number.
	 */
	private static final int CAMERA_REQUEST_CODE = 5;
	private static final int RECORD_AUDIO_REQUEST_CODE = 6;

	private static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA
	};
	private static final String[] RECORD_AUDIO_PERMISSIONS = {
			Manifest.permission.RECORD_AUDIO
	};

	private PhotoWallPermissions() {
	}

	/**
	 * Returns the shared array rather than a copy; proceed uses it so a retried request asks for
	 * exactly what the first check covered.
	 */
	static String[] getCameraPermissions() {
		return CAMERA_PERMISSIONS;
	}

	static String[] getRecordAudioPermissions() {
		return RECORD_AUDIO_PERMISSIONS;
	}

	/**
	 * Three outcomes: startCamera when already granted, the rationale dialog when the system
	 * advises explaining, or a direct request whose answer comes back through handleRequestResult
	 * under code 5.
	 */
	static void requestCameraPermission(@NonNull PhotoWallActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
			activity.startCamera();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
			activity.showCameraRationale(new CameraPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, CAMERA_REQUEST_CODE);
		}
	}

	static void requestRecordAudioPermission(@NonNull PhotoWallActivity activity) {
		if (PermissionUtils.hasSelfPermissions(activity, RECORD_AUDIO_PERMISSIONS)) {
			activity.startRecording();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, RECORD_AUDIO_PERMISSIONS)) {
			activity.showRecordAudioRationale(new RecordAudioPermissionRequest(activity));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, RECORD_AUDIO_PERMISSIONS, RECORD_AUDIO_REQUEST_CODE);
		}
	}

	static void handleRequestResult(@NonNull PhotoWallActivity activity, int requestCode, int[] grantResults) {
		// Codes not listed fall out of the switch and are ignored, so results meant for other
		// requests reach no callback here.
		switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.startCamera();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, CAMERA_PERMISSIONS)) {
					activity.onCameraNeverAskAgain();
				} else {
					activity.onCameraDenied();
				}
				return;
			case RECORD_AUDIO_REQUEST_CODE:
				// Same decision as the camera case: a full grant starts recording, and a refusal
				// with no rationale advised is reported as never-ask-again.
				if (PermissionUtils.verifyPermissions(grantResults)) {
					activity.startRecording();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, RECORD_AUDIO_PERMISSIONS)) {
					activity.onRecordAudioNeverAskAgain();
				} else {
					activity.onRecordAudioDenied();
				}
				return;
		}
	}

	/**
	 * Tied to the camera flow: proceed re-requests under the camera code, and cancel reports the
	 * same denial as a refusal. Both do nothing once the weakly held activity has been collected.
	 */
	private static final class CameraPermissionRequest implements PermissionRequest {
		private final WeakReference<PhotoWallActivity> activityRef;

		private CameraPermissionRequest(@NonNull PhotoWallActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			PhotoWallActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getCameraPermissions(), CAMERA_REQUEST_CODE);
		}

		@Override
		public void cancel() {
			PhotoWallActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onCameraDenied();
		}
	}

	/**
	 * Mirrors the camera request for audio, so a retry from the rationale dialog comes back under
	 * code 6 and reaches startRecording.
	 */
	private static final class RecordAudioPermissionRequest implements PermissionRequest {
		private final WeakReference<PhotoWallActivity> activityRef;

		private RecordAudioPermissionRequest(@NonNull PhotoWallActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void proceed() {
			PhotoWallActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			androidx.core.app.ActivityCompat.requestPermissions(activity, getRecordAudioPermissions(), RECORD_AUDIO_REQUEST_CODE);
		}

		@Override
		public void cancel() {
			PhotoWallActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			activity.onRecordAudioDenied();
		}
	}
}
