/*
 * Shows the signed-in user's display name, user name, shop name and head photo, and lets the user
 * replace the photo from the gallery or the camera. refreshProfile fills the text from
 * PreferenceStore and calls loadHead, which shows any saved local photo and then whatever HeadTask
 * returns. A new photo passes through three result codes in onActivityResult: gallery pick or
 * camera capture, then a 150×150 crop written to the head photo file, then decode and upload.
 * Camera use is gated by the generated AboutmePermissions class, which onRequestPermissionsResult
 * feeds. Request code 1000 brings back a login result that reloads the profile and may start sync
 * and push.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.HeadTask;
import com.renlalio.cloudlibrary.businessutil.PushHelper;
import com.renlalio.cloudlibrary.businessutil.UploadHelper;
import com.renlalio.cloudlibrary.customview.AnchoredPopupWindow;
import com.renlalio.cloudlibrary.dao.CloudSync;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.IOstreamUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.PermissionRequest;

/**
 * CAMERA-annotated methods run through AboutmePermissions. Call AboutmePermissions.requestCameraPermission,
 * never takePhoto directly, so the permission is requested first.
 */
@RuntimePermissions
public class AboutmeActivity extends BaseActivity {
	/**
	 * Request codes 1 to 3 tell the photo steps apart in onActivityResult and must stay distinct
	 * from each other and from the login code 1000.
	 */
	private final int requestPickImage = 1;
	private final int requestTakePhoto = 2;
	private final int requestCropImage = 3;
	private ImageView headImage;
	private TextView nameText;
	private TextView userNameText;
	private TextView shopNameText;
	private Button actionButton;
	/**
	 * loadHead sets this to true when a non-empty local photo file exists, and nothing in this
	 * class clears it. It stops a null remote photo from replacing the local one with the default
	 * image.
	 */
	private boolean hasCustomHead;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// The views are looked up here because refreshProfile and setListeners both use these
		// fields.
		setContentView(R.layout.activity_aboutme);
		headImage = (ImageView) findViewById(R.id.iv_head);
		nameText = (TextView) findViewById(R.id.tv_name);
		userNameText = (TextView) findViewById(R.id.tv_user_name);
		shopNameText = (TextView) findViewById(R.id.tv_shop_name);
		actionButton = (Button) findViewById(R.id.btn_action);

	}

	@Override
	protected void refreshProfile(Intent intent) {
		super.refreshProfile(intent);
		// Missing keys fall back to empty text; the two user-name fields read different keys,
		// "usernm" and "userName".
		nameText.setText(PreferenceStore.get().getString(ConfigKeys.usernameKey, ""));
		userNameText.setText(PreferenceStore.get().getString(ConfigKeys.userNameKey, ""));
		shopNameText.setText(PreferenceStore.get().getString(ConfigKeys.shopNameKey, ""));
		loadHead();

	}

	@Override
	protected void setListeners() {
		super.setListeners();
		headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPopup();
			}
		});

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityRouter.showWelcomePopup(AboutmeActivity.this);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the login screen's request code, and success is recognised only when that screen
		// returns the string resource id login_success as its result code.
		if (requestCode == 1000) {
			if (resultCode == R.string.login_success) {
				refreshProfile(null);

				// Sync and push start only when web login is off or the brand check passes, and
				// the user is not restricted; a restricted user gets the network listener stopped
				// instead. Example: webLogin true with checkUserBrand false skips the whole block.
				if (!PreferenceStore.get().getBoolean(ConfigKeys.webLogin, false)
						|| ActivityRouter.checkUserBrand(AboutmeActivity.this)) {
					if (!ActivityRouter.isRestricted()) {
						CloudSync.fetchCustomerList(this, null, true);
						PushHelper.startPush(this);
					} else {
						UploadHelper.stopNetworkListener(this);

					}
				}

			}
		} else if (requestCode == requestPickImage) {
			if (resultCode == RESULT_OK) {
				Uri selectedImageUri = data.getData();
				Uri headFileUri = LocalPaths.getHeadPhotoUri(this);
				// The picked image is cropped to 150×150 into the head photo URI, and the crop
				// reports back as requestCropImage.
				BusinessUtil.startImageCrop(this, selectedImageUri, headFileUri, 150, 150, requestCropImage);
			}
		} else if (requestCode == requestTakePhoto) {
			if (resultCode == RESULT_OK) {
				Uri headFileUri = LocalPaths.getHeadPhotoUri(this);
				// takePhoto told the camera to write into the head photo file, so the same URI is
				// both the crop source and the crop target.
				BusinessUtil.startImageCrop(this, headFileUri, headFileUri, 150, 150, requestCropImage);
			}
		} else if (requestCode == requestCropImage) {
			if (resultCode == RESULT_OK) {
				Uri headFileUri = LocalPaths.getHeadPhotoUri(this);
				// The crop result lives in the head photo file, so it is read back from disk
				// rather than from the result intent.
				Bitmap bitmap = decodeUri(headFileUri);
				uploadHead(bitmap);
			}
		}
	}

	/**
	 * Opens the URI through the content resolver and decodes it. A missing file prints the trace
	 * and yields null, and the finally block closes the stream however decoding ends.
	 */
	private Bitmap decodeUri(Uri headUri) {
		InputStream in = null;
		try {
			in = getContentResolver().openInputStream(headUri);
			return BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOstreamUtil.closeIOStream(in);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Hands the grant results to the generated helper, which calls takePhoto on a grant or one
		// of the annotated denial methods otherwise.
		AboutmePermissions.handleRequestResult(this, requestCode, grantResults);
	}

	/**
	 * Shows the local photo at once when the file is present and non-empty, then lets HeadTask's
	 * callback replace it. The callback falls back to the default image only when nothing local
	 * was shown.
	 */
	private void loadHead() {
		File file = new File(LocalPaths.getHeadPhotoPath());
		if (file.exists() && file.length() > 0) {
			headImage.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));
			hasCustomHead = true;
		}
		HeadTask.loadHeadPhoto(new HeadTask.HeadPhotoCallback() {
			@Override
			public void onHeadPhotoReady(Bitmap bitmap) {
				if (bitmap != null) {
					headImage.setImageBitmap(bitmap);
				} else if (!hasCustomHead) {
					headImage.setImageResource(R.drawable.default_head);
				}
			}
		});
	}

	private void uploadHead(Bitmap bitmap) {
		String privateFileName = LocalPaths.getHeadPhotoPath();
		headImage.setImageBitmap(bitmap);
		// The view gets the decoded bitmap right away, but the upload sends the file at the head
		// photo path, so what is uploaded is the cropped file on disk.
		HeadTask.uploadHeadPhoto(this, privateFileName);
	}

	private void showPhotoPopup() {
		LayoutInflater inflater = getLayoutInflater();
		View popView = inflater.inflate(R.layout.popup_head_photo, null);
		TextView cameraModeBtn = (TextView) popView.findViewById(R.id.tv_camera);
		TextView galleryBtn = (TextView) popView.findViewById(R.id.tv_gallery);
		TextView cancelBtn = (TextView) popView.findViewById(R.id.tv_cancel);

		// The popup is final so the click handlers below can dismiss it before starting the chosen
		// action.
		final AnchoredPopupWindow popup = new AnchoredPopupWindow(popView);
		galleryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}

				Uri headFileUri = LocalPaths.getHeadPhotoUri(AboutmeActivity.this);
				// The gallery picker is given the head photo URI and a 150×150 size, and its
				// result arrives as requestPickImage.
				BusinessUtil.pickImage(AboutmeActivity.this, headFileUri, 150, 150,
						requestPickImage);
			}
		});

		cameraModeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popup != null && popup.isShowing()) {
					popup.dismiss();
				}

				// The camera option asks for the CAMERA permission first; takePhoto runs only once
				// the permission is granted.
				AboutmePermissions.requestCameraPermission(AboutmeActivity.this);

			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		// Anchored to the about_root view with bottom and horizontal-centre gravity.
		popup.showAt(findViewById(R.id.about_root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}

	@OnShowRationale(Manifest.permission.CAMERA)
	public void onCameraRationale(@NonNull PermissionRequest permissionRequest) {
		// Passes the pending request and the camera rationale text to the inherited showRationale.
		showRationale(R.string.camera_permission_rationale, permissionRequest);
	}

	@NeedsPermission(Manifest.permission.CAMERA)
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Creates an empty head photo file first if none exists, so a file URI can be built for
		// the camera to write into. If creating it fails, the trace is only printed and the
		// capture still starts.
		File newFile = new File(LocalPaths.getHeadPhotoPath());
		if (!newFile.exists()) {
			try {
				newFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The camera writes its full image to this URI, which is why the result handler reads the
		// head photo file instead of the intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getFileUri(this, LocalPaths.getHeadPhotoPath()));
		startActivityForResult(intent, requestTakePhoto);
	}

	@OnNeverAskAgain(Manifest.permission.CAMERA)
	public void onCameraNeverAskAgain() {
		// Reached once the user has blocked the permission dialog for good, so only a message is
		// shown.
		showMessage(R.string.camera_permission_never_ask);
	}

	@OnPermissionDenied(Manifest.permission.CAMERA)
	public void onCameraDenied() {
		// A plain denial only shows a short toast; a later tap on the camera option goes through
		// the request again.
		Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
	}
}
