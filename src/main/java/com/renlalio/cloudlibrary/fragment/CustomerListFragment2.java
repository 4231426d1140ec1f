/*
 * Shows a searchable customer list built from two CustomerCache lists: recent temp customers and
 * recent formal customers. filterCustomers is the single rebuild step. It refills shownCustomers
 * in place, sorts by most recent access, adds the team-product and push-message entries at the top
 * when the query is empty, and notifies the adapter that wraps that same list. The search box's
 * text watcher, focus listener and clear button, plus the host hooks onScreenTouch,
 * onHiddenStateChanged and onRefresh, decide when the list is rebuilt and when it is emptied. Item
 * clicks open a virtual entry's screen or the customer's room list, and long clicks offer removal
 * from the recent list.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.BaseArrayAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.dao.RoomListStore;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Customer search list over the temp customers and the cached recent formal customers.
 */
public class CustomerListFragment2 extends BaseCustomerFragment {
    private ListView listView;
    /**
     * Shown only while the search box holds text; clicking it empties the box and drops focus.
     */
    protected ImageView clearButton;

    private EditText searchInput;

    /**
     * Backing list handed to the adapter in loadData. filterCustomers clears and refills this same
     * instance, so onCreate must create it before any rebuild.
     */
    private List<Customer> shownCustomers;

    /**
     * Recent temp customers, fetched once in onCreate; filterCustomers matches them before the
     * formal ones.
     */
    private List<Customer> cachedCustomers;
    /**
     * Recent formal customers, fetched once in onCreate; filterCustomers matches them after the
     * temp ones.
     */
    private List<Customer> recentCustomers;

    private CustomerAdapter customerAdapter;

    public CustomerListFragment2() {
        // Required empty public constructor
    }

    /**
     * Empties the adapter and redraws it. Used when the search text becomes empty, so no rows show
     * while the box is being edited.
     */
    private void clearAdapter() {
        customerAdapter.clear();
        customerAdapter.notifyDataSetChanged();
    }

    /**
     * Matching is a case-sensitive substring test on getCname or getCid. An empty query matches
     * every customer, because every string contains "". A customer object present in both source
     * lists would be added twice.
     */
    private void filterCustomers(CharSequence s) {
        shownCustomers.clear();
        for (Customer customer : cachedCustomers) {
            // 客户姓名或客户编号包含查询关键字
            if (customer.getCname().contains(s.toString()) || customer.getCid().contains(s.toString())) {
                shownCustomers.add(customer);
            }
        }
        for (Customer customer : recentCustomers) {
            // 客户姓名或客户编号包含查询关键字
            if (customer.getCname().contains(s.toString()) || customer.getCid().contains(s.toString())) {
                shownCustomers.add(customer);
            }
        }

        // Sorting runs before the virtual entries are inserted, so they stay on top whatever their
        // access time.
        sortCustomers();

        // Virtual entries appear only for an empty query, so any search shows real customers
        // alone.
        if (TextUtils.isEmpty(s)) {
            addSpecialItems();
        }

        customerAdapter.notifyDataSetChanged();
    }

    /**
     * Adds two virtual customers that have no cid; elsewhere they are recognised by their
     * localized names. Both are inserted at index 0 in this order, so the team-product entry ends
     * up first and the push-message entry second when it is enabled: [A, B] becomes [team, push,
     * A, B].
     */
    private void addSpecialItems() {

        // getString needs the fragment to be attached, so a detached call adds nothing.
        if (!isAdded()) {
            return;
        }
        // 虚拟客户 团队产品，无客户编号
        Customer virCustomer = new Customer();
        virCustomer.setCname(getString(R.string.team_product_entry));
        // 虚拟客户 消息推送，无客户编号
        Customer virCustomer2 = new Customer();
        virCustomer2.setCname(getString(R.string.push_message_entry));

        if (SettingsHelper.isPushMessageEnabled(getActivity())) {
            shownCustomers.add(0, virCustomer2);
        }
        shownCustomers.add(0, virCustomer);
    }

    private void showRemoveDialog(final Customer customer) {
        // 操作项
        String[] items = {getString(R.string.remove_from_recent)};

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // 移除
                        if (i == 0) {
                            // Removal is stored as a zero last access time and persisted through
                            // CustomerDao, and then the host listener is notified.
                            customer.setLastAccessTime(0);
                            CustomerDao.updateCustomer(customer);
                            listener.onDataChanged();
                        }
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Puts the newest access first. Ties return 0 and Collections.sort is stable, so equal times
     * keep the temp-before-formal order from filterCustomers. For example, times 5, 9, 5 sort to
     * 9, 5, 5.
     */
    private void sortCustomers() {
        Collections.sort(shownCustomers, new Comparator<Customer>() {
            @Override
            public int compare(Customer lhs, Customer rhs) {
                if (lhs.getLastAccessTime() - rhs.getLastAccessTime() > 0) {
                    return -1;
                } else if (lhs.getLastAccessTime() - rhs.getLastAccessTime() < 0) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // The adapter wraps shownCustomers, so later filterCustomers calls show up through
        // notifyDataSetChanged alone.
        customerAdapter = new CustomerAdapter(getActivity(), shownCustomers);
        listView.setAdapter(customerAdapter);

        // Rebuilds with any text already in the search box, or with the full list if there is no
        // box.
        if (searchInput == null) {
            filterCustomers("");
        } else {
            filterCustomers(searchInput.getText());
        }

    }

    @Override
    protected void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Customer customer = (Customer) listView.getItemAtPosition(i);
                // A virtual entry is recognised by its localized name together with an empty cid,
                // so a real customer with the same name still opens its room list.
                if (getString(R.string.team_product_entry).equals(customer.getCname()) && customer.isCidEmpty()) {
                    openActivity("com.renlalio.cloudlibrary.activity.TeamProductActivity");
                } else if (getString(R.string.push_message_entry).equals(customer.getCname()) && customer.isCidEmpty()) {
                    openActivity("com.renlalio.cloudlibrary.activity.PushMessageListActivity");
                } else {
                    // The chosen customer travels as the "customer" extra to RoomListActivity,
                    // which is started for a result with request code 0.
                    Intent intent = new Intent();
                    intent.putExtra("customer", customer);
                    launchActivityForResult("com.renlalio.cloudlibrary.activity.RoomListActivity", intent, 0);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Customer customer = (Customer) listView.getItemAtPosition(i);
                // Returning false leaves the long press unconsumed for virtual entries, so no
                // removal dialog appears for them.
                if (getString(R.string.team_product_entry).equals(customer.getCname()) && customer.isCidEmpty()) {
                    return false;
                } else if (getString(R.string.push_message_entry).equals(customer.getCname()) && customer.isCidEmpty()) {
                    return false;
                } else {
                    showRemoveDialog(customer);
                }
                return true;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            /**
             * 用于保存修改前的内容
             */
            private String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Kept so afterTextChanged can tell an edit that emptied the box from a box that
                // was empty already.
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s 修改后的内容
                if (TextUtils.isEmpty(s)) {
                    return;
                }

                filterCustomers(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing happens when the box was empty and still is, such as an empty setText
                // from the clear button when nothing had been typed.
                if (TextUtils.isEmpty(previousText) && TextUtils.isEmpty(s)) {
                    return;
                }

                // Deleting the last character, for example "a" to "", empties the list and hides
                // the clear button. The full list returns only when the box loses focus.
                if (TextUtils.isEmpty(s)) {
                    clearAdapter();
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 搜索框失去焦点 同时内容为空
                if (!hasFocus && TextUtils.isEmpty(searchInput.getText())) {
                    filterCustomers("");
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

                // The text is emptied before focus is cleared. The watcher first empties the list,
                // and then the focus listener sees empty text and rebuilds the full list.
                searchInput.setText("");
                searchInput.clearFocus();
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an empty box empties the list while the user starts a search.
                if (TextUtils.isEmpty(searchInput.getText())) {
                    customerAdapter.clear();
                }

                // The Boolean tag records that the last tap selected all the text. With non-empty
                // text and the caret at the end, one tap selects all and sets the tag, and the
                // next such tap only resets it, so these taps alternate. onScreenTouch sets the
                // tag to null on a touch elsewhere.
                if (v instanceof EditText) {
                    EditText edit = (EditText) v;
                    String text = edit.getText().toString();
                    int len = edit.getSelectionStart();
                    if (!TextUtils.isEmpty(text) && len == text.length()) {
                        if (v.getTag() != null && (Boolean) v.getTag()) {
                            v.setTag(false);
                        } else {
                            // 手动选中输入框
                            edit.setText(text);
                            edit.selectAll();
                            v.setTag(true);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onScreenTouch(MotionEvent ev) {
        // Touches can arrive before onCreateView has found the views.
        if (searchInput == null) {
            return;
        }

        // The touch's raw screen coordinates are tested against the search box. A touch inside
        // gives the box focus; a touch anywhere else hides the keyboard, clears focus and resets
        // the select-all tag.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        if (BusinessUtil.pointInView(new Point(x, y), searchInput)) {
            searchInput.requestFocus();
        } else {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
            searchInput.clearFocus();
            searchInput.setTag(null);
        }
    }

    @Override
    public void onHiddenStateChanged(boolean hidden) {
        // When the fragment becomes visible with an empty query, the full list is rebuilt from the
        // source lists.
        if (!hidden && searchInput != null && TextUtils.isEmpty(searchInput.getText())) {
            filterCustomers("");
        }
    }

    @Override
    public void onRefresh() {
        // Skips refreshes that come before onCreate has created the list.
        if (shownCustomers == null) {
            return;
        }

        if (searchInput == null) {
            filterCustomers("");
        } else {
            filterCustomers(searchInput.getText());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before loadData hands it to the adapter.
        shownCustomers = new ArrayList<>();

        cachedCustomers = CustomerCache.getRecentTempCustomers();
        recentCustomers = CustomerCache.getRecentFormalCustomers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_customer_search, container, false);

        // Only view lookups happen here; listeners are attached in bindListeners and data in
        // loadData.
        listView = (ListView) view.findViewById(R.id.customer_list);
        searchInput = (EditText) view.findViewById(R.id.search_input);
        clearButton = (ImageView) view.findViewById(R.id.clear_search);

        return view;
    }

    /**
     * Binds three kinds of row: the team-product entry, the push-message entry and real customers.
     * It caches child views in a ViewHolder kept in the row's tag.
     */
    private class CustomerAdapter extends BaseArrayAdapter<Customer> {

        public CustomerAdapter(Context context, List<Customer> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            Customer customer = getItem(position);

            // New rows are inflated and their children looked up once; recycled rows reuse the
            // holder stored in the tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_customer_search, parent, false);
                holder = new ViewHolder();
                holder.avatar = (ImageView) view.findViewById(R.id.customer_avatar);
                holder.nameView = (TextView) view.findViewById(R.id.customer_name);
                holder.tempView = (TextView) view.findViewById(R.id.temp_label);
                holder.timeView = (TextView) view.findViewById(R.id.access_time);
                holder.roomIcons = (LinearLayout) view.findViewById(R.id.room_icons);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.nameView.setText(customer.getCname());
            if (getString(R.string.team_product_entry).equals(customer.getCname()) && customer.isCidEmpty()) {
                holder.avatar.setImageResource(R.drawable.ic_team_product);

                TextView addItem = new TextView(getActivity());
                addItem.setText(getString(R.string.team_product_entry_hint));
                addItem.setTextSize(12);
                // A recycled row keeps the previous row's children, so the container is emptied
                // before the hint is added.
                holder.roomIcons.removeAllViews();
                holder.roomIcons.addView(addItem);

                holder.timeView.setVisibility(View.GONE);
            } else if (getString(R.string.push_message_entry).equals(customer.getCname()) && customer.isCidEmpty()) {
                holder.avatar.setImageResource(R.drawable.ic_push_message);

                TextView addItem2 = new TextView(getActivity());
                // New messages since the list was last opened (the push receiver counts them).
                int unread = com.renlalio.common.PreferenceStore.get().getInt(com.renlalio.cloudlibrary.ConfigKeys.remindXxtz, 0);
                // A count of zero, or a missing key, shows the plain hint; a count of 3 shows the
                // unread string formatted with 3.
                addItem2.setText(unread > 0 ? getString(R.string.push_message_unread, unread)
                        : getString(R.string.push_message_entry_hint));
                addItem2.setTextSize(12);
                holder.roomIcons.removeAllViews();
                holder.roomIcons.addView(addItem2);

                holder.timeView.setVisibility(View.GONE);
            } else {
                if (customer.isWomen()) {
                    holder.avatar.setImageResource(R.drawable.ic_customer_female);
                } else {
                    holder.avatar.setImageResource(R.drawable.ic_customer_male);
                }

                // Emptied first for the same recycling reason as the virtual rows.
                holder.roomIcons.removeAllViews();
                RoomListStore store = new RoomListStore(customer.getCid(), customer.isTemp());
                List<RoomBean> rooms = store.getActiveRooms();
                if (rooms.size() > 0) {
                    for (int i = 0; i < rooms.size(); i++) {
                        // At most ten icons are drawn, for i from 0 to 9; an eleventh room adds
                        // "..." and the loop stops. With 12 rooms the row shows ten icons and then
                        // "..."; with exactly ten rooms it shows ten icons and no dots.
                        if (i > 9) {
                            TextView more = new TextView(getActivity());
                            more.setText("...");
                            more.setTextSize(16);
                            holder.roomIcons.addView(more);
                            break;
                        }
                        RoomBean room = rooms.get(i);
                        // getRoomTypeLabel gives a drawable resource id for the room type.
                        int roomIconRes = RoomListStore.getRoomTypeLabel(room.getRoom_type());
                        ImageView roomIcon = new ImageView(getActivity());
                        roomIcon.setPadding(0, 5, 10, 5);
                        roomIcon.setImageResource(roomIconRes);
                        holder.roomIcons.addView(roomIcon);
                    }
                } else {
                    TextView tv = new TextView(getActivity());
                    tv.setText(getString(R.string.no_rooms));
                    tv.setTextSize(12);
                    holder.roomIcons.addView(tv);
                }

                // Made visible again because a recycled virtual row may have hidden it.
                holder.timeView.setVisibility(View.VISIBLE);
                long acct = customer.getLastAccessTime();
                Calendar ac = new GregorianCalendar();
                ac.setTimeInMillis(acct);
                Calendar today = Calendar.getInstance();
                // A full date is shown when the access falls in another year or week, or is seven
                // or more days away; otherwise a relative label is used. Calendar months count
                // from 0, hence the +1: a month value of 2 prints as 3.
                if (ac.get(Calendar.YEAR) != today.get(Calendar.YEAR) || ac.get(Calendar.WEEK_OF_YEAR) != today.get(Calendar.WEEK_OF_YEAR)
                        || Math.abs(today.get(Calendar.DAY_OF_YEAR) - ac.get(Calendar.DAY_OF_YEAR)) >= 7) {
                    holder.timeView.setText(ac.get(Calendar.YEAR) + "/" + (ac.get(Calendar.MONTH) + 1) + "/" + ac.get(Calendar.DAY_OF_MONTH));
                } else {
                    // A diffDay of 0 shows the hour and a zero-padded minute, so hour 9 with
                    // minute 5 prints 9:05. A diffDay of 1 shows the yesterday string, and any
                    // other value within the week shows the weekday name.
                    int diffDay = today.get(Calendar.DAY_OF_YEAR) - ac.get(Calendar.DAY_OF_YEAR);
                    switch (diffDay) {
                        case 0: {
                            String minute = "" + ac.get(Calendar.MINUTE);
                            if (minute.length() == 1) {
                                minute = "0" + minute;
                            }
                            holder.timeView.setText(ac.get(Calendar.HOUR_OF_DAY) + ":" + minute);
                            break;
                        }
                        case 1: {
                            holder.timeView.setText(context.getString(R.string.yesterday));
                            break;
                        }
                        default: {
                            String[] weekdays = context.getResources().getStringArray(R.array.week_days);
                            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes
                            // week_days from 0.
                            holder.timeView.setText(weekdays[ac.get(Calendar.DAY_OF_WEEK) - 1]);
                            break;
                        }
                    }
                }
            }
            // Set on every row, virtual ones included, so a recycled row never keeps a stale temp
            // label.
            if (customer.isTemp()) {
                holder.tempView.setVisibility(View.VISIBLE);
            } else {
                holder.tempView.setVisibility(View.GONE);
            }

            return view;
        }

        private class ViewHolder {
            ImageView avatar;
            TextView nameView;
            TextView tempView;
            TextView timeView;
            LinearLayout roomIcons;
        }
    }
}
