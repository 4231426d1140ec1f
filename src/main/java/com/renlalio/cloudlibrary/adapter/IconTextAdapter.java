/*
 * Shows a list in which each row pairs an icon resource with a text label, taken from two parallel
 * arrays at the same index. The item count and items come from the labels array instead of the
 * ArrayAdapter's own list. getView inflates the row layout once per recycled view and reuses it
 * through a holder.
 */
package com.renlalio.cloudlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;

/**
 * 带图标和文本的适配器类
 * 用于显示带有图标和文本的列表项
 */
public class IconTextAdapter extends ArrayAdapter<String> {

    //图标资源ID数组
    private int[] icons;
    //布局加载器
    private LayoutInflater inflater;
    //文本标签数组
    private String[] labels;

    /**
     * 构造函数
     *
     * @param context 上下文环境
     * @param labels  文本标签数组
     * @param icons   图标ID数组
     */
    public IconTextAdapter(Context context, String[] labels, int[] icons) {
        // Neither a backing list nor a real layout resource is passed. getCount, getItem and
        // getView are overridden, so the superclass's storage and layout are never consulted.
        super(context, 0);
        this.labels = labels;
        this.icons = icons;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 获取指定位置的项
     *
     * @param position 项的位置
     * @return 指定位置的项
     */
    @Override
    public String getItem(int position) {
        return labels[position];
    }

    /**
     * 获取项数量
     *
     * @return 项数量
     */
    @Override
    public int getCount() {
        // The labels array alone sets the count. The icons array must be at least as long, or
        // binding a later row fails.
        return labels.length;
    }

    /**
     * 获取指定位置的视图
     *
     * @param position    项的位置
     * @param convertView 可重用的视图
     * @param parent      父容器
     * @return 指定位置的视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        IconTextViewHolder holder;

        if (convertView == null) {

            holder = new IconTextViewHolder();

            convertView = inflater.inflate(R.layout.item_icon_text, parent, false);
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.labelView = (TextView) convertView.findViewById(R.id.tv_label);

            // Storing the holder on the view lets a recycled row skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (IconTextViewHolder) convertView.getTag();
        }

        // Indexes icons by the row position. For example, with 3 labels and 2 icons, row 2 throws.
        holder.iconView.setImageResource(icons[position]);
        holder.labelView.setText(labels[position]);

        return convertView;
    }

    /**
     * 视图持有者类，用于优化列表项视图
     */
    class IconTextViewHolder {
        //图标视图
        ImageView iconView;
        //文本视图
        TextView labelView;
    }

}
