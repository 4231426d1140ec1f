/*
 * AlertDialog that shows a grid of icon-and-label items loaded from two string-array resources,
 * one of labels and one of drawable resource names. Drawable names are looked up in the package
 * named by R.string.packagename. Choosing an item posts ADAPTER_ITEM_CLICK_MSG to the caller's
 * Handler, with the position in arg1 and the image and label strings under "item", then dismisses.
 * The arrays are reloaded each time the data list is built, and updateData takes effect only once
 * onCreate has made the adapter.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renlalio.cloudlib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomMenuDialog extends AlertDialog {

	private GridView gridView;
	private ImageGridAdapter gridViewAdapter;

	private String[] names;
	private String[] images;
	private Context context = null;
	private int selected = 0;
	private int mNamesRes = 0;
	private int mImagesRes = 0;

	private Handler mHandler;

	public CustomMenuDialog(Context context, Handler handler, int names,
			int images) {
		super(context);
		this.context = context;
		this.mHandler = handler;
		this.mNamesRes = names;
		this.mImagesRes = images;
	}

	public void updateData(int namesRes, int imagesRes) {
		// Before onCreate there is no adapter, so this returns early without storing the new ids;
		// onCreate then still loads the constructor's arrays.
		if (null == gridViewAdapter) {
			return;
		}

		this.mNamesRes = namesRes;
		this.mImagesRes = imagesRes;

		List<? extends Map<String, ?>> data = generateDataList();
		gridViewAdapter.setItems(data);
	}

	/**
	 * Builds one map per label keyed "col1" for the Drawable and "col2" for the label, matching
	 * the from-keys given to the adapter, and refreshes the names and images fields that the click
	 * handlers index by position.
	 */
	private List<? extends Map<String, ?>> generateDataList() {
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Drawable dd;
		int counter;
		String pName = context.getString(R.string.packagename);
		try {
			names = getContext().getResources().getStringArray(mNamesRes);
			images = getContext().getResources().getStringArray(mImagesRes);

			counter = names.length;

			for (int i = 0; i < counter; i++) {
				HashMap<String, Object> hmap = new HashMap<String, Object>();
				dd = null;
				// A failed image lookup leaves that cell's Drawable null instead of dropping the
				// item.
				try {
					int imageId = getContext().getResources().getIdentifier(
							images[i], "drawable", pName);
					dd = getContext().getResources().getDrawable(imageId);
				} catch (Exception e) {
				}
				hmap.put("col1", dd);
				hmap.put("col2", names[i]);
				list.add(hmap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View customerLayout = inflater.inflate(R.layout.roomgridview, null);

		// setView must come before super.onCreate, where AlertDialog builds its content from the
		// view it has been given.
		setView(customerLayout);
		super.onCreate(savedInstanceState);

		try {
			gridView = (GridView) findViewById(R.id.GridView01);
		
			gridViewAdapter = new ImageGridAdapter(getContext(), null,
					generateDataList(), R.layout.grid_row, new String[] {
							"col1", "col2" }, new int[] {
							R.id.ImageView01, R.id.TextView02 });
			gridView.setAdapter(gridViewAdapter);
			// Selection changes, as from keys or focus, are handled exactly like clicks, so moving
			// the selection also sends the message and closes the dialog.
			gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					selected = position;
					Message msg = mHandler.obtainMessage();
					msg.what = CustomDialogMsg.ADAPTER_ITEM_CLICK_MSG;
					msg.arg1 = position;
					Bundle bundle = new Bundle();
					// Indexes the arrays from the most recent generateDataList, so position must
					// match their order.
					String[] data = { images[selected], names[selected] };
					bundle.putStringArray("item", data);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
					dismiss();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					selected = position;
					Message msg = mHandler.obtainMessage();
					msg.what = CustomDialogMsg.ADAPTER_ITEM_CLICK_MSG;
					msg.arg1 = position;
					Bundle bundle = new Bundle();
					String[] data = { images[selected], names[selected] };
					bundle.putStringArray("item", data);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
					dismiss();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
