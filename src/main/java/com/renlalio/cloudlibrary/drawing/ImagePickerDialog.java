/*
 * An AlertDialog that shows a grid of images and names, built from two parallel string-array
 * resources. The names give the labels, and each drawable name is looked up as a drawable in the
 * package named by string R.string.Ef. When an item is selected or clicked, the dialog sends the
 * handler a Message with what 1, arg1 as the position and an "item" bundle array of drawable name
 * then name, and then dismisses itself. setArrayIds rebuilds the rows, but only once onCreate has
 * created the adapter.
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

import com.renlalio.cloudlibrary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePickerDialog extends AlertDialog {
	private GridView grid;
	private ImageGridAdapter adapter;
	private Context context;
	private Handler handler;
	private String[] names;
	private String[] drawableNames;
	private int selectedIndex = 0;

	private int nameArrayId;
	private int drawableArrayId;

	public ImagePickerDialog(Context context, Handler handle, int arrayId,
							 int drawId) {
		super(context);
		this.context = context;
		this.handler = handle;
		this.nameArrayId = arrayId;
		this.drawableArrayId = drawId;
	}

	/**
	 * Also refills the names and drawableNames fields, which the listeners index by grid position,
	 * so the fields always match the latest rows. The row count comes from names. If the drawable
	 * array is shorter, the missing index throws inside the inner try and that row gets a null
	 * image. If reading an array fails, the outer catch returns the rows built so far, which may
	 * be none.
	 */
	private List<? extends Map<String, ?>> buildItems() {
		ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		String packageString = context
				.getString(R.string.Ef);
		try {
			names = getContext()
					.getResources().getStringArray(nameArrayId);
			drawableNames = getContext()
					.getResources().getStringArray(drawableArrayId);
			int count = names.length;
			for (int i = 0; i < count; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				Drawable drawable = null;
				try {
					// getIdentifier returns 0 when no such drawable exists, and getDrawable(0)
					// then throws. The inner catch turns that into a null image, so one bad name
					// doesn't drop the other rows.
					int resId = getContext().getResources().getIdentifier(
							drawableNames[i], "drawable", packageString);

					drawable = getContext().getResources().getDrawable(resId);
				} catch (Exception e) {
				}
				item.put("col1", drawable);
				item.put("col2", names[i]);
				items.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	public void setArrayIds(int arrayIds, int drawIds) {
		// Before onCreate there is no adapter, so the call is ignored and the old array ids stay.
		if(adapter==null)return;
		nameArrayId = arrayIds;
		drawableArrayId = drawIds;
		List<? extends Map<String, ?>> items = buildItems();
		adapter.setItems(items);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The view must be set before super.onCreate, because AlertDialog builds its content
		// during onCreate.
		View view = inflater.inflate(R.layout.q1, null);
		setView(view);
		super.onCreate(savedInstanceState);

		try {
			grid = (GridView) findViewById(R.id.b);
			// Passing a null preference means no row gets the selection highlight.
			adapter = new ImageGridAdapter(getContext(), null,
					buildItems(), R.layout.N0,
					new String[] { "col1", "col2" }, new int[] { R.id.c,
					R.id.i });
			grid.setAdapter(adapter);
			// A selection such as focus moving by keyboard sends the same message and closes the
			// dialog, just as a click does.
			grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
										   int arg2, long arg3) {
					selectedIndex = arg2;

					// obtainMessage targets this handler, so sendMessage delivers the message back
					// to it.
					final Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = arg2;
					final Bundle bundle = new Bundle();
					bundle.putStringArray("item", new String[] {
							drawableNames[selectedIndex],
							names[selectedIndex] });
					msg.setData(bundle);
					handler.sendMessage(msg);

					// Dismisses right after sending, so only the first selection is reported.
					ImagePickerDialog.this.dismiss();

				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			// Same message as the selection listener: what 1, arg1 the position, and the drawable
			// name and name from the current arrays.
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					selectedIndex = position;

					final Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = position;
					final Bundle bundle = new Bundle();
					bundle.putStringArray("item", new String[] {
							drawableNames[selectedIndex],
							names[selectedIndex] });
					msg.setData(bundle);
					handler.sendMessage(msg);

					ImagePickerDialog.this.dismiss();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
