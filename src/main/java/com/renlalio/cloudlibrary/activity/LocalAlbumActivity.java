/*
 * Loads the gallery once when the screen is set up and lists its folder names in the order the
 * album map gives them. The same list backs both the rows and the click handler, so a row's
 * position always names its folder.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.GalleryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's photo folders (GalleryManager's albums), one row a folder with its first picture
 * and count; a row opens LocalAlbumDetailActivity with "local_folder_name". Confirming there
 * closes this screen too (ActivityStack.finishActivitiesOfClass).
 */
public class LocalAlbumActivity extends BaseActivity {
	/**
	 * Filled once in onPrepareData; the adapter's rows and the click positions both index into
	 * this list.
	 */
	private final List<String> folders = new ArrayList<>();
	private ListView albumList;

	@Override
	protected void onCreateUi(Bundle savedInstanceState) {
		setContentView(R.layout.activity_local_album);
		albumList = findViewById(R.id.album_list);
	}

	/**
	 * In BaseActivity's order this runs after onCreateUi, so albumList already exists when the
	 * adapter is set.
	 */
	@Override
	protected void onPrepareData(Intent intent) {
		GalleryManager gallery = GalleryManager.getInstance();
		// loadImages runs before getAlbums, so the map reflects the device's current pictures.
		gallery.loadImages();
		folders.addAll(gallery.getAlbums().keySet());
		albumList.setAdapter(new FolderAdapter());
	}

	@Override
	protected void bindListeners() {
		// A row's position is also its index in folders, because the adapter shows that list in
		// the same order.
		albumList.setOnItemClickListener((parent, view, position, id) -> {
			Intent intent = new Intent(this, LocalAlbumDetailActivity.class);
			intent.putExtra("local_folder_name", folders.get(position));
			startActivity(intent);
		});
	}

	private class FolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public String getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a row view is inflated only when the list has none to reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_local_album, parent, false);
			}
			// The album is looked up each time a row is bound; its size is the count shown and its
			// first image supplies the cover thumbnail.
			List<GalleryManager.GalleryImage> images = GalleryManager.getInstance().getAlbum(getItem(position));
			((TextView) convertView.findViewById(R.id.folder_name)).setText(getItem(position));
			((TextView) convertView.findViewById(R.id.folder_count)).setText(String.valueOf(images.size()));
			ImageLoader.getInstance().displayImage(images.get(0).getThumbnailUri(), (ImageView) convertView.findViewById(R.id.folder_cover));
			return convertView;
		}
	}
}
