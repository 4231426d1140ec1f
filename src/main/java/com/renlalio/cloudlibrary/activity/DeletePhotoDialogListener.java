/*
 * Runs when the confirm button of the delete dialog is pressed, and deletes the resource held by
 * the given PhotoLongClickListener by passing it to its activity's deleteResource.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.DialogInterface;

class DeletePhotoDialogListener implements DialogInterface.OnClickListener {

	final PhotoLongClickListener longClickListener;

	DeletePhotoDialogListener(PhotoLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		longClickListener.activity.deleteResource(longClickListener.resource);
	}
}
