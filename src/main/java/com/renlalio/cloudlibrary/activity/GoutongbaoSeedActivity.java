/*
 * Shows the albums of one seed in a grid, using each album's first downloaded image as its cover
 * and a bar for partly downloaded albums. The seed map arrives as an intent extra, or as JSON from
 * the saved state after recreation, and its "data" list feeds the adapter. Image files are read
 * from imageDir/description/albumId/fileName, the same layout the download task in
 * GoutongbaoActivity writes. Tapping a cover opens ImageBrowserActivity with the file URIs of that
 * album's downloaded images.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.customview.RoundImageView;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.json.GsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoutongbaoSeedActivity extends BaseActivity {

	private Map<String, Object> seed;
	private List<Map<String, Object>> seeds;
	private GridView mGridView;
	private GoutongbaoSeedAdapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void setupAdapter(Intent intent) {
		super.setupAdapter(intent);
		// Starts from an empty list so the adapter still gets a list when no seed is set. seed
		// must already be filled in by restoreState for anything to show.
		seeds=new ArrayList<Map<String,Object>>();
		if(seed!=null){
			seeds = (List<Map<String, Object>>) seed.get("data");
		}
		adapter = new GoutongbaoSeedAdapter(this, seeds);
		mGridView.setAdapter(adapter);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_goutongbao_seed);
		mGridView = (GridView) findViewById(R.id.grid_view);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		if (savedInstanceState != null) {
			// On recreation the JSON string stored by onSaveInstanceState is parsed back into the
			// map.
			this.seed = GsonUtil.fromJson(savedInstanceState.getString("seeds"), new TypeToken<Map<String, Object>>() {});
		} else {
			// On first start the map comes from the "seeds" extra put there by GoutongbaoActivity.
			this.seed = (Map<String, Object>) getIntent().getSerializableExtra("seeds");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("seeds", GsonUtil.toJson(seed));
	}

	/**
	 * 打开图片浏览器
	 * @param item 图集
	 */
	@SuppressWarnings("unchecked")
	private void openBrowser(Map<String, Object> item) {
		String file = null;
		Map<String, Object> images = (Map<String, Object>) item.get("images");
		List<String> data = new ArrayList<String>();
		Set<Map.Entry<String, Object>> enrtySets = images.entrySet();
		for (Map.Entry<String, Object> entry : enrtySets) {
			// The prefix is reset for each entry. Only images flagged true are added, in the
			// iteration order of the images map.
			file = "file://";
			String url = entry.getKey();
			if ((Boolean) entry.getValue()) {
				String fileName = FileUtils.getFileName(url, true);
				file += LocalPaths.getImageDir(this) + "/"+ this.seed.get("description") + "/"+ item.get("id") + "/"+ fileName;
				data.add(file);
			}
		}
		// If no image is on disk, a message is shown instead of opening an empty browser.
		if (data.size() == 0) {
			showMessage(getString(R.string.no_downloaded_images));
		} else {
			Intent intent = new Intent();
			// data was created as an ArrayList, so the cast holds, and the list goes through
			// putExtra's Serializable overload.
			intent.putExtra("images", (ArrayList<String>) data);
			openActivity("com.renlalio.cloudlibrary.activity.ImageBrowserActivity", intent);
		}
	}

	//=======================================================================//
	//                             内部类                                      //
	//=======================================================================//
	/**
	 * 图集列表的GridView Adapter
	 */
	private class GoutongbaoSeedAdapter extends BaseArrayAdapter<Map<String, Object>> {

		private DisplayImageOptions displayOptions;
		

		public GoutongbaoSeedAdapter(Context context,List<Map<String, Object>> seeds) {
			super(context, seeds);
			// Covers are cached in memory and on disk and decoded as RGB_565, which uses two bytes
			// per pixel instead of four.
			displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}


		@SuppressWarnings("unchecked")
		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			SeedViewHolder seedViewHolder = null;
			final Map<String, Object> item = (Map<String, Object>) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_goutongbao_seed, parent, false);
				seedViewHolder = new SeedViewHolder();
				seedViewHolder.image = (RoundImageView) convertView.findViewById(R.id.image);
				seedViewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				seedViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
				convertView.setTag(seedViewHolder);
			} else {
				seedViewHolder = (SeedViewHolder) convertView.getTag();
			}

			seedViewHolder.titleView.setText(item.get("title").toString());
			//图集
			Map<String, Object> images = (Map<String, Object>) item.get("images");
			//图片总个数
			int totals = images.entrySet().size();
			//图片完成数
			int downloadedImages = 0;
			//封面标识
			boolean firstDownloaded = false;

			Set<Map.Entry<String, Object>> enrtySets = images.entrySet();
			for (Map.Entry<String, Object> entry : enrtySets) {
				String file = "file://";
				String url = entry.getKey();
				if ((Boolean) entry.getValue()) {
					downloadedImages++;

					// Only the first downloaded image in the iteration order of the images map is
					// loaded as the cover; later ones are just counted.
					if (firstDownloaded == false) {
						String fileName = FileUtils.getFileName(url, true);
						file += LocalPaths.getImageDir(GoutongbaoSeedActivity.this) + "/"+ seed.get("description") 
								+ "/"+ item.get("id") + "/"+ fileName;
						ImageLoader.getInstance().displayImage(file, seedViewHolder.image,displayOptions, 
								new ImageLoadingListener() {
								@Override
								public void onLoadingCancelled(String url, View v) {
								}
								@Override
								public void onLoadingComplete(String url, View v, Bitmap bitmap) {
									if (v == null) {
										return;
									}
									// A null bitmap falls back to the placeholder image.
									if (bitmap != null) {
										((ImageView) v).setImageBitmap(bitmap);
									} else {
										((ImageView) v).setImageResource(R.drawable.default_image);
									}
								}
								@Override
								public void onLoadingFailed(String url, View v, FailReason reason) {
									if (v != null) {
										((ImageView) v).setImageResource(R.drawable.default_image);
									}
								}

								@Override
								public void onLoadingStarted(String url, View v) {
									if (v != null) {
										// While loading, the placeholder goes on the background;
										// the image itself is set on completion or failure.
										v.setBackgroundResource(R.drawable.default_image);
									}
								}
						});
						firstDownloaded = true;
					}
				}
			}
			if (downloadedImages == 0) {
				// Cancels any cover load still pending for this recycled view, so an earlier
				// album's cover can't arrive after the placeholder is set.
				ImageLoader.getInstance().cancelDisplayTask(seedViewHolder.image);
				seedViewHolder.image.setImageResource(R.drawable.default_image);
			}
			//进度条
			if (downloadedImages == 0 || downloadedImages == totals) {
				// Hidden when nothing or everything is downloaded, so in the else branch totals is
				// at least 2 and above downloadedImages.
				seedViewHolder.progressBar.setVisibility(View.GONE);
			} else {
				// Example: 3 of 4 gives (int)(0.75*100) = 75.
				int progress = (int) ((downloadedImages * 1.0 / totals) * 100);
				seedViewHolder.progressBar.setProgress(progress);
				seedViewHolder.progressBar.setVisibility(View.VISIBLE);
			}

			//封面点击事件
			seedViewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the browser for the album that was bound in this getView call,
					// captured in item.
					openBrowser(item);
				}
			});
			return convertView;
		}

		private class SeedViewHolder {
			RoundImageView image;
			TextView titleView;
			ProgressBar progressBar;
		}
	}

}
