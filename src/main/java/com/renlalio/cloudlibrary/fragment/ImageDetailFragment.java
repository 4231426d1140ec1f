/*
 * Displays one image full size, loading its path with Universal Image Loader and showing a
 * progress overlay while it loads. newInstance stores the path in the arguments, onCreate reads it
 * back and builds cached display options, onCreateView inflates the frame, and onActivityCreated
 * starts the load. The loading callbacks look up the progress view inside frameLayout, so they
 * depend on onCreateView having run.
 */
package com.renlalio.cloudlibrary.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renlalio.cloudlib.R;

/**
 * 图片详情Fragment
 */

public class ImageDetailFragment extends BaseFragment {

	private FrameLayout frameLayout;
	private DisplayImageOptions options;
	private String imagePath;

	private static final String IMAGE_DATA_EXTRA = "imagePath";

	public static ImageDetailFragment newInstance(String imagePath) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putString(IMAGE_DATA_EXTRA, imagePath);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the path becomes an empty string instead of null.
		imagePath = getArguments() != null ? getArguments().getString(
				IMAGE_DATA_EXTRA) : "";
		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		frameLayout = (FrameLayout) inflater.inflate(
				R.layout.fragment_image_detail, null);
		return frameLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ImageView iv_inspiration_detail = (ImageView) frameLayout
				.findViewById(R.id.image_browser);
		// The path is stored as the view's tag, so each callback can ignore results for a URI this
		// view no longer shows.
		iv_inspiration_detail.setTag(imagePath);
		ImageLoader.getInstance().displayImage(imagePath, iv_inspiration_detail, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (view.getTag() != null && view.getTag().toString().equals(imageUri)) {
					frameLayout.findViewById(R.id.fl_progress).setVisibility(View.VISIBLE);
					view.setBackgroundResource(R.drawable.picture_empty);
				}
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (view.getTag() != null && view.getTag().toString().equals(imageUri)) {
					frameLayout.findViewById(R.id.fl_progress).setVisibility(View.GONE);
					view.setBackgroundResource(R.drawable.picture_empty);
				}
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (view.getTag() != null && view.getTag().toString().equals(imageUri)) {
					// A null bitmap falls back to the empty picture drawable.
					if (loadedImage != null) {
						((ImageView) view).setImageBitmap(loadedImage);
					}else {
						((ImageView) view).setImageResource(R.drawable.picture_empty);
					}
					frameLayout.findViewById(R.id.fl_progress).setVisibility(View.GONE);
				}
				
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				// Unlike the other callbacks, this one hides the progress overlay without checking
				// the tag.
				frameLayout.findViewById(R.id.fl_progress).setVisibility(View.GONE);
			}

		});
	}

}
