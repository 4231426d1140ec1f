package com.renlalio.cloudlibrary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 基础数组适配器类
 * 提供基础的数组适配器功能
 *
 * @param <T> 泛型类型
 */
public class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    //布局加载器
    protected LayoutInflater inflater;
    //上下文对象
    protected Context context;

    /**
     * 构造函数
     *
     * @param context 上下文对象
     * @param objects 数据列表
     */
    public BaseArrayAdapter(Context context, List<T> objects) {
        // Resource 0 means subclasses must inflate rows in their own getView.
        super(context, 0, objects);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

}
