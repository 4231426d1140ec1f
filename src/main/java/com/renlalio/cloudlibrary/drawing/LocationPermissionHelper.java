/*
 * Runs the runtime request for fine and coarse location on behalf of a DrawRoomActivity, using the
 * permissions.dispatcher utilities. requestLocationPermission calls requestLocation at once when
 * both permissions are held. When a rationale is due it hands a RequestCallback to
 * onRationaleShow, and otherwise it asks the system. The activity must pass its permission results
 * to onRequestPermissionsResult. That method acts only on its own request code and then calls
 * requestLocation, onLocationDenied or onLocationNeverAskAgain.
 */
package com.renlalio.cloudlibrary.drawing;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

final class LocationPermissionHelper {
  private LocationPermissionHelper() {}

  /**
   * Tag shared by both request paths; onRequestPermissionsResult ignores results carrying any
   * other code.
   */
  private static final int LOCATION_REQUEST_CODE = 3;
  private static final String[] LOCATION_PERMISSIONS = new String[] {
	  Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Returns the shared array itself, so callers must not change it.
   */
  static String[] getLocationPermissions() {
    return LOCATION_PERMISSIONS;
  }

  static void requestLocationPermission(@NonNull DrawRoomActivity activity) {
    // Permission already granted.
    if (permissions.dispatcher.PermissionUtils.hasSelfPermissions(activity, LOCATION_PERMISSIONS)) {
      activity.requestLocation();
      return;
    }

    if (permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
      // Show the explanation if necessary.
      activity.onRationaleShow(new RequestCallback(activity));
    } else {
      // Request permissions.
      ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, LOCATION_REQUEST_CODE);
    }
  }

  static void onRequestPermissionsResult(
      @NonNull DrawRoomActivity activity, int requestCode, int[] results) {
    if (requestCode != LOCATION_REQUEST_CODE) {
      return;
    }

    // verifyPermissions requires each entry of results to be granted.
    if (permissions.dispatcher.PermissionUtils.verifyPermissions(results)) {
      activity.requestLocation();
      return;
    }

    if (!permissions.dispatcher.PermissionUtils.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSIONS)) {
      // Permission denied with checking "Do not ask again".
    	activity.onLocationNeverAskAgain();
    } else {
      // Permission denied without checking "Never ask again".
    	activity.onLocationDenied();
    }
  }

  private static final class RequestCallback implements permissions.dispatcher.PermissionRequest {
    /**
     * Held weakly so a pending rationale callback does not keep the activity alive; proceed and
     * cancel do nothing once it has been collected.
     */
    @NonNull private final WeakReference<DrawRoomActivity> activityRef;

	@Override
    public void proceed() {
	  DrawRoomActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      ActivityCompat.requestPermissions(activity, getLocationPermissions(), LOCATION_REQUEST_CODE);
    }

	@Override
    public void cancel() {
      DrawRoomActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      activity.onLocationDenied();
    }

    private RequestCallback(@NonNull DrawRoomActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }
  }
}
