/*
 * Lets the user supply a picture from the camera or from the album-and-crop flow started through
 * BusinessUtil.pickImage, offered in a popup anchored under a view of the host activity. Callers
 * must set imagePath and anchorId before showPopup. The camera writes its image to imagePath, and
 * the crop request is given the same file. Results arrive in the activity's onActivityResult under
 * REQUEST_CAMERA or REQUEST_CROP, and getPathFromIntent turns a returned content URI into a file
 * path.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.AnchoredPopupWindow;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.IOstreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoPicker {
	private Activity activity;
	private int anchorId;
	private String imagePath;
	/**
	 * Request codes passed to startActivityForResult, so the activity can tell which result it is
	 * receiving.
	 */
	public static final int REQUEST_CAMERA = 4, REQUEST_ALBUM = 5, REQUEST_CROP = 3;
	private BitmapCallback callback;

	public PhotoPicker(Activity activity){
		this.activity = activity;
	}

	/**
	 * Opens the URI through the content resolver and decodes it. Returns null when the URI cannot
	 * be opened, and the stream is closed in every case.
	 */
	private Bitmap decodeBitmap(Uri uri) {
		InputStream imageStream = null;
		try {
			imageStream = activity.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(imageStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOstreamUtil.closeIOStream(imageStream);
		}
	}

	private void onCropClick(AnchoredPopupWindow dialog, View v){
		if (dialog != null && dialog.isShowing()){ 
			dialog.dismiss();
		}
		// Requests a 150 by 150 pick under REQUEST_CROP, passing the file URI built from
		// imagePath.
		BusinessUtil.pickImage(activity, AppUtils.getFileUri(activity, imagePath),150,150, REQUEST_CROP);
	}

	private void onCameraClick(AnchoredPopupWindow dialog2, View v){
		if (dialog2 != null && dialog2.isShowing()){ 
			dialog2.dismiss();
		}
		openCamera();
	}
	
	private static void onCancelClick(AnchoredPopupWindow dialog3, View v){
		dialog3.dismiss();
	}

	private void openCamera() {
		Intent getImageFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is created empty if missing, so the output URI points at an existing file. A
		// failed create is only logged, and the camera is still launched.
		File file = new File(imagePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// EXTRA_OUTPUT makes the camera app store the full image at this URI instead of returning
		// a thumbnail.
		getImageFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(activity, imagePath));
		activity.startActivityForResult(getImageFromCameraIntent, REQUEST_CAMERA);
	}

	/**
	 * Queries the MediaStore DATA column for the result intent's URI and returns the first row's
	 * path. Any exception, such as a null URI, a null cursor or an empty result, yields null after
	 * the cursor is closed.
	 */
	public String getPathFromIntent(Intent data) {
		Cursor cursor = null;
		try {
			Uri uri = data.getData();
			String[] projection = new String[]{MediaStore.Images.Media.DATA};
			cursor = activity.getContentResolver().query(uri, projection, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(projection[0]);
			String fileString = cursor.getString(columnIndex);
			cursor.close();
			return fileString;
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}

	public String getImagePath(){
		return imagePath;
	}

	public void showPopup(){
		LayoutInflater lf = activity.getLayoutInflater();
		View dialogView = lf.inflate(R.layout.dialog_choose_picture, null);
		TextView cameraView = (TextView) dialogView.findViewById(R.id.DCPTakePhoto);
		TextView cropView = (TextView) dialogView.findViewById(R.id.DCPTakeInAlbum);
		TextView cancelView = (TextView) dialogView.findViewById(R.id.DCPTakeCancel);
		
		final AnchoredPopupWindow dialog2 = new AnchoredPopupWindow(dialogView);
		cropView.setOnClickListener(v -> onCropClick(dialog2, v));
		cameraView.setOnClickListener(v -> onCameraClick(dialog2, v));
		cancelView.setOnClickListener(v -> onCancelClick(dialog2, v));
		dialog2.showAt(activity.findViewById(anchorId), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	public void setAnchorId(int i) {
		this.anchorId = i;
	}

	public void setCallback(BitmapCallback callback) {
		this.callback = callback;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public static interface BitmapCallback {
		public void onBitmapReady(Bitmap bitmap);
	}
}
