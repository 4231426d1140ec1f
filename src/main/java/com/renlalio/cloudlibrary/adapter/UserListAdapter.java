/*
 * Lists saved users by name and lets each row delete its user from both the database manager and
 * the in-memory list. The list and manager come from the caller and are changed directly by the
 * delete button. Row views are recycled through a holder kept as the view's tag, and the click
 * listener is set again on every bind, so it always refers to the row's latest position.
 */
package com.renlalio.cloudlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.LoginDBManger;
import com.renlalio.cloudlibrary.entity.YFUser;

import java.util.List;

/**
 * 用户列表适配器类
 */
public class UserListAdapter extends BaseAdapter {

    // 上下文对象
    private Context context;
    // 数据库管理器
    private LoginDBManger dbManager;
    // 用户列表数据
    private List<YFUser> users;
    // 布局加载器
    private LayoutInflater inflater;

    /**
     * 构造函数
     * @param context 上下文对象
     * @param users 用户列表数据
     * @param dbManager 数据库管理器
     */
    public UserListAdapter(Context context,List<YFUser> users,LoginDBManger dbManager){
        this.context = context;
        this.dbManager = dbManager;
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 获取列表项数量
     * @return 列表项数量
     */
    @Override
    public int getCount() {
        return users.size();
    }

    /**
     * 获取指定位置的列表项
     * @param position 位置
     * @return 列表项
     */
    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    /**
     * 获取列表项ID
     * @param id ID
     * @return ID
     */
    @Override
    public long getItemId(int id) {
        // Returns the position as the id.
        return id;
    }

    /**
     * 获取列表项视图
     * @param position 位置
     * @param convertView 转换视图
     * @param parent 父容器
     * @return 列表项视图
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder is created on every call. On the recycle path it is thrown away and
        // replaced by the tagged one.
        UserViewHolder viewHolder = new UserViewHolder();

        if (convertView == null) {
            // Inflated with a null parent, so the layout params declared on the item's root are
            // not applied.
            convertView = inflater.inflate(R.layout.item_saved_user, null);

            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_user_name);
            viewHolder.deleteButton = (TextView) convertView.findViewById(R.id.tv_delete_user);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (UserViewHolder)convertView.getTag();
        }

        viewHolder.nameView.setText(users.get(position).getDr_Name());

        // Setting the listener again replaces the one from the view's previous binding. Each
        // captures the position it was bound with, which stays valid because notifyDataSetChanged
        // triggers a rebind.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read from the list before it is removed, so the database delete must
                // come first. Removing first would delete the user that moves into this position.
                dbManager.deleteUser(users.get(position));
                users.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * 用户视图持有者类
     */
    class UserViewHolder {
        // 用户名称视图
        TextView nameView;
        // 删除按钮
        TextView deleteButton;
    }
}
