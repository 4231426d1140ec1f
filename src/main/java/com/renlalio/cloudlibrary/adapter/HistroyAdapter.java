/*
 * Lists saved login users, one row per user showing getDr_Name(), with a delete control on each
 * row. The adapter keeps the caller's list reference and the given LoginDBManger; a delete tap
 * removes the user through the manager, then from that same list, so the caller's list shrinks
 * too.
 */
package com.renlalio.cloudlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.dao.LoginDBManger;
import com.renlalio.cloudlibrary.entity.YFUser;

import java.util.List;

public class HistroyAdapter extends BaseAdapter {

	
	private Context mContext;
	private LayoutInflater inflater;
	private List<YFUser> users;
	private LoginDBManger manger;
	public HistroyAdapter(Context mContext,List<YFUser> users,
			LoginDBManger manger) {
		
		this.mContext = mContext;
		this.manger = manger;
		this.users = users;
		this.inflater = LayoutInflater.from(mContext);
		
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when an earlier row is deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LoginHolder holder = new LoginHolder();
		if(convertView == null)
		{
			
			convertView = inflater.inflate(R.layout.item_histroy, null);
			holder.tv_text = (TextView) convertView.findViewById(R.id.histroy_text);
			
			holder.tv_draw = (TextView) convertView.findViewById(R.id.histroy_del);
			convertView.setTag(holder);
		}
		else
		{
			holder = (LoginHolder) convertView.getTag();
		}
		holder.tv_text.setText(users.get(position).getDr_Name());
		holder.tv_draw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The user is read before removal, because after remove(position) that index holds
				// the next user; notifyDataSetChanged then rebinds rows, giving each listener its
				// new position.
				manger.deleteUser(users.get(position));
				users.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	class LoginHolder
	{
		TextView tv_text;
		TextView tv_draw;
	}
}
