/*
 * Base ArrayAdapter that passes resource 0 and the list to the superclass, and keeps the context
 * and an inflater for subclasses to build rows.
 */
package com.renlalio.cloudlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

public class YfBaseAdapter<T> extends ArrayAdapter<T> {
	
	protected LayoutInflater layoutInflater;
	protected Context context;
	public YfBaseAdapter(Context context,List<T> data) {
		super(context, 0, data);
		
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	

}
