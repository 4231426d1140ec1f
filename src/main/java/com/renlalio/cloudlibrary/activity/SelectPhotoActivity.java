/*
 * Shows a grid of one room's photos, led by a capture cell, and returns a chosen picture's
 * absolute path to the caller. Tapping a photo returns it at once. Tapping the capture cell
 * launches the camera with an output file in the room's folder; when the camera returns, the photo
 * is resized, added to the room store and returned with the same extras plus a hasNew marker. cid,
 * isTemp and roomId come from the intent or saved state and select both the store and the photo
 * folder. A long press shows a preview that a tap dismisses.
 */
package com.renlalio.cloudlibrary.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.customview.FilterImageView;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.RoomBean;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.PictureUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectPhotoActivity extends BaseActivity {

	private GridView photoGrid;
	private ImageView photoPreview;
	private ThumbnailAdapter photoAdapter;
	private String cid;
	private boolean isTemp = false;
	private String roomId;
	/**
	 * The path the camera was told to write to. The camera result carries no path, so
	 * onActivityResult reads this one; it is kept in saved state so it survives recreation while
	 * the camera app is in front.
	 */
	private String capturedPhotoPath;
	private boolean hasNewPhoto = false;//是否新拍了照片
	
	private RoomListStore photoDao;
	
	/**
	 * Returns the tapped photo with the same InfoFile/InfoType/BeCalled extras as a captured one,
	 * but without the result marker.
	 */
	private void returnPhotoResult(String filePath) {
		Intent data = new Intent();
		data.putExtra("InfoFile", filePath);
		data.putExtra("InfoType", 1);
		data.putExtra("BeCalled", 1);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Decodes the file at the preview's measured size rather than at full resolution, then plays
	 * the enter animation.
	 */
	private void showPreview(String filePath) {
		photoPreview.setVisibility(View.VISIBLE);
		int width = photoPreview.getMeasuredWidth();
		int height = photoPreview.getMeasuredHeight();
		Bitmap bmp = PictureUtil.getBitmapFromFilePath(filePath, width, height);
		photoPreview.setImageBitmap(bmp);
		Animation animation = 
				AnimationUtils.loadAnimation(this, R.anim.preview_enter);
		photoPreview.startAnimation(animation);
	}
	
	/**
	 * Creates the room subfolder if needed and asks a camera app to write a new file there;
	 * request code 1 is what onActivityResult checks.
	 */
	private void launchCamera() {
		String photoFolder = LocalPaths.getRoomFilePath(cid, isTemp) + File.separator + roomId;
		File dir = new File(photoFolder);
		if(!dir.exists()) {
			dir.mkdirs();
		}
		File photoFile = new File(dir, BusinessUtil.newPhotoFileName());
		capturedPhotoPath = photoFile.getPath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = AppUtils.getFileUri(this, capturedPhotoPath);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void initData(Intent intent) {
		cid = intent.getStringExtra("cid");
		isTemp = intent.getBooleanExtra("isTemp", false);
		roomId = intent.getStringExtra("roomId");
		photoDao = new RoomListStore(cid, isTemp);
		// The list starts with the capture sentinel at position 0, which the adapter turns into
		// the camera cell. Stored paths follow in store order, skipping any whose file name
		// contains .xtd.jpg; for example dir/a.xtd.jpg is hidden while dir/a.jpg is shown.
		List<String> photoList = photoDao.getPathsOfRoom(roomId);
		List<String> tempList = new ArrayList<String>();
		tempList.add("capture");
		for(String photoPath : photoList) {
			String fileName = photoPath.substring(photoPath.lastIndexOf("/")+1, photoPath.length());//带后缀的文件名
			//不显示文件名中带有.xtd.jpg的图片
			if(!fileName.contains(".xtd.jpg")) {
				tempList.add(photoPath);
			}
		}
		photoAdapter = new ThumbnailAdapter(this, tempList);
		photoGrid.setAdapter(photoAdapter);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_select_photo);
		photoGrid = (GridView)findViewById(R.id.photo_grid);
		photoPreview = (ImageView)findViewById(R.id.photo_preview);
		photoPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoPreview.setVisibility(View.GONE);
				photoPreview.setImageBitmap(null);
			}
		});
	}
	
	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		if(savedInstanceState != null) {
			cid = savedInstanceState.getString("cid");
			roomId = savedInstanceState.getString("roomId");
			isTemp = savedInstanceState.getBoolean("isTemp", false);
			capturedPhotoPath = savedInstanceState.getString("capturedPhotoPath");
		} else {
			Intent intent = getIntent();
			cid = intent.getStringExtra("cid");
			roomId = intent.getStringExtra("roomId");
			isTemp = intent.getBooleanExtra("isTemp", false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only request 1 with RESULT_OK, and only if the file was actually written;
		// otherwise the screen stays open.
		if(requestCode == 1 && resultCode == RESULT_OK) {
			if(capturedPhotoPath != null && new File(capturedPhotoPath).exists()) {
				boolean superclear = PreferenceStore.get().getBoolean(
						"SETTING_PICMODE", true);
				long totalMem = AppUtils.getTotalMemoryMb(this);
				// Devices reporting 512 MB or less always get the smaller limit. With
				// SETTING_PICMODE on (the default) the limit is 1600×1200; with it off, or on low
				// memory, it is 1024×768.
				if(totalMem <= 512) {
					superclear = false;
				}
				int maxWidth = superclear ? 1600 : 1024;
				int maxHeight = superclear ? 1200 : 768;
				PictureUtil.resizePhotoFile(
						capturedPhotoPath, maxWidth, maxHeight);
				// If the room is not in the store, the photo is still returned, but it is not
				// registered and no hasNew marker is added.
				RoomBean room = photoDao.findRoom(roomId);
				if(room != null) {
					// Stored in relative form, the counterpart of the toAbsolutePath call the
					// adapter makes on each listed path.
					String newPicPath = LocalPaths.toRelativePath(capturedPhotoPath, cid, isTemp);
					photoDao.addFile(room, newPicPath, false);
					hasNewPhoto = true;
				}
				Intent result = new Intent();
				result.putExtra("InfoFile", capturedPhotoPath);
				result.putExtra("InfoType", 1);
				result.putExtra("BeCalled", 1);
				if(hasNewPhoto)
					result.putExtra("result", "hasNew");//拍摄了照片
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cid", cid);
		outState.putString("roomId", roomId);
		outState.putBoolean("isTemp", isTemp);
		outState.putString("capturedPhotoPath", capturedPhotoPath);
	}
	
	private class ThumbnailAdapter extends BaseArrayAdapter<String> {

		/**
		 * Starts with memory and disk caching. When a row finds a thumbnail file, this field is
		 * replaced with options that have no caching, and that replacement stays for all later
		 * rows.
		 */
		private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		public ThumbnailAdapter(Context context, List<String> data) {
			super(context, data);
		}
		
		private class ViewHolder {
			FilterImageView imageView;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String path = getItem(position);
			final ViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_select_photo, parent, false);
				holder = new ViewHolder();
				holder.imageView = (FilterImageView)convertView
						.findViewById(R.id.photo_thumb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// When the file derived by replaceSuffix exists, it is shown instead of the full
			// photo.
			final String absolutePath = LocalPaths.toAbsolutePath(path, cid, isTemp);
			String uri = "file://" + absolutePath;
			if(absolutePath != null) {
				//有缩略图时优先显示缩略图
				File thumbFile = new File(BusinessUtil.replaceSuffix(absolutePath, "jpg", "thumb"));
				if(thumbFile.exists()) {
					uri = "file://" + BusinessUtil.replaceSuffix(absolutePath, "jpg", "thumb");
					displayOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).build();
				}
			}
			// The view's tag holds the uri it should show. The image is cleared only when a
			// recycled view switches to a new uri, and the callbacks below ignore results whose
			// uri no longer matches the tag, so a late load cannot land in the wrong row.
			Object tag = holder.imageView.getTag();
			if(tag == null || !tag.equals(uri)) {
				holder.imageView.setTag(uri);
				holder.imageView.setImageBitmap(null);
			}
			ImageLoader.getInstance()
				.displayImage(uri, holder.imageView, displayOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String uri, View view) {
							}
							
							@Override
							public void onLoadingFailed(String uri, View view,
									FailReason reason) {
								if(view == null) {
									return;
								}
								if(uri.equals(view.getTag().toString())) {
									// A failed load whose uri ends in capture shows the camera
									// icon; any other failure shows the missing-photo icon.
									if(uri.endsWith("capture")) {
										((ImageView)view).setImageResource(
												R.drawable.ic_capture_photo);//照片缺省图
									} else {
										((ImageView)view).setImageResource(
												R.drawable.ic_photo_missing);//未找到此文件
									}
								}
							}
							
							@Override
							public void onLoadingComplete(String uri, View view,
									Bitmap loadedImg) {
								if(view == null) {
									return;
								}
								if(uri.equals(view.getTag().toString())) {
					                if (loadedImg != null) {
					                    ((ImageView)view).setImageBitmap(loadedImg);
					                } else {
					                    ((ImageView)view).setImageResource(
					                    		R.drawable.ic_photo_missing);
					                }
					            }
							}
							
							@Override
							public void onLoadingCancelled(String uri, View view) {
							}
						});
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The sentinel is matched on the raw list value, so the capture cell opens the
					// camera while any other cell returns its absolute path.
					if(path.equals("capture")) {
						launchCamera();
					} else {
						returnPhotoResult(absolutePath);
					}
				}
			});
			holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so the click listener does not also
					// fire.
					showPreview(absolutePath);
					return true;
				}
			});
			return convertView;
		}
	}
}
