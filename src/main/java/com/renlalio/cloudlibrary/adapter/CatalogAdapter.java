package com.renlalio.cloudlibrary.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.entity.MeasureTipContent;

import java.util.List;

/**
 * 表单目录适配器类
 * 功能：显示表单目录列表，支持点击事件
 */
public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 数据列表
    private List<MeasureTipContent> items;
    // 当前选中的目录项内容
    private MeasureTipContent selectedContent;
    // 当前选中的视图
    private TextView selectedView;
    // 点击事件监听器
    private OnItemClickListener listener;

    /**
     * 目录列表点击事件接口
     */
    public interface OnItemClickListener {
        /**
         * 目录项点击回调
         * @param catalogContent 点击的目录项内容
         * @param position 点击的位置
         */
        void onItemClick(MeasureTipContent catalogContent, int position);
    }

    /**
     * 添加单个数据项
     * @param item 目录项内容
     */
    public void addItem(MeasureTipContent item) {
        // Does not notify; callers must call notifyDataSetChanged themselves.
        items.add(item);
    }

    /**
     * 在指定位置添加多个数据项
     * @param position 插入位置
     * @param newItems 要添加的目录项列表
     */
    public void addItemsAt(int position, List<MeasureTipContent> newItems) {
        // Position must lie in 0..size, or addAll throws IndexOutOfBoundsException.
        items.addAll(position, newItems);
        notifyDataSetChanged();
    }

    /**
     * 添加多个数据项
     * @param newItems 目录项列表
     */
    public void addItems(List<MeasureTipContent> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * 清空所有数据项
     */
    public void clearItems() {
        // Does not notify, unlike resetItems; callers must refresh the list themselves.
        items.clear();
    }

    /**
     * 获取数据列表
     * @return 目录项列表
     */
    public List<MeasureTipContent> getItems(){
        // Returns the live list, not a copy, so edits through it bypass notification.
        return items;
    }

    /**
     * 获取指定位置的数据项
     * @param position 位置
     * @return 目录项内容
     */
    public MeasureTipContent getItem(int position) {
        return items.get(position);
    }

    /**
     * 获取当前选中的目录项
     * @return 选中的目录项内容
     */
    public MeasureTipContent getSelectedContent(){
        return selectedContent;
    }

    /**
     * 移除指定数据项
     * @param item 要移除的目录项
     */
    public void removeItem(MeasureTipContent item) {
        // Removes only the first equal item. It still notifies when nothing matched.
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * 重置了设置的所有数据
     */
    public void resetItems(){
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * 设置数据列表
     * @param newItems 新的目录项列表
     */
    public void setItems(List<MeasureTipContent> newItems) {
        // Keeps the caller's list itself, so later changes to it appear only after a notify.
        items = newItems;
        notifyDataSetChanged();
    }

    /**
     * 设置点击事件监听器
     * @param listener 点击事件监听器
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 获取项目数量
     * @return 目录项数量
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 创建视图持有者
     * @param parent 父容器
     * @param viewType 视图类型
     * @return 视图持有者
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_catalog, parent, false);
        return new CatalogViewHolder(view);
    }

    /**
     * 绑定数据到视图
     * @param holder 视图持有者
     * @param position 位置
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CatalogViewHolder) {
            CatalogViewHolder catalogHodler = (CatalogViewHolder) holder;
            final MeasureTipContent content = getItem(position);
            catalogHodler.titleView.setText(content.getCatalog());

            // Binding position 0 makes it the selection when no item of the list is selected yet,
            // so after setItems the first item is selected by default.
            if (position == 0 && (selectedContent == null || !items.contains(selectedContent))) {
                selectedContent = content;
            }
            boolean isSelected = content.equals(selectedContent);
            catalogHodler.titleView.setSelected(isSelected);
            if (isSelected) {
                selectedView = catalogHodler.titleView;
            }

            catalogHodler.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one title stays selected: the previous view is cleared before the
                    // clicked one is marked.
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    v.setSelected(true);
                    selectedView = (TextView) v;
                    selectedContent = content;
                    if (listener != null) {
                        // Reports the position captured when this row was last bound.
                        listener.onItemClick(content, position);
                    }
                }
            });
        }
    }

    /**
     * 构造函数
     * @param items 目录项列表
     */
    public CatalogAdapter(List<MeasureTipContent> items) {
        this.items = items;
    }

    /**
     * 目录项视图持有者类
     */
    private static class CatalogViewHolder extends RecyclerView.ViewHolder {

        // 目录项标题视图
        private TextView titleView;

        /**
         * 构造函数
         * @param itemView 目录项视图
         */
        public CatalogViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_catalog);
        }
    }

    /**
     * 默认构造函数
     */
    public CatalogAdapter() {

    }
}
