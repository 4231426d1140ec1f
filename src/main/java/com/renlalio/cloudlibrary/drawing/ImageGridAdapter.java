/*
 * A SimpleAdapter for an image grid. SimpleAdapter binds each row, then getView puts the row's
 * "col1" Drawable into the R.id.c view. When a NewFurPreference is given, getView also highlights
 * the positions it reports as selected. The adapter keeps its own reference to the row list so
 * that setItems can replace the rows in place and getCount reads the current size.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.renlalio.cloudlibrary.R;

import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends SimpleAdapter {

	private NewFurPreference mPreference;
	private List<? extends Map<String, ?>> mData;
	private String[] mFrom;
	private int[] mTo;
	private Dialog dialog;
	public ImageGridAdapter(Context context,
                            NewFurPreference new_preference,
                            List<? extends Map<String, ?>> data, int resource, String[] from,
                            int[] to) {
		// mData is the same list object that the superclass binds from, so changing it in setItems
		// changes both.
		super(context, data, resource, from, to);
		mPreference = new_preference;
		mData = data;
		mFrom = from;
		mTo = to;
	}

	/**
	 * Replaces the rows in the list given to the constructor, the one SimpleAdapter binds the
	 * row texts from, so getCount, the texts and the images all read the new rows.
	 */
	@SuppressWarnings("unchecked")
	public void setItems(List<? extends Map<String, ?>> data) {
		mData.clear();
		((List<Map<String, ?>>) mData).addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		// The image is set only when R.id.c is an ImageView, and only then is the selection
		// background set.
		final View iv = v.findViewById(R.id.c);
		if (iv instanceof ImageView) {
			// The "col1" value must be a Drawable or null, because it is cast to Drawable. Rows
			// from ImagePickerDialog hold null when their drawable was not found.
			final Object val = mData.get(position).get("col1");
			if(mPreference!=null)
			{
				// A recycled convertView may still carry the highlight from another position, so
				// unselected rows reset the background to 0.
				if(mPreference.getSelectedIndices().contains(position)) v.setBackgroundResource(R.drawable.w4);
				else v.setBackgroundResource(0);
			}
			((ImageView) iv).setImageDrawable((Drawable) val);

		}

		return v;
	}
}
