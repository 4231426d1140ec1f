/*
 * Shows a grid of menu items, each an icon from images and a label from names at the same index.
 * The arrays are held directly rather than given to ArrayAdapter, so counting and item lookup are
 * overridden to read them.
 */
package com.renlalio.cloudlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlib.R;

/**
 * 菜单在户型图右边显示
 */
public class RoomUnitAdapter extends ArrayAdapter<String> {
	
	private LayoutInflater layoutInflater;
	private int[] images;
	private String[] names;
	
	public RoomUnitAdapter(Context context,String[] names,int[] images) {
		// Resource 0 and no list are passed, leaving the superclass's own list empty; only the
		// overridden methods below supply rows.
		super(context, 0);
		
		this.names = names;
		this.images = images;
		layoutInflater = LayoutInflater.from(context);
	}
	
	

	@Override
	public int getCount() {
		return names == null ? 0 : names.length;
	}

	@Override
	public String getItem(int position) {
		return names[position];
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			
			convertView = layoutInflater.inflate(R.layout.grid_row, parent, false);
			viewHolder.ImageView01 = (ImageView) convertView.findViewById(R.id.ImageView01);
			viewHolder.TextView02 = (TextView) convertView.findViewById(R.id.TextView02);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// images must be at least as long as names, or this throws for positions past its end.
		viewHolder.ImageView01.setImageResource(images[position]);
		viewHolder.TextView02.setText(names[position]);
		
		return convertView;
	}


	
	class ViewHolder {
		
		ImageView ImageView01;
		TextView TextView02;
		
	}

}
