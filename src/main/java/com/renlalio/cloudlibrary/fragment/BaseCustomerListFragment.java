package com.renlalio.cloudlibrary.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.adapter.YfBaseAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.customview.ECSegmentedControl;
import com.renlalio.cloudlibrary.dao.CustomerManager;
import com.renlalio.cloudlibrary.entity.Customer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared list screen for customers split into four stages: temporary, measuring, design and
 * project. Subclasses fill the list in switchStage. The search box can show matches from all
 * stages at once.
 */
public abstract class BaseCustomerListFragment extends ViewPagerFrament {

    // 临时客户
    protected List<Customer> tempCustomer;
    // 量房客户
    protected List<Customer> measureCustomer;
    // 设计客户
    protected List<Customer> designCustomer;
    // 工程客户
    protected List<Customer> productCustomer;
    // 所有阶段的客户，用于关键字搜索
    protected List<Customer> allCustomers[];

    // 当前阶段选择
    protected int currentStage = 0;

    //用于显示的客户
    protected List<Customer> listviewData;

    // view
    // 阶段选择View
    protected ECSegmentedControl eCSegmentedControl;

    // 搜索View
    protected RelativeLayout rl_edit_search;
    // 搜索EditText
    protected EditText edit_search;
    // 删除搜索字符按钮
    protected ImageView imgv_delete;
    // 显示客户列表
    protected ListView listview_contacts;

    // adapter
    protected ArrayAdapter listviewAdapter;

    protected CharSequence segmentStrings[];

    public static BaseFragment newInstance(List<Customer> tempCustomer,
                                               List<Customer> measureCustomer,
                                               List<Customer> designCustomer,
                                               List<Customer> productCustomer) {

        // Always builds the concrete CustomerListFragment, whichever class this factory is called
        // through.
        BaseFragment f = new CustomerListFragment();

        Bundle args = new Bundle();
        // Each list's runtime class must implement Serializable, or this cast throws. Any list
        // that is missing is replaced by an empty one in onCreate.
        args.putSerializable("tempCustomer", (Serializable) tempCustomer);
        args.putSerializable("measureCustomer", (Serializable) measureCustomer);
        args.putSerializable("designCustomer", (Serializable) designCustomer);
        args.putSerializable("productCustomer", (Serializable) productCustomer);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listviewData=new ArrayList<Customer>();
        // 临时客户
        tempCustomer = (List<Customer>) getArguments().getSerializable(
                "tempCustomer");

        // 量房客户
        measureCustomer = (List<Customer>) getArguments().getSerializable(
                "measureCustomer");

        // 设计客户
        designCustomer = (List<Customer>) getArguments().getSerializable(
                "designCustomer");

        // 工程客户
        productCustomer = (List<Customer>) getArguments().getSerializable(
                "productCustomer");

        // Null lists become empty ones, so switchStage and the search can iterate without null
        // checks.
        tempCustomer = (tempCustomer == null) ? new ArrayList<Customer>()
                : tempCustomer;
        measureCustomer = (measureCustomer == null) ? new ArrayList<Customer>()
                : measureCustomer;
        designCustomer = (designCustomer == null) ? new ArrayList<Customer>()
                : designCustomer;
        productCustomer = (productCustomer == null) ? new ArrayList<Customer>()
                : productCustomer;

        // This array follows stage index order: 0 temporary, 1 measuring, 2 design, 3 project.
        allCustomers = new List[]{
                tempCustomer, measureCustomer, designCustomer, productCustomer};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_base_customer_list,
                container, false);

        eCSegmentedControl = (ECSegmentedControl) v
                .findViewById(R.id.contacts_header);

        rl_edit_search = (RelativeLayout) v.findViewById(R.id.rl_edit_search);

        edit_search = (EditText) rl_edit_search.findViewById(R.id.edit_search);

        imgv_delete = (ImageView) rl_edit_search.findViewById(R.id.imgv_delete);
        listview_contacts = (ListView) v.findViewById(R.id.listview_contacts);
        return v;
    }

    @Override
    protected void loadData() {
        // The adapter wraps listviewData itself, so switchStage and sortCustomer change what is
        // shown by editing that list.
        listviewAdapter = new ContactsAdapter(getActivity(), listviewData);
        listview_contacts.setAdapter(listviewAdapter);

        // 设置阶段
        eCSegmentedControl.setSelectedIndex(currentStage);

        // 初始化 显示数据
        switchStage(currentStage);
    }

    @Override
    protected void bindListeners() {
        // 设置segment的类型监听
        eCSegmentedControl
                .setECSegmentedControlListener(new ECSegmentedControl.ECSegmentedControlListener() {

                    @Override
                    public void onSelectIndex(int index) {
                        // The text is cleared before switching. Clearing it fires the TextWatcher,
                        // which empties the list. Switching first would have that empty list
                        // replace the new stage's data.
                        edit_search.setText("");
                        switchStage(index);
                    }
                });

        edit_search.addTextChangedListener(new TextWatcher() {
            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Non-empty text runs a search on every edit. Empty text is left to
                // afterTextChanged.
                if (!TextUtils.isEmpty(s)) {// 显示出符合关键字的客户
                    findKeywordCustomer(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                beforeText = s.toString();

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a change that ends empty clears the list and hides the delete button.
                // Empty-to-empty changes, such as the setText("") on a stage switch with no search
                // typed, are ignored. The stage list comes back when the box loses focus or the
                // keyboard hides.
                if (TextUtils.isEmpty(beforeText) && TextUtils.isEmpty(s)) {// 如果两次为空，就取消这次响应
                } else if (TextUtils.isEmpty(s)) {// 不输入一个字符，就显示"未找到"
                    clearToshowNoCustomer();
                    imgv_delete.setVisibility(View.GONE);
                } else {
                    imgv_delete.setVisibility(View.VISIBLE);
                }

            }
        });

        edit_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edit_search.getText())) {
                    listviewAdapter.clear();
                }

                /**
                 * 选中输入框的原始字符
                 */
                if (v instanceof EditText) {// 选中单前原始字符
                    String str = ((EditText) v).getText().toString();
                    int focusIndex = ((EditText) v).getSelectionStart();
                    // The tag is a select-all toggle that only applies when the caret is at the
                    // end of non-empty text. The first such click selects everything. The next
                    // click only resets the flag. Calling setText again fires the TextWatcher, so
                    // the search reruns.
                    if (!TextUtils.isEmpty(str) && focusIndex == str.length()) {
                        boolean isSelectAll = false;
                        if (v.getTag() != null)
                            isSelectAll = (Boolean) v.getTag();
                        if (!isSelectAll) {// 如果没有标志没有选择全部，第一次点击触发全选样式
                            ((EditText) v).setText(str);
                            ((EditText) v).selectAll();
                            v.setTag(true);
                        } else {
                            v.setTag(false);

                        }
                    }
                }
            }
        });

        edit_search
                .setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus
                                && TextUtils.isEmpty(edit_search.getText())) {// 失去焦点，并且文本为空
                            // Leaving an empty search box brings back the selected stage's
                            // customers.
                            switchStage(currentStage);
                        }
                    }
                });
        imgv_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(), 0);
                }
                // The text is cleared before focus is dropped. That way the focus listener sees an
                // empty box and restores the current stage list.
                edit_search.setText("");
                edit_search.clearFocus();
            }
        });
    }

    /**
     * 重新排序
     */
    protected void sortCustomer() {
        // 重新排序：未读在前，已读在后
        List<Customer> unReadCustomers = new ArrayList<Customer>();
        List<Customer> readCustomers = new ArrayList<Customer>();
        CustomerManager.classifyCustomer(listviewData, unReadCustomers, readCustomers);
        CustomerManager.sortCustomerById(unReadCustomers);
        CustomerManager.sortCustomerById(readCustomers);

        listviewData.clear();
        listviewData.addAll(unReadCustomers);
        listviewData.addAll(readCustomers);
    }

    /**
     * 阶段切换
     *
     * @param stage 需要切换到的阶段
     */
    protected abstract void switchStage(int stage);

    /**
     * Rebuilds the list from a plain substring match on name or id across all four stages,
     * whatever stage is selected. The match is case-sensitive. A customer held in more than one
     * stage list is added once per list. Matches are added through the adapter, then sorted in
     * listviewData, the list the adapter was built around.
     */
    protected void findKeywordCustomer(CharSequence s) {
        listviewAdapter.clear();
        for (List<Customer> lc : allCustomers) {
            if (lc != null) {
                for (Customer c : lc) {
                    if (c.getCname().contains(s.toString())
                            || c.getCid().contains(s.toString())) {
                        listviewAdapter.add(c);
                    }
                }
            }
        }
        sortCustomer();
        listviewAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the shown list while the search box is empty, without going back to the stage data.
     */
    private void clearToshowNoCustomer() {
        listviewAdapter.clear();
        listviewAdapter.notifyDataSetChanged();
    }

    protected class ContactsAdapter extends YfBaseAdapter<Customer> {

        public ContactsAdapter(Context context, List<Customer> listBean) {
            super(context, listBean);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Customer customer = getItem(position);

            ViewHolder viewHolder = null;
            if (convertView == null) {
                // Every field is set on every call. Recycled rows would otherwise keep the
                // previous customer's icon, flag or text.
                convertView = layoutInflater.inflate(
                        R.layout.contacts_group_item, parent, false);
                viewHolder = new ViewHolder();

                viewHolder.imgv_headphoto = (ImageView) convertView
                        .findViewById(R.id.imgv_leftphoto);
                viewHolder.tv_status = (TextView) convertView
                        .findViewById(R.id.tv_status);

                viewHolder.imgv_newflag = (ImageView) convertView.findViewById(R.id.imgv_newflag);
                viewHolder.tv_customerName = (TextView) convertView
                        .findViewById(R.id.tv_text_top);

                viewHolder.tv_customer_loupan = (TextView) convertView
                        .findViewById(R.id.tv_text_bottom);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (customer.isWomen()) {
                viewHolder.imgv_headphoto.setImageResource(R.drawable.woman_78);
            } else {
                viewHolder.imgv_headphoto.setImageResource(R.drawable.man_78);
            }
            String cstatus = "";
            // An empty status is shown as "临时" (temporary).
            if ("".equals(customer.getCstatus())) {
                cstatus = "临时";
            } else {
                cstatus = customer.getCstatus();
            }
            viewHolder.tv_status.setText(cstatus);
            //显示是否未读
            if (!customer.read) {
                viewHolder.imgv_newflag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgv_newflag.setVisibility(View.GONE);
            }
            viewHolder.tv_customerName.setText(customer.getCname());

            // Without a building name, or with "其他", the customer's address is shown instead.
            if (TextUtils.isEmpty(customer.getLoupan()) || "其他".equals(customer.getLoupan())) {
                viewHolder.tv_customer_loupan
                        .setText(customer.getCaddr());
            } else {
                viewHolder.tv_customer_loupan
                        .setText(customer.getLoupan());
            }
            return convertView;
        }

        class ViewHolder {
            ImageView imgv_headphoto;
            TextView tv_status;
            ImageView imgv_newflag;
            TextView tv_customerName;
            TextView tv_customer_loupan;
        }

    }


    @Override
    public void onSoftKeyBoard(boolean show) {
        if (!show) {
            //处理键盘回缩
            if (edit_search != null
                    && TextUtils.isEmpty(edit_search.getText())) {// 键盘收起，并且文本为空
                // The keyboard closing over an empty box restores the stage list, just as losing
                // focus does.
                switchStage(currentStage);
            }
        }
    }

    @Override
    public void onFocusChange(MotionEvent ev) {
        if (edit_search != null ) {
            //处理触摸事件，设置焦点状态
            int x = (int) ev.getRawX();
            int y = (int) ev.getRawY();
            Point p = new Point(x, y);
            if (BusinessUtil.pointInView(p, edit_search)) {
                edit_search.requestFocus();

            } else {
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(), 0);
                }
                // Dropping focus runs the focus listener. Clearing the tag makes the next click on
                // the box select all again.
                edit_search.clearFocus();
                edit_search.setTag(null);
            }
        }
    }
}
