/*
 * Shows a grid of stage names followed by an exit entry, sends the picked entry to a Handler, and
 * then dismisses itself. generateDataList builds the rows from a string-array resource, leaves out
 * the current stage, and counts the rows in itemcounts. stageNameAt maps a grid position back to a
 * name with the same skip rule, so the two methods must stay in step. updateData rebuilds the rows
 * only once onCreate has created the adapter.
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

public class StageMenuDialog extends AlertDialog {
	private Context context = null;
	private Handler mHandler;
	private int selected = 0;
	/**
	 * mstageRes is a string-array resource id. avaiStage sets how many of its names are offered,
	 * and curStage is the index left out of the grid.
	 */
	private int mstageRes = 0;
	private int curStage = 0;
	private int avaiStage = 0;
	private GridView gv = null;
	private ImageGridAdapter sca = null;
	/**
	 * Counts every row including exit, so itemcounts - 1 is the exit position that both listeners
	 * and stageNameAt test for.
	 */
	private int itemcounts = 0;
	private String[] names;

	public StageMenuDialog(Context context, Handler handler, int stageRes,
			int currentStage, int availableStage) {
		super(context);
		this.context = context;
		mHandler = handler;
		mstageRes = stageRes;
		curStage = currentStage;
		avaiStage = availableStage;
	}

	public void updateData(int stageRes, int currentStage, int availableStage) {
		// sca exists only after onCreate. Earlier calls discard the new values, and the dialog
		// keeps the ones from its constructor.
		if (sca != null) {
			mstageRes = stageRes;
			curStage = currentStage;
			avaiStage = availableStage;
			List<? extends Map<String, ?>> data = generateDataList();
			sca.setItems(data);
		}
	}

	public List<? extends Map<String, ?>> generateDataList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			// Reset because each call rebuilds the whole list, and stageNameAt needs the count to
			// match the rows shown.
			itemcounts = 0;// 清零，重新计算
			names = this.getContext().getResources().getStringArray(mstageRes);
			int i;

			int length = names.length;

			for (i = 0; i < avaiStage; i++) {
				// Example: with avaiStage 4 and curStage 1 the rows are names 0, 2 and 3, then
				// exit, so itemcounts is 4. If avaiStage exceeds names.length, names[i] throws,
				// the catch below returns the rows built so far without exit, and itemcounts
				// counts only those rows.
				if (i != curStage) {
					HashMap<String, Object> hmap = new HashMap<String, Object>();
					Drawable dd = context.getResources().getDrawable(
							R.drawable.next);
					hmap.put("col1", dd);
					hmap.put("col2", names[i]);
					list.add(hmap);
					itemcounts++;
				}
			}

			// add exit enter menu
			
			HashMap<String, Object> hmap = new HashMap<String, Object>();
			// Exit is appended last, after all stage rows, unless an exception occurred earlier.
			Drawable dd = context.getResources().getDrawable(R.drawable.exit);
			hmap.put("col1", dd);
			hmap.put("col2",
					context.getResources().getString(R.string.draw_room_exit));
			list.add(hmap);
			itemcounts++;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	private String stageNameAt(int position) {
		// Reverses the skip: positions at or after curStage move up by one, so with curStage 1,
		// position 1 maps to names[2]. When curStage is outside 0 to avaiStage - 1,
		// generateDataList skipped no row and no shift is applied.
		if (position == itemcounts - 1)
			return context.getResources().getString(R.string.draw_room_exit);
		int index = position;
		if (curStage >= 0 && curStage < avaiStage && index >= curStage)
			index++;
		return names[index];
	}

	protected void onCreate(Bundle savedInstanceState) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is passed to setView before super.onCreate, where AlertDialog builds its
		// content from the view it was given.
		View customerLayout = inflater
				.inflate(R.layout.draw_stages_view, null);
		setView(customerLayout);
		super.onCreate(savedInstanceState);

		try {
			// findViewById can find the grid here because super.onCreate has already installed the
			// custom layout.
			gv = (GridView) findViewById(R.id.GridView01);
			sca = new ImageGridAdapter(getContext(), null, generateDataList(),
					R.layout.grid_row1, new String[] { "col1", "col2" },
					new int[] { R.id.ImageView01, R.id.TextView02 });
			gv.setAdapter(sca);

			// Selection and click send the same message. Its what is 2 for the exit row and 1 for
			// a stage, arg1 is the grid position, and the data bundle holds the entry's name under
			// "stage".
			gv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					selected = arg2;
					Message msg = mHandler.obtainMessage();
					// the last item is the exit entry
					if (arg2 == itemcounts - 1)
						msg.what = 2;
					else
						msg.what = 1;
					msg.arg1 = arg2;
					Bundle bundle = new Bundle();
					bundle.putString("stage", stageNameAt(selected));
					msg.setData(bundle);
					mHandler.sendMessage(msg);
					// The dialog closes right after the message is sent.
					dismiss();
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Same handling as the selection listener above, so a change to one should be
					// mirrored in the other.
					selected = arg2;
					Message msg = mHandler.obtainMessage();
					if (arg2 == itemcounts - 1)
						msg.what = 2;
					else
						msg.what = 1;
					msg.arg1 = arg2;
					Bundle bundle = new Bundle();
					bundle.putString("stage", stageNameAt(selected));
					msg.setData(bundle);
					mHandler.sendMessage(msg);
					dismiss();
				}

			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
