/*
 * Shows a grid of stage names from a string-array resource, leaving out one index and ending with
 * a trailing "more" entry. A choice is reported to the owner's Handler and the dialog then closes.
 * buildItems fills the rows the ImageGridAdapter binds, with the image under "col1" and the text
 * under "col2", and recounts count. The listeners use count to recognise the trailing entry.
 * Selecting or clicking sends what 1 with the stage name, or what 2 for the trailing entry.
 * refreshItems takes effect only after onCreate has created the adapter.
 */
package com.renlalio.cloudlibrary.drawing;

import android.app.AlertDialog;
import android.content.Context;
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

public class StageSelectDialog extends AlertDialog {
	private Context context;
	private Handler handler;
	private String[] stages;
	private int stagesResId;
	private int selectedIndex = 0;
	private GridView gridView = null;
	private ImageGridAdapter adapter = null;
	/**
	 * Rows made by the last buildItems call, including the trailing entry, which sits at position
	 * count-1.
	 */
	private int count = 0;
	/**
	 * Stage index left out of the grid; a negative value leaves none out.
	 */
	private int excludeIndex;
	/**
	 * Number of leading array entries offered. An index past the array's end throws inside
	 * buildItems, whose catch then returns the rows built so far without the trailing entry.
	 */
	private int itemCount;
	public StageSelectDialog(Context context,Handler handler,int stagesResId,int excludeIndex,int itemCount) {
		super(context);
		this.context = context;
		this.handler = handler;
		this.stagesResId = stagesResId;
		this.excludeIndex = excludeIndex;
		this.itemCount = itemCount;
	}
	/**
	 * Reloads the strings on each call so the listeners index the same array the rows came from.
	 * Example: itemCount 4 with excludeIndex 1 gives stages 0, 2 and 3 plus the trailing entry, so
	 * count is 4.
	 */
	public List<? extends Map<String, ?>> buildItems() 
	{
		List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
		try {
			count = 0;
			stages = getContext().getResources().getStringArray(stagesResId);
			int itemCnt = stages.length;
			for(int i=0;i<itemCount;i++)
			{
				if(i==excludeIndex)
				{
					continue;
				}
				HashMap<String,Object> item = new HashMap<String,Object>();
				item.put("col1", context.getResources().getDrawable(R.drawable.stage_item));
				item.put("col2", stages[i]);
				list.add(item);
				count++;
			}
			// The last entry is the extra item that is reported with what == 2
			HashMap<String,Object> item = new HashMap<String,Object>();
			item.put("col1", context.getResources().getDrawable(R.drawable.stage_more));
			item.put("col2", context.getResources().getString(R.string.stage_more));
			list.add(item);
			count++;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}	
	
	/**
	 * Before onCreate has run the adapter is null, and the new arguments are dropped without being
	 * stored.
	 */
	public void refreshItems(int stagesResId,int excludeIndex,int itemCount)
	{
		if(adapter==null)
		{
			return;
		}
		this.stagesResId = stagesResId;
		this.excludeIndex = excludeIndex;
		this.itemCount = itemCount;
		List<? extends Map<String, ?>> list = buildItems();
		adapter.setItems(list);
	}
	/**
	 * Steps over the excluded stage; with excludeIndex 1, positions 0, 1 and 2 map to stages 0, 2
	 * and 3.
	 */
	private int stageIndexFor(int position)
	{
		return (excludeIndex >= 0 && position >= excludeIndex) ? position + 1 : position;
	}
    @Override  
    protected void onCreate(Bundle savedInstanceState)
    {      
    	// setView must run before super.onCreate so the custom view is part of the layout that
    	// findViewById searches.
    	View v = LayoutInflater.from(context).inflate(R.layout.stage_select_dialog, null);
    	setView(v);
        super.onCreate(savedInstanceState);
        try {
            gridView = (GridView)findViewById(R.id.grid_view);
	        adapter = new ImageGridAdapter(
	            getContext(), 
            		null,
            		buildItems(),
                
	            R.layout.stage_grid_item,
	            new String[]{"col1", "col2"}, 
	            new int[]{R.id.item_image, R.id.item_text});
	        gridView.setAdapter(adapter);
	        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// At the trailing position stageIndexFor can point past the stages shown, so
					// the name is looked up only for the other positions.
					selectedIndex = stageIndexFor(position);
					Message msg = handler.obtainMessage();
					if(position==count-1)
					{
						msg.what = 2;
					}
					else
					{
						msg.what = 1;
					}
					// arg1 is the grid position, not the stage index, so receivers get the stage
					// from the "stage" string.
					msg.arg1 = position;
					Bundle data = new Bundle();
					data.putString("stage", position==count-1 ? context.getResources().getString(R.string.stage_more) : stages[selectedIndex]);
					msg.setData(data);        				
					handler.sendMessage(msg);
					dismiss();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
	    	}); 
	        
	        // Touch clicks build the same message as selection changes.
	        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
					selectedIndex = stageIndexFor(position);
					Message msg = handler.obtainMessage();
					if(position==count-1)
					{
						msg.what = 2;
					}
					else
					{
						msg.what = 1;
					}	        				
					msg.arg1 = position;
					Bundle data = new Bundle();
					data.putString("stage", position==count-1 ? context.getResources().getString(R.string.stage_more) : stages[selectedIndex]);
					msg.setData(data);        				
					handler.sendMessage(msg);
					dismiss();
				}
	    	});
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
