/*
 * Shows the images of one local album folder as a checkable grid and as a swipeable full-screen
 * preview, letting the user pick up to nine of them into the list that GalleryManager returns from
 * getPostPictures. Both the grid checkboxes and the preview checkbox report to onCheckedChanged,
 * which edits that list and keeps the top and bottom confirm buttons' text and enabled state in
 * step. The manager's enabled flag is cleared when the data loads and is set again only by a
 * confirm button. Leaving through back or close while it is still false clears the selection.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.businessutil.GalleryManager;
import com.renlalio.cloudlibrary.customview.AlbumViewPager;
import com.renlalio.cloudlibrary.customview.FilterTextView;
import com.renlalio.cloudlibrary.customview.MatrixImageView;

import java.util.List;

/**
 * 本地相册文件夹详情
 * 
 */
public class LocalAlbumDetailActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/** 文件夹名 */
	private String folderName;
	/** 图片信息集合 */
	private List<GalleryManager.GalleryImage> albumItems = null;
	/** 已选择的图片 */
	private List<GalleryManager.GalleryImage> selectedItems;
	/** 相册管理器 */
	private GalleryManager albumManager = GalleryManager.getInstance();
	/**********  Views **********/
	private LinearLayout gridContainer;
	private FilterTextView closeView;
	private TextView folderNameView;
	private TextView confirmButton;
	private TextView bottomConfirmView;
	private GridView gridView;
	private AlbumViewPager viewPager;
	private ImageView backToGridButton;
	private TextView pageIndicator;
	private CheckBox selectCheckBox;
	private View previewLayout;
	private View previewOverlay;

	@Override
	protected void loadData(Intent data) {// 获取相册列表
		super.loadData(data);
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						List<GalleryManager.GalleryImage> imageItems = albumManager.getAlbum(folderName);
						if (imageItems != null) {
							albumItems = imageItems;
							AlbumGridAdapter adapter = new AlbumGridAdapter(LocalAlbumDetailActivity.this, imageItems);
							folderNameView.setText(folderName);
							gridView.setAdapter(adapter);
							if (selectedItems.size() > 0) {
								confirmButton.setText(getString(R.string.confirm_with_count, selectedItems.size()));
								confirmButton.setEnabled(true);
								bottomConfirmView.setText(getString(R.string.confirm_with_count, selectedItems.size()));
								bottomConfirmView.setEnabled(true);
							} else {
								confirmButton.setText(getString(R.string.confirm));
								bottomConfirmView.setText(getString(R.string.confirm));
							}
						}
					}
				});
			}
		}).start();
		// The posted block reads selectedItems when it runs, so it depends on this assignment
		// having been made first.
		selectedItems = albumManager.getPostPictures();
		// A false flag means the selection is not confirmed yet; onBackPressed and the close
		// button check this flag before clearing the list.
		GalleryManager.getInstance().setEnabled(false);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_local_album_detail);
		gridContainer = (LinearLayout) findViewById(R.id.grid_container);
		closeView = (FilterTextView) findViewById(R.id.close_button);
		folderNameView = (TextView) findViewById(R.id.folder_name);
		confirmButton = (TextView) findViewById(R.id.confirm_button);
		bottomConfirmView = (TextView) findViewById(R.id.bottom_confirm_button);
		gridView = (GridView) findViewById(R.id.album_grid);
		viewPager = (AlbumViewPager) findViewById(R.id.album_view_pager);
		previewLayout = findViewById(R.id.preview_layout);
		pageIndicator = (TextView) findViewById(R.id.page_indicator);
		backToGridButton = (ImageView) findViewById(R.id.back_to_grid);
		previewOverlay = findViewById(R.id.preview_overlay);
		selectCheckBox = (CheckBox) findViewById(R.id.select_check_box);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		super.initData(savedInstanceState);
		// A restored state carries the name under the key written in onSaveInstanceState; a fresh
		// start takes it from the launching intent.
		if (savedInstanceState != null) {
			folderName = savedInstanceState.getString("folder");
		} else {
			folderName = getIntent().getStringExtra("local_folder_name");
		}
	}

	@Override
	public void onBackPressed() {// 监听 Back键的点击事件
		// Back first returns from the preview to the grid, and only leaves the screen when the
		// grid is already showing.
		if (previewLayout.getVisibility() == View.VISIBLE) {
			showGrid();
		} else {
			super.onBackPressed();
			if (!GalleryManager.getInstance().getEnabled()) {//清除已选图片
				GalleryManager.getInstance().getPostPictures().clear();
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {// view 的选中状态
		// The checkbox tag carries the GalleryImage it stands for, so both grid cells and the
		// preview page share this one handler.
		if (isChecked) {
			// The contains check stops duplicates when an already-selected item is checked again,
			// for example while a recycled cell or a new page is being bound.
			if (!selectedItems.contains(buttonView.getTag())) {
				// At the limit, nine items are already chosen, so checking a tenth shows a toast
				// and unchecks the box. That uncheck re-enters this method with isChecked false;
				// the item is not in the list, so nothing is removed and the buttons are simply
				// refreshed.
				if (selectedItems.size() >= 9) {
					showToast(R.string.select_limit_reached);
					buttonView.setChecked(false);
					return;
				}
				selectedItems.add((GalleryManager.GalleryImage) buttonView.getTag());
			}
		} else {
			if (selectedItems.contains(buttonView.getTag())) {
				selectedItems.remove(buttonView.getTag());
			}
		}
		// For example, with three items chosen, both buttons show confirm_with_count formatted
		// with 3 and are enabled. With none chosen, they show the plain text and are disabled.
		if (selectedItems.size() > 0) {
			confirmButton.setText(getString(R.string.confirm_with_count, selectedItems.size()));
			confirmButton.setEnabled(true);
			bottomConfirmView.setText(getString(R.string.confirm_with_count, selectedItems.size()));
			bottomConfirmView.setEnabled(true);
		} else {
			confirmButton.setText(getString(R.string.confirm));
			confirmButton.setEnabled(false);
			bottomConfirmView.setText(getString(R.string.confirm));
			bottomConfirmView.setEnabled(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("folder", folderName);
	}

	@Override
	protected void bindListeners() {
		super.bindListeners();
		closeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GalleryManager.getInstance().getEnabled()) {
					GalleryManager.getInstance().getPostPictures().clear();
				}
				finish();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {// 完成按钮的点击事件
			@Override
			public void onClick(View v) {
				// Confirming closes any open LocalAlbumActivity and sets the flag to true, so
				// leaving later keeps the selection instead of clearing it.
				ActivityStack.getInstance().finishActivitiesOfClass(LocalAlbumActivity.class);
				GalleryManager.getInstance().setEnabled(true);
				finish();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				if (viewPager.getAdapter() != null) {
					// The zero-based position is shown one-based, so position 0 reads as "1/"
					// followed by the adapter's count.
					String pageText = (position + 1) + "/" + viewPager.getAdapter().getCount();
					pageIndicator.setText(pageText);
					// The tag must be set before setChecked, because a state change calls
					// onCheckedChanged, which must see this page's item and not the previous one.
					selectCheckBox.setTag(albumItems.get(position));
					selectCheckBox.setChecked(selectedItems.contains(albumItems.get(position)));
				} else {
					pageIndicator.setText("0/0");
				}
			}
		});
		viewPager.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
			@Override
			public void onSingleTap() {
				// A single tap toggles the overlay with a 300 ms fade. When hiding, the view is
				// set GONE right after the fade-out starts.
				if (previewOverlay.getVisibility() == View.VISIBLE) {
					Animation alphaOut = new AlphaAnimation(1, 0);
					alphaOut.setDuration(300);
					previewOverlay.startAnimation(alphaOut);
					previewOverlay.setVisibility(View.GONE);
				} else {
					previewOverlay.setVisibility(View.VISIBLE);
					Animation alphaIn = new AlphaAnimation(0, 1);
					alphaIn.setDuration(300);
					previewOverlay.startAnimation(alphaIn);
				}
			}
		});
		selectCheckBox.setOnCheckedChangeListener(this);
		backToGridButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGrid();
			}
		});
		bottomConfirmView.setOnClickListener(new View.OnClickListener() {// 完成按钮的点击事件
			@Override
			public void onClick(View v) {
				ActivityStack.getInstance().finishActivitiesOfClass(LocalAlbumActivity.class);
				GalleryManager.getInstance().setEnabled(true);
				finish();
			}
		});
	}

	/**
	 * Hides the preview and plays a 200 ms shrink to 90% about its centre, together with a
	 * fade-out. The grid is then refreshed so its checkboxes show any choices made in the preview.
	 */
	private void showGrid() {
		previewLayout.setVisibility(View.GONE);
		gridContainer.setVisibility(View.VISIBLE);
		AnimationSet backAnimationSet = new AnimationSet(true);
		Animation toSmallerAnimation = new ScaleAnimation(1, (float) 0.9,1, (float) 0.9, previewLayout.getWidth() / 2, previewLayout.getHeight() / 2);
		toSmallerAnimation.setDuration(200);
		backAnimationSet.addAnimation(toSmallerAnimation);
		Animation alphaOutAnimation = new AlphaAnimation(1, 0);
		alphaOutAnimation.setDuration(200);
		backAnimationSet.addAnimation(alphaOutAnimation);
		previewLayout.startAnimation(backAnimationSet);
		//Notify dataset changed
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Gives the pager the full album and jumps to the tapped image. For example, position 4 of 12
	 * images shows "5/12".
	 */
	private void showPreview(int position) {
		previewLayout.setVisibility(View.VISIBLE);
		gridContainer.setVisibility(View.GONE);
		viewPager.setLocalFileAdapter(albumItems);
		viewPager.setCurrentItem(position);
		pageIndicator.setText((position + 1) + "/" + albumItems.size());
		// For position 0 the pager may already be on that page, so onPageSelected may not run; the
		// checkbox tag and state are therefore set here directly.
		if (position == 0) {
			selectCheckBox.setTag(albumItems.get(position));
			selectCheckBox.setChecked(selectedItems.contains(albumItems.get(position)));
		}
		AnimationSet zoomInAnimationSet = new AnimationSet(true);
		// Zooms in from 90% to full size over 300 ms about the centre, while fading in from 0.1
		// alpha over 200 ms.
		Animation zoomInAnimation = new ScaleAnimation((float) 0.9,1,(float) 0.9, 1, previewLayout.getWidth() / 2, previewLayout.getHeight() / 2);
		zoomInAnimation.setDuration(300);
		zoomInAnimationSet.addAnimation(zoomInAnimation);
		Animation fromTransparentToSolidAnimation = new AlphaAnimation((float) 0.1, 1);
		fromTransparentToSolidAnimation.setDuration(200);
		zoomInAnimationSet.addAnimation(fromTransparentToSolidAnimation);
		previewLayout.startAnimation(zoomInAnimationSet);
	}

	/**
	 * Builds one grid cell per album image, with a thumbnail that opens the preview and a checkbox
	 * wired to the activity's selection handler.
	 */
	private class AlbumGridAdapter extends BaseArrayAdapter<GalleryManager.GalleryImage> {
		/**
		 * Thumbnails are cached in memory only, decoded as RGB_565 (2 bytes per pixel), turned as
		 * their EXIF orientation says.
		 */
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.build();

		public AlbumGridAdapter(Context context, List<GalleryManager.GalleryImage> items) {
			super(context, items);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so nothing here depends on stable item ids.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new cell is inflated when there is no recycled view, or when the recycled view has
			// no holder in its tag.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_local_album_grid, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.grid_image);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_check_box);
				holder.checkBox.setOnCheckedChangeListener(LocalAlbumDetailActivity.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final GalleryManager.GalleryImage item = (GalleryManager.GalleryImage) getItem(position);
			ImageLoader.getInstance().displayImage(item.getUri(),
					new ImageViewAware(holder.imageView), displayOptions,
					imageLoadingListener, null);
			// On a recycled cell, setChecked may call the listener. Setting the tag first makes
			// that call act on this item, and the contains checks leave the list unchanged.
			holder.checkBox.setTag(item);
			holder.checkBox.setChecked(selectedItems.contains(item));
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPreview(position);
				}
			});

			return convertView;
		}

		private class ViewHolder {
			ImageView imageView;
			CheckBox checkBox;
		}
	}

	/**
	 * After each thumbnail loads, its drawable is multiplied by a light grey, which slightly
	 * darkens it. Empty URIs are skipped, and a failed cast or a null drawable is caught and
	 * printed.
	 */
	SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (TextUtils.isEmpty(imageUri))
				return;
			try {
				Drawable drawable = ((ImageView) view).getDrawable();
				drawable.setColorFilter(Color.argb(0xFF, 0xEE, 0xEE, 0xEE), PorterDuff.Mode.MULTIPLY);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	};
}
