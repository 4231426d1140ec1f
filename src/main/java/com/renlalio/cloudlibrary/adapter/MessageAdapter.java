/*
 * Backs a list view with a caller-owned list of messages, and edits that same list in place when a
 * message is removed. Each row shows the title, time and content of one message. Row views are
 * inflated only when none is recycled, and their child views are cached in a holder kept as the
 * view's tag. Item ids are just positions, so they shift whenever removeMessageById deletes an
 * entry.
 */
package com.renlalio.cloudlibrary.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Message;

import java.util.List;

/**
 * 消息列表适配器类，用于处理消息列表的显示和管理
 */
public class MessageAdapter extends BaseAdapter {

    //消息数据
    private List<Message> messages;
    //布局加载器
    private LayoutInflater inflater;

    /**
     * 构造函数
     * @param messages 消息数据列表
     * @param activity 当前活动实例
     */
    public MessageAdapter(List<Message> messages, Activity activity) {
        this.messages = messages;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * 通过消息ID移除消息
     * @param id 要移除的消息ID
     */
    public void removeMessageById(int id){
        // An empty list returns without notifying. Otherwise the list is refreshed even when no
        // message has the id.
        if (messages.size() > 0) {
            for (int k = 0; k < messages.size(); k++) {
                // Ids are compared with ==, so this is an int comparison. Only the first match is
                // removed, because the loop breaks right after it.
                if (messages.get(k).get_id() == id) {
                    messages.remove(k);
                    break;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 获取消息数量
     * @return 消息数量
     */
    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * 获取指定位置的消息对象
     * @param position 消息位置
     * @return 消息对象
     */
    @Override
    public Object getItem(final int position) {
        return messages.get(position);
    }

    /**
     * 获取指定位置的项ID
     * @param position 项位置
     * @return 项ID
     */
    @Override
    public long getItemId(final int position) {
        // The id is the position. After a removal, every later item gets an id one lower than
        // before.
        return position;
    }

    /**
     * 获取指定位置的视图
     * @param position 项位置
     * @param convertView 可重用的视图
     * @param parent 父容器
     * @return 指定位置的视图
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MessageViewHolder holder;

        if (convertView == null) {

            // Passing the parent gives the row correct layout params, and false leaves attaching
            // it to the list view.
            convertView = inflater.inflate(R.layout.item_message, parent, false);

            holder = new MessageViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.tv_message_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_message_time);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_message_content);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_message_icon);

            convertView.setTag(holder);
        } else {
            // A recycled view already carries the holder that was created when it was first
            // inflated.
            holder = (MessageViewHolder) convertView.getTag();
        }

        // The three fields are read again from the list on every bind, so a reused row always
        // shows the current message at this position.
        holder.titleView.setText(messages.get(position).getTitle());
        holder.timeView.setText(messages.get(position).getTime());
        holder.contentView.setText(messages.get(position).getContent());

        return convertView;
    }

    /**
     * 消息视图持有者类，用于优化列表项视图
     */
    class MessageViewHolder {
        //消息标题视图
        TextView titleView;
        //消息时间视图
        TextView timeView;
        //消息内容视图
        TextView contentView;
        //消息图标视图
        ImageView imageView;
    }

}
