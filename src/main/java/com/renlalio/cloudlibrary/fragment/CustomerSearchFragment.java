/*
 * Lets the user browse customers by segment tab and search across all of them in one list.
 * onCreateView looks up the views; the inherited lifecycle then calls bindListeners and loadData,
 * which load four groups from CustomerCache and bind a CustomerAdapter over the shownCustomers
 * list. Subclasses fill the list per tab through loadTab. Typing runs filterCustomers over every
 * group, while emptying the input, losing focus, switching segments or being shown again brings
 * the current tab back. The search input's tag holds the select-all toggle state that
 * onScreenTouch resets.
 */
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

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.customview.ECSegmentedControl;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.entity.Customer;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomerSearchFragment extends BaseCustomerFragment {
    protected int selectedTab = 0;

    protected ECSegmentedControl segmentControl;
    protected CharSequence[] titles;
    protected RelativeLayout searchLayout;
    protected EditText searchInput;
    protected ImageView clearButton;
    protected ListView listView;
    protected List<Customer> shownCustomers;
    protected ArrayAdapter resultAdapter;
    /**
     * Holds the four groups in a fixed order so that filterCustomers searches every group
     * whichever tab is showing. Entries may be null, and the filter skips null entries.
     */
    protected List<Customer>[] customerGroups;
    protected List<Customer> firstGroup;
    protected List<Customer> secondGroup;
    protected List<Customer> thirdGroup;
    protected List<Customer> fourthGroup;

    /**
     * A static entry point that lets the anonymous text watcher reach the private clearAdapter.
     */
    static void clearAdapterOf(CustomerSearchFragment fragment) {
        fragment.clearAdapter();
    }
    private void clearAdapter() {
        resultAdapter.clear();
        resultAdapter.notifyDataSetChanged();
    }

    @Override
    protected void loadData() {
        shownCustomers = new ArrayList<>();
        firstGroup = CustomerCache.getTempCustomers();
        secondGroup = CustomerCache.getPendingMeasureCustomers();
        thirdGroup = CustomerCache.getAdvancedCustomers();
        fourthGroup = CustomerCache.getOtherCustomers();
        customerGroups = new List[] {
            firstGroup, secondGroup, thirdGroup, fourthGroup
        };
        // The adapter is given shownCustomers, the same list reorderCustomers clears and refills
        // in place.
        resultAdapter = new CustomerAdapter(getActivity(), shownCustomers);
        listView.setAdapter(resultAdapter);
        segmentControl.setSelectedIndex(selectedTab);
        // The control is set before loadTab so that the highlighted segment matches the list on
        // first display.
        loadTab(selectedTab);
    }

    @Override
    protected void bindListeners() {
        segmentControl.setECSegmentedControlListener(new ECSegmentedControl.OnSegmentChangeListener() {
            @Override
            public void onSegmentChanged(int newIndex) {
                // The text is cleared before loadTab because setText runs the watcher
                // synchronously. When the old text was non-empty, the watcher clears the adapter,
                // and doing this after loadTab would wipe the tab that was just loaded.
                searchInput.setText("");
                loadTab(newIndex);
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            private String previousText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text is saved so that afterTextChanged can tell an empty-to-empty change
                // apart from a real clear.
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    filterCustomers(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only if the text was or is non-empty. A change from "ab" to "" clears the
                // results and hides the clear button, while a change from "" to "a" shows the
                // button.
                if (!TextUtils.isEmpty(previousText) || !TextUtils.isEmpty(s)) {
                    if (TextUtils.isEmpty(s)) {
                        clearAdapterOf(CustomerSearchFragment.this);
                        clearButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(searchInput.getText())) {
                    resultAdapter.clear();
                }
                // The tag holds whether the last click selected all the text. With text "abc" and
                // the caret at 3, a first click selects all and sets the tag to true, and the next
                // such click only resets it to false. Calling setText with the same content also
                // fires the watcher, so the filter runs again.
                if (v instanceof EditText) {
                    EditText editText = (EditText) v;
                    String content = editText.getText().toString();
                    int cursorPos = editText.getSelectionStart();
                    if (!TextUtils.isEmpty(content) && cursorPos == content.length()) {
                        if (v.getTag() != null && (boolean) v.getTag()) {
                            v.setTag(false);
                        } else {
                            editText.setText(content);
                            editText.selectAll();
                            v.setTag(true);
                        }
                    }
                }
            }
        });
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the input loses focus with no text, the cleared result list is replaced by
                // the current tab again.
                if (!hasFocus) {
                    if (TextUtils.isEmpty(searchInput.getText())) {
                        loadTab(selectedTab);
                    }
                }
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                // Clearing the text empties the results through the watcher. If the input held
                // focus, clearFocus then triggers the focus listener, which reloads selectedTab.
                searchInput.setText("");
                searchInput.clearFocus();
            }
        });
    }

    /**
     * 处理点击屏幕事件
     * @param ev 事件对象
     */
    @Override
    public void onScreenTouch(MotionEvent ev) {
        if (searchInput == null) {
            return;
        }
        int x = (int)ev.getRawX();
        int y = (int)ev.getRawY();
        Point point = new Point(x, y);
        // Raw screen coordinates are used, so the hit test is made against the input's position on
        // the screen.
        if (BusinessUtil.pointInView(point, searchInput)) {
            searchInput.requestFocus();
        } else {
            if (getActivity().getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
            searchInput.clearFocus();
            // Resetting the tag makes the next click on text with the caret at the end select all
            // again.
            searchInput.setTag(null);
        }
    }

    @Override
    public void onHiddenStateChanged(boolean hidden) {
        if (!hidden) {
            if (searchInput != null && TextUtils.isEmpty(searchInput.getText())) {
                // The tab is reloaded only if no search text is pending, so that an active search
                // result survives being hidden and shown again.
                loadTab(selectedTab);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_customer_search, container, false);
        segmentControl = view.findViewById(R.id.segment_control);
        searchLayout = view.findViewById(R.id.search_layout);
        // The input and the clear button are looked up inside searchLayout rather than the whole
        // view.
        searchInput = searchLayout.findViewById(R.id.search_input);
        clearButton = searchLayout.findViewById(R.id.clear_button);
        listView = view.findViewById(R.id.list_view);
        return view;
    }

    protected void filterCustomers(CharSequence s) {
        // This clears the adapter, after which every match is added straight back through it.
        resultAdapter.clear();
        for (List<Customer> group : customerGroups) {
            if (group == null) {
                continue;
            }
            for (Customer customer : group) {
                // String.contains makes this a case-sensitive substring match on either name or
                // cid, and an empty query is never passed here by the watcher. A customer present
                // in two groups is added twice.
                if (customer.getCname().contains(s.toString()) || customer.getCid().contains(s.toString())) {
                    resultAdapter.add(customer);
                }
            }
        }
        reorderCustomers();
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * 对显示的客户重新排序
     */
    protected void reorderCustomers() {
        List<Customer> unreadCustomers = new ArrayList<>();
        List<Customer> readCustomers = new ArrayList<>();
        // CustomerDao splits shownCustomers into unread and read lists, and each list is sorted
        // with sortByCidDescending. Unread customers are then placed ahead of read ones, and the
        // list is refilled in place so that the adapter sees the new order.
        CustomerDao.splitByReadState(shownCustomers, unreadCustomers, readCustomers);
        CustomerDao.sortByCidDescending(unreadCustomers);
        CustomerDao.sortByCidDescending(readCustomers);
        shownCustomers.clear();
        shownCustomers.addAll(unreadCustomers);
        shownCustomers.addAll(readCustomers);
    }

    /**
     * Subclasses fill the list for a tab. The method is called with selectedTab or with the index
     * the segment control reports.
     */
    protected abstract void loadTab(int newIndex);

    protected class CustomerAdapter extends BaseArrayAdapter<Customer> {
        public CustomerAdapter(Context context, List<Customer> customers) {
            super(context, customers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Customer customer = getItem(position);
            CustomerViewHolder customerViewHolder = null;
            // Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_customer, parent, false);
                customerViewHolder = new CustomerViewHolder();
                customerViewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                customerViewHolder.statusText = (TextView) convertView.findViewById(R.id.status_text);
                customerViewHolder.unreadDot = (ImageView) convertView.findViewById(R.id.unread_dot);
                customerViewHolder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                customerViewHolder.addressText = (TextView) convertView.findViewById(R.id.address_text);
                convertView.setTag(customerViewHolder);
            } else {
                customerViewHolder = (CustomerViewHolder) convertView.getTag();
            }

            // 设置头像
            if (customer.isWomen()) {
                customerViewHolder.avatar.setImageResource(R.drawable.ic_customer_female);
            } else {
                customerViewHolder.avatar.setImageResource(R.drawable.ic_customer_male);
            }
            // 设置客户状态
            customerViewHolder.statusText.setText("".equals(customer.getCstatus()) ? context.getString(R.string.customer_status_default) : customer.getCstatus());
            // 设置未读标致
            if (!customer.read) {
                customerViewHolder.unreadDot.setVisibility(View.VISIBLE);
            } else {
                customerViewHolder.unreadDot.setVisibility(View.GONE);
            }
            // 设置客户名字
            customerViewHolder.nameText.setText(customer.getCname());
            // 设置小区名字
            if (!TextUtils.isEmpty(customer.getLoupan())
                && !"其他".equals(customer.getLoupan())) {
                customerViewHolder.addressText.setText(customer.getLoupan());
            } else {
                customerViewHolder.addressText.setText(customer.getCaddr());
            }

            return convertView;
        }

        class CustomerViewHolder {
            ImageView avatar;
            TextView statusText;
            ImageView unreadDot;
            TextView nameText;
            TextView addressText;
        }
    }
}
