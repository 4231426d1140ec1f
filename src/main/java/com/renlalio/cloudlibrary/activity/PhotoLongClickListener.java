/*
 * Handles a long press on one grid tile. Outside select mode, and for every tile except the camera
 * tile, it shows an OK/Cancel dialog. Its OK button runs a DeletePhotoDialogListener built on this
 * listener, which reads the activity and resource fields.
 */
package com.renlalio.cloudlibrary.activity;

import android.app.AlertDialog;
import android.view.View;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;

class PhotoLongClickListener implements View.OnLongClickListener {

	final PhotoWallActivity activity;
	final RoomResourceBean resource;

	PhotoLongClickListener(PhotoWallActivity activity, RoomResourceBean resource) {
		this.activity = activity;
		this.resource = resource;
	}

	@Override
	public boolean onLongClick(View v) {
		if (!activity.selectMode) {
			if (!resource.getPath().equals("camera_function")) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

				alertDialog.setTitle(activity.getString(R.string.delete_photo_title));
				alertDialog.setMessage(activity.getString(R.string.delete_photo_message));
				alertDialog.setPositiveButton(android.R.string.ok, new DeletePhotoDialogListener(this));
				alertDialog.setNegativeButton(android.R.string.cancel, null);

				AlertDialog dialog = alertDialog.create();
				dialog.show();
			}
		}
		// The long press is consumed in every case, including select mode and the camera tile, so
		// Android does not also deliver a click to the tile.
		return true;
	}
}
