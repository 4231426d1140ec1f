package com.renlalio.cloudlibrary.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.Category;
import com.renlalio.cloudlibrary.entity.Order;

import java.util.List;

/**
 * 订单展开列表适配器类
 * 用于显示可展开的订单列表
 */
public class ExpandableOrderAdapter extends BaseExpandableListAdapter {

    //布局加载器
    private LayoutInflater inflater;
    //父Activity引用
    private Activity activity;
    //分组名称列表
    private List<String> groups;
    //订单分类列表
    private List<Category> categories;

    /**
     * 构造函数
     *
     * @param activity   父Activity引用
     * @param groups     分组名称列表
     * @param categories 订单分类列表
     */
    public ExpandableOrderAdapter(Activity activity, List<String> groups, final List<Category> categories) {
        // Groups and categories are paired by index: category i holds the orders shown under group
        // i. Categories therefore needs at least as many entries as groups.
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.groups = groups;
        this.categories = categories;
    }

    /**
     * 获取指定组中指定位置的子项
     *
     * @param groupPosition 组位置
     * @param childPosition 子项位置
     * @return 子项对象
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getOrder().get(childPosition);
    }

    /**
     * 获取指定组中指定位置的子项ID
     *
     * @param groupPosition 组位置
     * @param childPosition 子项位置
     * @return 子项ID
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions. hasStableIds returning true holds only while orders keep their order.
        return childPosition;
    }

    /**
     * 获取子项视图
     *
     * @param groupPosition 组位置
     * @param childPosition 子项位置
     * @param isLastChild   是否为最后一项
     * @param convertView   可重用的视图
     * @param parent        父容器
     * @return 子项视图
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Only new rows are inflated. Every field and the click listener below are reset on
            // each bind, so recycled rows show no stale data.
            convertView = inflater.inflate(R.layout.item_order_child, null);
        }

        // The group name is what gets passed on as the order's status.
        final String status = getGroup(groupPosition).toString();
        final Order order = (Order) getChild(groupPosition, childPosition);

        ((TextView) convertView.findViewById(R.id.tv_order_code)).setText(order.getCode());
        ((TextView) convertView.findViewById(R.id.tv_order_customer)).setText(order.getCustomer_name());
        ((TextView) convertView.findViewById(R.id.tv_order_product)).setText(order.getProduct_info());

        // A null or blank colour shows as empty text, e.g. "  " becomes "". Other values are shown
        // untrimmed, so " red " keeps its spaces.
        String color = order.getMat_color() == null || "".equals(order.getMat_color().trim()) ? "" : order.getMat_color();
        ((TextView) convertView.findViewById(R.id.tv_order_color)).setText(color);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent().setClassName(activity, "com.renlalio.cloudlibrary.activity.OrderDetailActivity");
                // These extra keys must match the keys the detail screen reads.
                intent.putExtra("code", order.getCode());
                intent.putExtra("status", status);
                activity.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * 获取指定组的子项数量
     *
     * @param groupPosition 组位置
     * @return 子项数量
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if groupPosition has no matching category.
        return categories.get(groupPosition).getOrder().size();
    }

    /**
     * 获取指定位置的组对象
     *
     * @param groupPosition 组位置
     * @return 组对象
     */
    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * 获取组数量
     *
     * @return 组数量
     */
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * 获取组ID
     *
     * @param groupPosition 组位置
     * @return 组ID
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 获取组视图
     *
     * @param groupPosition 组位置
     * @param isExpanded    组是否已展开
     * @param convertView   可重用的视图
     * @param parent        父容器
     * @return 组视图
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Inflated fresh every time, ignoring convertView, so the red text set for 补单 groups never
        // carries over to another group's row.
        convertView = inflater.inflate(R.layout.item_order_group, null);

        String group = getGroup(groupPosition).toString();
        TextView groupText = ((TextView) convertView.findViewById(R.id.tv_group_name));
        //对补单进行特殊处理
        if (group.contains("补单")) {
            groupText.setTextColor(Color.RED);
        }
        groupText.setText(group);
        ((TextView) convertView.findViewById(R.id.tv_group_count)).setText("数量：" + getChildrenCount(groupPosition));

        ImageView statuImg = ((ImageView) convertView.findViewById(R.id.iv_group_indicator));
        //根据展开状态设置不同的图标
        if (isExpanded) {
            statuImg.setImageResource(R.drawable.ic_group_expanded);
        } else {
            statuImg.setImageResource(R.drawable.ic_group_collapsed);
        }

        return convertView;
    }

    /**
     * 判断id是否稳定
     *
     * @return id是否稳定
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * 判断子项是否可选择
     *
     * @param groupPosition 组位置
     * @param childPosition 子项位置
     * @return 子项是否可选择
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
