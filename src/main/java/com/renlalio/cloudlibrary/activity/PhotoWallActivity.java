/*
 * Shows one room of a customer as a grid of tiles. The first tile is always the camera tile,
 * followed by the room's store entries not flagged as deleted, then the non-empty audio files
 * found in the room folder. onPrepareData builds the RoomListStore, the room folder path and the
 * adapter on the shared resources list. reloadResources refills that list on resume, after child
 * screens return and when a capture broadcast arrives. Tapping a tile plays a recording, opens the
 * drawing or photo editor, or starts the camera. A select mode gathers tiles into
 * selectedResources for batch deletion, which needs a server reply for uploaded items.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.CameraHelper;
import com.renlalio.cloudlibrary.businessutil.GalleryManager;
import com.renlalio.cloudlibrary.businessutil.MarkRenderer;
import com.renlalio.cloudlibrary.businessutil.VoiceRecorder;
import com.renlalio.cloudlibrary.customview.FilterImageView;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.drawing.DrawingHelper;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.cloudlibrary.entity.RoomResourceBean;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.PictureUtil;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.XmlUtil;
import permissions.dispatcher.PermissionRequest;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PhotoWallActivity extends BaseActivity {

	private GridView gridView;

	/**
	 * Store for this customer's rooms. It is re-read from disk with load(true) on resume and after
	 * the editor or drawing screen returns, so edits saved there appear here.
	 */
	private RoomListStore roomStore;

	private FrameLayout drawContainer;

	private RoomBean roomBean;// 要显示的空间

	private Customer customer;

	/**
	 * Set in onPrepareData to the customer's room file path plus a separator and the room id.
	 * Captures, imported pictures and recordings are written under it, and recordings are listed
	 * back from it.
	 */
	private String roomDirPath;

	/**
	 * Path returned by CameraHelper.capturePhoto. Only the cameraRequest branch of
	 * onActivityResult reads it, to compress and register the shot.
	 */
	private String pendingCapturePath;

	private boolean highQuality;

	/**
	 * Assigned only in onPrepareData, where the adapter is built on it. Every later change edits
	 * this same list in place, followed by notifyDataSetChanged.
	 */
	private List<RoomResourceBean> resources;

	private PhotoAdapter photoAdapter;

	/**
	 * Created lazily on the first recording or playback, and stopped in onDestroy when it exists.
	 */
	private VoiceRecorder voiceRecorder;

	private FilterImageView voiceButton;

	private FilterImageView albumButton;

	/**
	 * Path value that marks the camera tile. In select mode this tile is never checked, and a tap
	 * on it asks for camera permission instead of opening a file.
	 */
	private final String cameraTag = "camera_function";

	/**
	 * Package-visible because PhotoLongClickListener reads it to suppress the delete dialog while
	 * tiles are being selected.
	 */
	boolean selectMode;

	/**
	 * Request codes for startActivityByNameForResult and capturePhoto. They are case labels of the
	 * switch in onActivityResult, so they must stay distinct.
	 */
	private final int modifyRequest = 1;

	private final int photoRequest = 2;

	private final int cameraRequest = 3;

	private final int drawRequest = 4;

	private final int albumRequest = 5;

	/**
	 * Tiles checked in select mode. toggleSelectMode empties it on every switch, and each bind
	 * redraws a tile's check box from it.
	 */
	private List<RoomResourceBean> selectedResources;

	private YfHeader header;

	private LinearLayout bottomBar;

	private LinearLayout actionBar;

	private RelativeLayout editBar;

	private ImageView deleteButton;

	private boolean firstRun = true;

	/**
	 * Binds one resource per grid cell. It reuses cell views through ViewHolder and loads images
	 * asynchronously with Universal Image Loader.
	 */
	class PhotoAdapter extends BaseArrayAdapter<RoomResourceBean> {

		private DisplayImageOptions displayOptions;

		public PhotoAdapter(Context context, List<RoomResourceBean> dataSource) {
			super(context, dataSource);

			// The first options cache full images in memory and on disk, and use RGB_565, which
			// takes two bytes per pixel instead of four for ARGB_8888.
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RoomResourceBean resource = getItem(position);

			ViewHolder holder;

			// Views are looked up only for a fresh cell. A recycled cell reuses the holder stored
			// in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_photo_wall, parent, false);
				holder = new ViewHolder();
				holder.image = (FilterImageView) convertView.findViewById(R.id.photo_image);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_check);
				holder.uploadedIcon = (ImageView) convertView.findViewById(R.id.uploaded_icon);
				if (roomBean.room_type.equals("80")) {
					holder.captionView = (TextView) convertView.findViewById(R.id.caption_text);
					holder.captionView.setVisibility(View.VISIBLE);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// toAbsolutePath is given the customer id and temp flag to turn the stored path into a
			// file path, which is then loaded as a file URI.
			String filePath = LocalPaths.toAbsolutePath(resource.getPath(), customer.getCid(), customer.isTemp());
			String imageUri = "file://" + filePath;

			// replaceSuffix(filePath, "jpg", "thumb") gives a thumbnail path. When that file
			// exists it is loaded instead of the original, and the displayOptions field is
			// replaced by options without memory or disk caching.
			String thumbPath = BusinessUtil.replaceSuffix(filePath, "jpg", "thumb");
			if (filePath != null && new File(thumbPath).exists()) {
				imageUri = "file://" + thumbPath;
				displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).build();
			}
			// The image tag holds the URI the cell currently shows. When the URI differs, the
			// bitmap is cleared so a recycled cell does not show the previous item while the new
			// image loads.
			String uri = (String) holder.image.getTag();
			if (uri == null || !uri.equals(imageUri)) {
				holder.image.setTag(imageUri);
				holder.image.setImageBitmap(null);
			}
			ImageLoader.getInstance().displayImage(imageUri, holder.image, displayOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String uri, View view) {
				}

				@Override
				public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
					if (view == null)
						return;
					// Loads finish later. If the view was recycled to another URI in the meantime
					// its tag no longer matches, so the stale result is dropped.
					if (!uri.equals(view.getTag().toString()))
						return;
					if (loadedImage != null)
						((ImageView) view).setImageBitmap(loadedImage);
					else
						((ImageView) view).setImageResource(R.drawable.image_placeholder);
				}

				@Override
				public void onLoadingFailed(String uri, View view, FailReason failReason) {
					if (view == null)
						return;
					if (!uri.equals(view.getTag().toString()))
						return;
					// When a file cannot be loaded as an image, the icon is chosen by URI: drawing
					// files, .amr or .mp3 recordings, URIs ending in cameraTag, and the generic
					// placeholder for everything else.
					if (DrawingHelper.isXtdFile(uri, false)) {
						((ImageView) view).setImageResource(R.drawable.drawing_thumb);
					} else if (uri.endsWith(".amr") || uri.endsWith(".mp3")) {
						((ImageView) view).setImageResource(R.drawable.audio_thumb);
					} else if (uri.endsWith(cameraTag)) {
						((ImageView) view).setImageResource(R.drawable.camera_thumb);
					} else {
						((ImageView) view).setImageResource(R.drawable.image_placeholder);
					}
				}

				@Override
				public void onLoadingStarted(String uri, View view) {
				}
			});

			// The uploaded badge appears only for a non-temporary customer whose resource is
			// flagged as uploaded.
			if (resource.isUploaded() && !customer.isTemp()) {
				holder.uploadedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.uploadedIcon.setVisibility(View.GONE);
			}

			if (roomBean.room_type.equals("80")) {
				holder.captionView = (TextView) convertView.findViewById(R.id.caption_text);
				holder.captionView.setVisibility(View.VISIBLE);
			}
			// For room type 80, the first room key found in the URI, tried in this order, is
			// replaced in the file name by its localized label. For example, a name containing
			// kewofang shows that part as the room_guest_bedroom text. If no key matches, the
			// caption is hidden.
			if (roomBean.room_type.equals("80")) {
				if (imageUri.contains("zhuwofang")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("zhuwofang", getString(R.string.room_master_bedroom)));
				} else if (imageUri.contains("kewofang")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("kewofang", getString(R.string.room_guest_bedroom)));
				} else if (imageUri.contains("kecanting")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("kecanting", getString(R.string.room_living_dining)));
				} else if (imageUri.contains("ertongfang")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("ertongfang", getString(R.string.room_children)));
				} else if (imageUri.contains("shufang")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("shufang", getString(R.string.room_study)));
				} else if (imageUri.contains("chufang")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("chufang", getString(R.string.room_kitchen)));
				} else if (imageUri.contains("yimaojian")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("yimaojian", getString(R.string.room_cloakroom)));
				} else if (imageUri.contains("qita")) {
					holder.captionView.setText(FileUtils.getFileName(imageUri, false).replace("qita", getString(R.string.room_other)));
				} else {
					holder.captionView.setVisibility(View.GONE);
				}
			}

			// Every bind restores the check state from selectedResources. Check state changes only
			// in the click handler below and in selectedResources.
			holder.checkBox.setChecked(selectMode && selectedResources.contains(resource));
			// This final copy is captured by the click listener, which runs long after getView
			// returns.
			final ViewHolder finalHolder = holder;
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In select mode a tap flips the check box and adds or removes the resource
					// from selectedResources. The camera tile is skipped.
					if (selectMode) {
						if (!resource.getPath().equals(cameraTag)) {
							boolean checked = !finalHolder.checkBox.isChecked();
							finalHolder.checkBox.setChecked(checked);
							if (checked)
								selectedResources.add(resource);
							else
								selectedResources.remove(resource);
						}
					} else {
						// Outside select mode a tap clears the check box, then opens the tile by
						// type. Recordings start or stop playback, paths containing .xtd open the
						// room drawing, the camera tile goes through the permission helper, and
						// anything else opens the photo editor.
						finalHolder.checkBox.setChecked(false);
						String filePath = resource.getPath();
						if (resource.isRecordFile()) {
							if (voiceRecorder == null)
								voiceRecorder = new VoiceRecorder(PhotoWallActivity.this, handler);
							voiceRecorder.togglePlayback(filePath, finalHolder.image);
						} else if (filePath.contains(".xtd")) {
							openDrawRoom();
						} else {
							if (filePath.equals(cameraTag)) {
								// The camera tile goes through PhotoWallPermissions rather than
								// calling startCamera directly, so the CAMERA permission handling
								// runs first.
								PhotoWallPermissions.requestCameraPermission(PhotoWallActivity.this);
							} else {
								openModifyPhoto(filePath);
							}
						}
					}
				}
			});
			// A new listener is made on every bind and captures this bind's resource, so a
			// recycled cell's long press acts on the item it now shows.
			holder.image.setOnLongClickListener(new PhotoLongClickListener(PhotoWallActivity.this, resource));
			return convertView;
		}

		/**
		 * captionView is looked up only for room type 80 and stays null otherwise. getView reads
		 * it only under that same room-type check.
		 */
		private class ViewHolder {
			FilterImageView image;
			CheckBox checkBox;
			ImageView uploadedIcon;
			TextView captionView;
		}
	}

	/**
	 * Receives capture broadcasts. Only a photo path that contains this room's id is stored,
	 * relative to the customer, after which roomBean is re-resolved from the store and the grid is
	 * reloaded. Photos for other rooms are ignored.
	 */
	private BroadcastReceiver photoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(YfConstant.BROADCAST_TAKE_PTICTURE)) {
				String photoPth = intent.getStringExtra("photoPath");
				if (roomBean != null && photoPth.contains(roomBean.room_id)) {

					String relativePath = LocalPaths.toRelativePath(photoPth, customer.getCid(), customer.isTemp());
					roomStore.addFile(roomBean, relativePath, false);
					roomBean = roomStore.resolveRoom(roomBean);
					reloadResources(roomBean);
				}
			}
		}
	};

	/**
	 * Deletes the selection as a batch. The file names of uploaded items are joined with commas.
	 * If none are uploaded, everything is handled locally at once. Otherwise a single server
	 * request carries all the names, and local cleanup waits for a SUCCESS retcode.
	 */
	private void deleteResources(final List<RoomResourceBean> selected) {
		StringBuffer sb = new StringBuffer();
		for (final RoomResourceBean roomResourceBean : selected) {
			if (roomResourceBean.isUploaded()) {
				sb.append(FileUtils.getFileName(roomResourceBean.getPath(), true));
				sb.append(",");
			}
		}
		// No uploaded item was selected. Record files are deleted from disk, other resources are
		// passed to markResourceUploaded, and each one leaves the grid list. selected is the same
		// list toggleSelectMode clears, so this loop must finish before that call, which also
		// refreshes the grid.
		if (sb.toString().equals("")) {
			for (RoomResourceBean resource : selected) {
				if (resource.isRecordFile()) {
					new File(resource.getPath()).delete();
				} else {
					roomStore.markResourceUploaded(resource.getPath());
				}
				resources.remove(resource);
			}
			toggleSelectMode();
			showToast(getString(R.string.delete_success));
		} else {
			HttpClient client = new HttpClient();
			// Drops the trailing comma. For example, names n1 and n2 build "n1,n2," and become
			// "n1,n2".
			String name = sb.toString().substring(0, sb.toString().length() - 1);
			// The query template comes from preferences and is filled in order with the user name,
			// customer id, room id and the joined names. It is appended to the batch delete URL
			// after a question mark.
			String query = String.format(PreferenceStore.get().getStringValue(ConfigKeys.urlDeleteResrcBatPar, ""),
					PreferenceStore.get().getStringValue("userName", ""), customer.getCid(), roomBean.getRoom_id(), name);
			client.get(PreferenceStore.get().getString(ConfigKeys.urlDeleteResrcBat, "") + "?" + query, new StringMessageHandler() {

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					hideLoading();
					showToast(getString(R.string.network_error));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					hideLoading();
					// Select mode is left and the selection cleared once the request finishes,
					// whether it succeeded or failed.
					toggleSelectMode();
				}

				@Override
				public void onStart() {
					super.onStart();
					showLoading();
				}

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					JSONObject json;
					try {
						// The reply is XML converted to JSON. The retcode of its mobileapi object
						// decides success; for other codes, its interface field is added to the
						// failure toast.
						json = XmlUtil.xml2JSON(content);
						if (json != null) {
							json = json.getJSONObject("mobileapi");
							if ("SUCCESS".equals(json.getString("retcode"))) {
								// On success, the same local cleanup as the no-upload branch runs
								// for every selected item, including items that were never
								// uploaded.
								for (final RoomResourceBean resourceBean : selected) {
									if (resourceBean.isRecordFile()) {
										new File(resourceBean.getPath()).delete();
									} else {
										roomStore.markResourceUploaded(resourceBean.getPath());
									}
									resources.remove(resourceBean);
								}
								showToast(getString(R.string.delete_success));
							} else {
								showToast(getString(R.string.delete_failed) + ":" + json.getString("interface"));
							}
						} else {
							showToast(getString(R.string.delete_failed));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showToast(getString(R.string.delete_failed));
					}
				}
			});
		}
	}

	/**
	 * Deletes one tile after the long-press dialog. An uploaded item first needs a SUCCESS reply
	 * from the single-delete endpoint, and a failed request leaves it in the grid. Other items are
	 * cleaned up at once, and the grid is refreshed.
	 */
	void deleteResource(final RoomResourceBean resource) {
		if (resource.isUploaded()) {
			HttpClient client = new HttpClient();
			// The file name taken from the path is the resource id in the query. The template is
			// filled like the batch one: user name, customer id, room id, then this id.
			String id = FileUtils.getFileName(resource.getPath(), true);
			String query = String.format(PreferenceStore.get().getStringValue(ConfigKeys.urlDeleteResrcPar, ""),
					PreferenceStore.get().getStringValue("userName", ""), customer.getCid(), roomBean.getRoom_id(), id);
			client.get(PreferenceStore.get().getString(ConfigKeys.urlDeleteResrc, "") + "?" + query, new StringMessageHandler() {

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					showMessage(getString(R.string.network_error), 3);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					hideLoading();
				}

				@Override
				public void onStart() {
					super.onStart();
					showLoading();
				}

				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
					JSONObject json;
					try {
						json = XmlUtil.xml2JSON(result);
						if (json != null) {
							json = json.getJSONObject("mobileapi");
							if ("SUCCESS".equals(json.getString("retcode"))) {
								roomStore.markResourceUploaded(resource.getPath());
								resources.remove(resource);
								photoAdapter.notifyDataSetChanged();
								showToast(getString(R.string.delete_success));
							} else {
								showToast(getString(R.string.delete_failed) + ":" + json.getString("interface"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		} else {
			// A recording tile carries a file path (addRecordedFiles gives an absolute one), so
			// its file is deleted directly. Store resources are passed to markResourceUploaded
			// instead.
			if (resource.isRecordFile()) {
				new File(resource.getPath()).delete();
			} else {
				roomStore.markResourceUploaded(resource.getPath());
			}
			resources.remove(resource);
			photoAdapter.notifyDataSetChanged();
			showToastRes(R.string.resource_deleted);
		}
	}

	/**
	 * Flips select mode and swaps the bars. Entering hides the action bar and shows the edit bar.
	 * Leaving shows the action bar again, except for room type 80, and hides the edit bar. The
	 * selection is emptied both ways and the grid is redrawn so the check boxes reset.
	 */
	private void toggleSelectMode() {
		selectedResources.clear();
		if (selectMode) {
			header.setRightText(getString(R.string.header_select));
			if (roomBean.room_type.equals("80")) {
				actionBar.setVisibility(View.GONE);
			} else {
				actionBar.setVisibility(View.VISIBLE);
			}
			editBar.setVisibility(View.GONE);
			selectMode = false;
		} else {
			header.setRightText(getString(R.string.header_cancel_select));
			actionBar.setVisibility(View.GONE);
			editBar.setVisibility(View.VISIBLE);
			selectMode = true;
		}
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Imports the pictures chosen in the local album, but only while GalleryManager is enabled.
	 * onPreExecute disables it on the UI thread before the background work starts, so a second
	 * call does not import the same pictures again.
	 */
	private void importPostPictures() {
		if (GalleryManager.getInstance().getEnabled()) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					List<GalleryManager.GalleryImage> items = GalleryManager.getInstance().getPostPictures();
					for (int i = 0; i < items.size(); i++) {
						// Each picture is saved as a new scaled file in the room folder, and its
						// customer-relative path is added to the store.
						String filePath = roomDirPath + File.separator + BusinessUtil.newPhotoFileName();
						PictureUtil.saveScaledImage(items.get(i).getPath(), filePath, 0.75, 1600);
						roomStore.addFile(roomBean, LocalPaths.toRelativePath(filePath, customer.getCid(), customer.isTemp()), false);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// The picked list is cleared only after the copy, then the grid reloads from
					// the updated room.
					GalleryManager.getInstance().getPostPictures().clear();
					reloadResources(roomBean);
					hideLoading();
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					GalleryManager.getInstance().setEnabled(false);
					showLoading();
				}
			}.execute();
		}
	}

	/**
	 * Copies the room's resources that are not flagged as deleted. A room whose resource list is
	 * null adds nothing.
	 */
	private void addActiveResources(RoomBean bean, List<RoomResourceBean> dest) {
		if (bean.getResource() != null) {
			for (RoomResourceBean resource : bean.getResource()) {
				if (!resource.isDelete()) {
					dest.add(resource);
				}
			}
		}
	}

	/**
	 * Adds one tile per audio file in the room folder and skips zero-length files. These tiles
	 * hold absolute paths and come from disk, not from the store.
	 */
	private void addRecordedFiles(List<RoomResourceBean> dest) {
		File roomFolder = new File(roomDirPath);
		if (roomFolder.exists()) {
			File[] files = MarkRenderer.listAudioFiles(roomDirPath);
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.length() > 0) {
						RoomResourceBean recordBean = new RoomResourceBean();
						recordBean.setPath(file.getAbsolutePath());
						dest.add(recordBean);
					}
				}
			}
		}
	}

	/**
	 * Opens the drawing screen for the whole room. Its result reloads the store in
	 * onActivityResult.
	 */
	private void openDrawRoom() {
		Intent intent = new Intent();
		intent.putExtra("roomBean", roomBean);
		intent.putExtra("customer", customer);
		startActivityByNameForResult("com.renlalio.cloudlibrary.drawing.DrawRoomActivity", intent, drawRequest);
	}

	/**
	 * Opens the photo editor. An empty path only shows a toast. The path is made absolute, and the
	 * room's resource file list is passed as paths.
	 */
	private void openModifyPhoto(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			showToastRes(R.string.photo_path_empty);
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("filePath", LocalPaths.toAbsolutePath(filePath, customer.getCid(), customer.isTemp()));
		intent.putExtra("cid", String.valueOf(customer.getCid()));
		intent.putExtra("roomId", roomBean.room_id);
		intent.putExtra("roomName", roomBean.room_name);
		intent.putExtra("roomType", roomBean.room_type);
		intent.putExtra("cid", String.valueOf(customer.getCid()));
		intent.putExtra("isTemp", customer.isTemp());
		intent.putExtra("paths", (Serializable) roomStore.getResourceFiles(roomBean));
		startActivityByNameForResult("com.renlalio.cloudlibrary.activity.ModifyPhotoActivity", intent, modifyRequest);
	}

	private void openRoomTags() {
		Intent intent = new Intent();
		intent.putExtra("cid", customer.getCid());
		intent.putExtra("roomId", roomBean.room_id);
		intent.putExtra("roomType", roomBean.room_type);
		intent.putExtra("roomName", roomBean.room_name);
		intent.putExtra("isTemp", customer.isTemp());
		startActivityByName("com.renlalio.cloudlibrary.activity.RoomTagActivity", intent);
	}

	/**
	 * Rebuilds the list in place: a fresh camera tile first, then the room's active store entries,
	 * then recordings from disk. For example, two stored photos and one recording give four tiles,
	 * with the camera at position 0.
	 */
	private void reloadResources(RoomBean room) {
		resources.clear();
		// 镜头
		RoomResourceBean cameraBean = new RoomResourceBean();
		cameraBean.setPath(cameraTag);
		resources.add(cameraBean);
		addActiveResources(room, resources);
		addRecordedFiles(resources);
		photoAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts a capture into the room folder. With SETTING_USERCAM on (the default), it uses
	 * photoRequest, and the result opens the editor on the returned path. With it off, it uses
	 * cameraRequest, and the result relies on the path kept in pendingCapturePath.
	 */
	@NeedsPermission(Manifest.permission.CAMERA)
	public void startCamera() {
		Intent intent = new Intent();
		intent.putExtra("photoPathRoot", roomDirPath);
		intent.putExtra("cid", customer.getCid());
		intent.putExtra("isTemp", customer.isTemp());
		if (roomBean.room_type.equals("80")) {
			intent.putExtra("isMeasure_Clarification", true);
		}
		if (PreferenceStore.get().getBoolean("SETTING_USERCAM", true)) {
			pendingCapturePath = CameraHelper.capturePhoto(this, intent, photoRequest);
		} else {
			pendingCapturePath = CameraHelper.capturePhoto(this, intent, cameraRequest);
		}
	}

	/**
	 * The recorder writes into the room folder, and finished recordings come back through handler.
	 */
	@NeedsPermission(Manifest.permission.RECORD_AUDIO)
	public void startRecording() {
		if (voiceRecorder == null)
			voiceRecorder = new VoiceRecorder(this, handler);
		voiceRecorder.startRecording(roomDirPath);
	}

	/**
	 * This handler is given to VoiceRecorder. A what value of 2 appends the recording tile without
	 * writing to the store, so a later reload lists it again only through addRecordedFiles.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// message 2 carries the path of a new recording
			if (msg.what == 2) {
				RoomResourceBean recordBean = new RoomResourceBean();
				recordBean.setPath((String) msg.obj);
				resources.add(recordBean);
				photoAdapter.notifyDataSetChanged();
			}
			return true;
		}
	});

	/**
	 * Like the other denial callbacks here, permanent and plain refusals only show a toast and
	 * nothing is retried.
	 */
	@OnNeverAskAgain(Manifest.permission.CAMERA)
	public void onCameraNeverAskAgain() {
		showToastRes(R.string.camera_permission_never_ask);
	}

	@OnPermissionDenied(Manifest.permission.CAMERA)
	public void onCameraDenied() {
		Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
	}

	@OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
	public void onRecordAudioDenied() {
		showToastRes(R.string.audio_permission_denied);
	}

	/**
	 * Needs the views found in onCreateUi, since it sets the grid adapter, the header title and
	 * the action bar. It reads the customer and room from the intent, builds the store for that
	 * customer and fills the grid.
	 */
	@Override
	protected void onPrepareData(Intent intent) {
		super.onPrepareData(intent);

		customer = (Customer) intent.getSerializableExtra("customer");
		roomBean = (RoomBean) intent.getSerializableExtra("roomBean");
		roomStore = new RoomListStore(customer.getCid(), customer.isTemp());
		highQuality = PreferenceStore.get().getBoolean("SETTING_HIGHQUALITY", true);
		// For example, room id r1 gives the customer's room file path followed by a separator and
		// r1.
		roomDirPath = LocalPaths.getRoomFilePath(customer.getCid(), customer.isTemp()) + File.separator + roomBean.room_id;
		resources = new ArrayList<RoomResourceBean>();
		photoAdapter = new PhotoAdapter(this, resources);
		gridView.setAdapter(photoAdapter);
		selectedResources = new ArrayList<RoomResourceBean>();
		header.setTitle(roomBean.getRoom_name());
		// Rooms whose type equals the room_type_without_actions string start without the action
		// bar.
		if (roomBean.room_type.equals(getString(R.string.room_type_without_actions))) {
			actionBar.setVisibility(View.GONE);
		}
		reloadResources(roomBean);
	}

	@OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
	public void onRecordAudioNeverAskAgain() {
		showToastRes(R.string.audio_permission_never_ask);
	}

	@Override
	protected void onCreateUi(Bundle savedInstanceState) {
		setContentView(R.layout.activity_photo_wall);
		header = (YfHeader) findViewById(R.id.header);
		gridView = (GridView) findViewById(R.id.photo_grid);
		drawContainer = (FrameLayout) findViewById(R.id.draw_container);
		voiceButton = (FilterImageView) findViewById(R.id.voice_button);
		albumButton = (FilterImageView) findViewById(R.id.album_button);
		bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
		actionBar = (LinearLayout) findViewById(R.id.action_bar);
		editBar = (RelativeLayout) findViewById(R.id.edit_bar);
		deleteButton = (ImageView) findViewById(R.id.delete_button);
	}

	@OnShowRationale(Manifest.permission.CAMERA)
	public void showCameraRationale(PermissionRequest request) {
		showRationale(R.string.camera_permission_rationale, request);
	}

	@OnShowRationale(Manifest.permission.RECORD_AUDIO)
	public void showRecordAudioRationale(PermissionRequest request) {
		showRationale(R.string.audio_permission_rationale, request);
	}

	/**
	 * Saved state takes precedence over the launch intent, so a recreated activity gets back the
	 * roomBean last written in onSaveInstanceState.
	 */
	@Override
	protected void onLoadData(Bundle savedInstanceState) {
		super.onLoadData(savedInstanceState);
		if (savedInstanceState != null) {
			customer = (Customer) savedInstanceState.getSerializable("customer");
			roomBean = (RoomBean) savedInstanceState.getSerializable("roomBean");
			return;
		}
		customer = (Customer) getIntent().getSerializableExtra("customer");
		roomBean = (RoomBean) getIntent().getSerializableExtra("roomBean");
	}

	/**
	 * Branches on the request code, then re-resolves the room and reloads the grid for every code.
	 * The one exception is a cameraRequest result whose capture path is missing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The editor and drawing screens save to storage, so the store is read again and the room
		// found by id. The null check at the end skips the reload when no room was found.
		case modifyRequest:
			roomStore.load(true);
			roomBean = roomStore.findRoom(roomBean.getRoom_id());
			break;
		case drawRequest:
			roomStore.load(true);
			roomBean = roomStore.findRoom(roomBean.getRoom_id());
			break;
		case photoRequest:
			if (resultCode == RESULT_OK) {
				String photoPath = data.getStringExtra("photoPath");
				if (!TextUtils.isEmpty(photoPath)) {
					openModifyPhoto(photoPath);
				}
			}
			break;
		case cameraRequest:
			if (resultCode == RESULT_OK) {
				// This return also skips the reload at the end of the method.
				if (TextUtils.isEmpty(pendingCapturePath)) {
					showToastRes(R.string.capture_path_missing);
					return;
				}
				CameraHelper.compressPhoto(this, pendingCapturePath);
				roomStore.addFile(roomBean, LocalPaths.toRelativePath(pendingCapturePath, customer.getCid(), customer.isTemp()), false);
				// Burst mode, on by default: after each saved shot the camera is requested again,
				// so shooting continues until a capture ends without RESULT_OK.
				if (PreferenceStore.get().getBoolean("SETTING_BURST", true))
					PhotoWallPermissions.requestCameraPermission(this);
			}
			break;
		case albumRequest:
			// The import runs in the background and reloads the grid itself when done. The reload
			// below shows the room as it was before the import finished.
			importPostPictures();
			break;
		}
		if (roomBean != null) {
			roomBean = roomStore.resolveRoom(roomBean);
			reloadResources(roomBean);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		BusinessUtil.registerReceiverCompat(this, photoReceiver, new IntentFilter(YfConstant.BROADCAST_TAKE_PTICTURE));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (voiceRecorder != null)
			voiceRecorder.stopPlayback();
		unregisterReceiver(photoReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PhotoWallPermissions.handleRequestResult(this, requestCode, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The store is re-read on every resume, so changes saved by other screens appear. The
		// reload is skipped while no room is known.
		if (roomBean != null) {
			roomStore.load(true);
			roomBean = roomStore.findRoom(roomBean.getRoom_id());
			reloadResources(roomBean);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("customer", customer);
		outState.putSerializable("roomBean", roomBean);
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		voiceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PhotoWallPermissions.requestRecordAudioPermission(PhotoWallActivity.this);
			}
		});
		albumButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records an analytics event for the album button before opening the local album.
				StatService.onEvent(PhotoWallActivity.this, "4_sysphoto", "", 1);
				startActivityByNameForResult("com.renlalio.cloudlibrary.activity.LocalAlbumActivity", albumRequest);
			}
		});
		header.setRightListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSelectMode();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asking to delete with nothing selected only shows a toast and opens no dialog.
				if (selectedResources.size() == 0)
					showToast(getString(R.string.no_selection));
				else
					showDeleteDialog();
			}
		});
		drawContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDrawRoom();
			}
		});
		findViewById(R.id.tag_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openRoomTags();
			}
		});

	}

	/**
	 * Shows a confirm dialog built from a custom layout, pinned to the bottom at full width.
	 * Confirm deletes the current selection and dismisses the dialog; cancel only dismisses it.
	 */
	private void showDeleteDialog() {
		final Dialog dialog = new AlertDialog.Builder(PhotoWallActivity.this).create();
		final View dialogView = LayoutInflater.from(PhotoWallActivity.this).inflate(R.layout.dialog_delete_confirm, null);

		ImageButton cancelBtn = (ImageButton) dialogView.findViewById(R.id.cancel_button);
		ImageButton applyBtn = (ImageButton) dialogView.findViewById(R.id.confirm_button);
		TextView msgTxt = (TextView) dialogView.findViewById(R.id.message_text);
		msgTxt.setText(getString(R.string.delete_selected_message));
		msgTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delete_dialog_icon, 0, 0, 0);
		applyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteResources(selectedResources);
				dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
		});
		Window dlgWindow = dialog.getWindow();
		WindowManager.LayoutParams params = dlgWindow.getAttributes();

		dlgWindow.setGravity(Gravity.BOTTOM);

		params.width = FrameLayout.LayoutParams.MATCH_PARENT;
		dlgWindow.setAttributes(params);

		dlgWindow.setWindowAnimations(R.style.bottom_dialog_animation);

		dialog.show();

		// AlertDialog installs its own content when first shown, so the custom view is set after
		// show() to take its place.
		dialog.setContentView(dialogView);
	}

}
