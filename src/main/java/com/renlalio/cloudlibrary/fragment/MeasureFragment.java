/*
 * Shows a searchable list of customers drawn from two lists passed in as arguments, newest access
 * first, with fixed team and message-center entries on top when the search text is empty. onCreate
 * reads the lists, onCreateView finds the views, and loadData builds the adapter over
 * recentlyCustomer. findKeywordCustomer refills that list on search, refresh, focus loss or
 * keyboard hide. Tapping a row opens a team, message or room screen, and long-pressing a real
 * customer offers a delete that zeroes its access time and asks the hosting activity to refresh.
 * The inner adapter draws each row with an avatar, up to ten room icons and a relative access
 * time.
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

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.adapter.YfBaseAdapter;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.dao.CustomerManager;
import com.renlalio.cloudlibrary.dao.RoomManager;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.entity.RoomBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class MeasureFragment extends ViewPagerFrament {

    /**
     * Built in loadData over recentlyCustomer; findKeywordCustomer and clearToshowNoCustomer
     * change the data and then call it to redraw.
     */
    private CustomerAdapter recentlyCustomerAdapter;
    private ListView customerListView;
    private EditText edit_search;
    /**
     * recentlyCustomer holds what is shown after filtering; the other two are the source lists
     * from the arguments, which are only read here, temp list first, then formal.
     */
    private List<Customer> recentlyCustomer, tempRecentlyCustomer,
            formalRecentlyCustomer;

    /**
     * Clear button for the search box, made visible while the box has text and hidden when it
     * becomes empty.
     */
    protected ImageView imgv_delete;
    /**
     * Placeholder rows with only a name and a null cid; every check for them needs both the
     * matching string resource and getCid() == null, so a real customer with the same name and an
     * id is treated as an ordinary customer.
     */
    private Customer teamCustomer;
    private Customer messageCustomer;

    /**
     * Both lists are cast to Serializable before being put in the bundle, so callers must pass
     * serializable list types such as ArrayList, or the cast throws ClassCastException.
     */
    public static ViewPagerFrament newInstance(List<Customer> tempCustomers,
            List<Customer> allCustomers) {
        ViewPagerFrament fragment = new MeasureFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tempRecentlyCustomer",
                (Serializable)
                tempCustomers);
        bundle.putSerializable("formalRecentlyCustomer",
                (Serializable)
                allCustomers);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so refreshData and findKeywordCustomer have a list to fill before the first
        // search.
        recentlyCustomer = new ArrayList<Customer>();
        tempRecentlyCustomer = (List<Customer>)
                getArguments()
                        .getSerializable("tempRecentlyCustomer");
        formalRecentlyCustomer = (List<Customer>)
                getArguments().getSerializable(
                        "formalRecentlyCustomer");

        // Absent arguments become empty lists, so the filtering loops in findKeywordCustomer can
        // iterate without null checks.
        tempRecentlyCustomer = tempRecentlyCustomer == null ?
                new ArrayList<Customer>()
                :
                tempRecentlyCustomer;
        formalRecentlyCustomer = formalRecentlyCustomer
                ==
                null ? new ArrayList<Customer>() : formalRecentlyCustomer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only binds the views; the adapter is attached later in loadData.
        View v = inflater.inflate(R.layout.fragment_measure, container, false);
        customerListView = (ListView) v
                .findViewById(R.id.listview_recent_customer);
        edit_search = (EditText) v.findViewById(R.id.edit_search);
        imgv_delete = (ImageView) v.findViewById(R.id.imgv_delete);
        return v;
    }

    /**
     * Creates the placeholders before the first filter adds them, then filters with the current
     * search text, or with "" when there is no search box, which shows every customer plus both
     * placeholders.
     */
    @Override
    protected void loadData() {

        initTeamAndMessage();

        recentlyCustomerAdapter = new CustomerAdapter(getActivity(),
                recentlyCustomer);
        customerListView.setAdapter(recentlyCustomerAdapter);
        if (edit_search == null) {
            findKeywordCustomer("");
        } else {
            findKeywordCustomer(edit_search.getText());
        }
    }

    /**
     * Lazily creates each placeholder once per fragment instance, so repeated filtering reuses the
     * same two objects; it needs the fragment attached because getString reads resources.
     */
    private void initTeamAndMessage() {
        if (null == teamCustomer) {
            teamCustomer = new Customer();
            teamCustomer.setCname(getString(R.string.common_cloudapp_team));
        }
        if (null == messageCustomer) {
            messageCustomer = new Customer();
            messageCustomer.setCname(getString(R.string.common_message_center));
        }
    }

    /**
     * Re-runs the filter with the current search text so changes in the source lists show up
     * without rebuilding the adapter.
     */
    @Override
    public void refreshData() {
        if (recentlyCustomer != null) {
            if (edit_search == null) {
                findKeywordCustomer("");
            } else {
                findKeywordCustomer(edit_search.getText());
            }
        }
    }

    @Override
    protected void bindListeners() {
        // Routes the two placeholders to their screens by name and null cid; any other row is
        // passed as the "customer" extra to the room list screen with request code 0.
        customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Customer customer = (Customer) customerListView
                        .getItemAtPosition(position);
                if (getString(R.string.common_cloudapp_team).equals(
                        customer.getCname()) && null == customer.getCid()) {
                    openActivity("com.renlalio.cloudlibrary.activity.TeamProductActivity");
                } else if (getString(R.string.common_message_center).equals(
                        customer.getCname()) && null == customer.getCid()) {
                    openActivity("com.renlalio.cloudlibrary.activity.PushMessageListActivity");
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("customer", customer);
                    launchActivityForResult(
                            "com.renlalio.cloudlibrary.activity.RoomListActivity",
                            intent, 0);
                }
            }
        });
        // Returning false for the placeholders leaves the long press unconsumed and shows no
        // dialog, so only real customers can be deleted.
        customerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Customer customer = (Customer) customerListView
                        .getItemAtPosition(position);
                if (getString(R.string.common_cloudapp_team).equals(
                        customer.getCname()) && null == customer.getCid()) {
                    return false;
                } else if (getString(R.string.common_message_center).equals(
                        customer.getCname()) && null == customer.getCid()) {
                    return false;
                }
                showDialogOnLongClickItem(customer);
                return true;
            }
        });
        // Non-empty text re-filters on every change. Clearing the box does not re-filter;
        // afterTextChanged empties the list instead, and the full list returns only through focus
        // loss or the keyboard being hidden.
        edit_search.addTextChangedListener(new TextWatcher() {

            // Snapshot of the text before each edit, so afterTextChanged can tell an edit that
            // left an empty box empty from one that emptied it.
            private String beforeText;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (!TextUtils.isEmpty(s)) {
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
                // Does nothing only when the text was empty before and after. Deleting the last
                // letter of "a" gives beforeText "a" and an empty s, so the list is emptied and
                // the clear button hidden; typing "a" into an empty box shows the button.
                if (!TextUtils.isEmpty(beforeText) || !TextUtils.isEmpty(s)) {
                    if (TextUtils.isEmpty(s)) {
                        clearToshowNoCustomer();
                        imgv_delete.setVisibility(View.GONE);
                    } else {
                        imgv_delete.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Losing focus with an empty box restores the full list with placeholders, undoing the
        // emptying done by afterTextChanged or by the click handler.
        edit_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (TextUtils.isEmpty(edit_search.getText())) {
                        findKeywordCustomer("");
                    }
                }
            }
        });
        // Hides the keyboard, then clears the text, which through the watcher empties the list and
        // hides this button; clearFocus afterwards fires the focus listener, if the box had focus,
        // which restores the full list.
        imgv_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(
                            getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                edit_search.setText("");
                edit_search.clearFocus();

            }
        });
        // A click on an empty box empties the list. With text and the cursor at the end, clicks
        // alternate: the tag starts null or false, so the text is selected and the tag set true,
        // and the next click only sets it false; onFocusChange(MotionEvent) resets the tag to null
        // on a touch outside the box.
        edit_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(edit_search.getText())) {
                    recentlyCustomerAdapter.clear();
                }
                if (v instanceof EditText) {
                    String text = ((EditText) v).getText().toString();
                    int focusIndex = ((EditText) v).getSelectionStart();
                    if (!TextUtils.isEmpty(text)
                            && focusIndex == text.length()) {
                        boolean isSelectAll = false;
                        if (v.getTag() != null) {
                            isSelectAll = (Boolean) v.getTag();
                        }
                        if (!isSelectAll) {
                            ((EditText) v).setText(text);
                            ((EditText) v).selectAll();
                            v.setTag(true);
                        } else {
                            v.setTag(false);
                        }
                    }
                }
            }

        });
    }

    /**
     * 点击长按出现dialog
     */
    private void showDialogOnLongClickItem(final Customer customer) {
        // The only option, at index 0, zeroes the customer's last access time so sortCustomer
        // places it last, saves it through CustomerManager, and leaves the refresh to the hosting
        // activity through onDataChangeListener.
        String[] arrayOps = {getString(R.string.xml_delete)};
        new AlertDialog.Builder(getActivity())
                .setItems(arrayOps, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                customer.setLastAccessTime(0);
                                CustomerManager.updateCustomer(customer);
                                onDataChangeListener.refreshData();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * 根据搜索关键词进行过滤
     */
    private void findKeywordCustomer(CharSequence s) {
        // Keeps customers whose name or cid contains the keyword as a case-sensitive substring; an
        // empty keyword matches everyone because contains("") is true. Matches from the temp list
        // are added before those from the formal list, and a customer present in both lists is
        // added twice.
        recentlyCustomer.clear();
        for (Customer c : tempRecentlyCustomer) {
            if (c.getCname().contains(s.toString())
                    || c.getCid().contains(s.toString())) {
                recentlyCustomer
                        .add(
                        c);
            }
        }
        for (Customer c : formalRecentlyCustomer) {
            if (c.getCname().contains(s.toString())
                    || c.getCid().contains(s.toString())) {
                recentlyCustomer
                        .add(
                        c);
            }
        }
        // Sorting runs before the placeholders are inserted, so they stay on top; since
        // Collections.sort is stable, customers with equal times keep temp-before-formal order.
        sortCustomer();
        initTeamAndMessage();
        // Inserting message first and then team, both at index 0, gives team, message, customers.
        // For example, temp [A at time 5] and formal [B at time 9] with an empty keyword give
        // team, message, B, A; any non-empty keyword hides both placeholders.
        if (TextUtils.isEmpty(s)) {
            recentlyCustomer.add(0, messageCustomer);
            recentlyCustomer.add(0, teamCustomer);
        }
        recentlyCustomerAdapter.notifyDataSetChanged();
    }

    // 筛选后没有一个关联的客户名存在时,清空原列表并提示.
    private void clearToshowNoCustomer() {
        // Leaves an empty list on screen while the search box is empty and focused, until focus
        // loss or the keyboard being hidden restores it.
        recentlyCustomerAdapter.clear();
        recentlyCustomerAdapter.notifyDataSetChanged();
    }

    /**
     * Row adapter that reuses row views through a ViewHolder kept in each row's tag. Every call
     * empties ll_roomdetail and resets the time view's visibility, because a recycled row still
     * holds the children and visibility of the customer it last showed.
     */
    @SuppressWarnings("unchecked")
    private class CustomerAdapter extends YfBaseAdapter<Customer> {

        public CustomerAdapter(Context context, List<Customer> dataList) {
            super(context, dataList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            final Customer customer = getItem(position);
            if (convertView == null) {
                convertView = layoutInflater.inflate(
                        R.layout.fragment_measure_listitem, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imgv_headphoto = (ImageView) convertView
                        .findViewById(R.id.imgv_headphoto);
                viewHolder.tv_customerName = (TextView) convertView
                        .findViewById(R.id.tv_customerName);
                viewHolder.tv_recently_accesstime = (TextView) convertView
                        .findViewById(R.id.tv_recently_accesstime);
                viewHolder.ll_roomdetail = (LinearLayout) convertView
                        .findViewById(R.id.ll_roomdetail);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tv_customerName.setText(customer.getCname());
            // Placeholders get a fixed icon, a tip line in place of room icons, and no access
            // time.
            if (getString(R.string.common_cloudapp_team).equals(
                    customer.getCname()) && null == customer.getCid()) {
                viewHolder.imgv_headphoto
                        .setImageResource(R.drawable.cloudapp_team);
                TextView textView = new TextView(getActivity());
                textView.setText(getString(R.string.common_cloudapp_team_tip));
                textView.setTextSize(
                        12
                );
                viewHolder.ll_roomdetail.removeAllViews();
                viewHolder.ll_roomdetail.addView(textView);
                viewHolder.tv_recently_accesstime.setVisibility(View.GONE);
            } else if (getString(R.string.common_message_center).equals(
                    customer.getCname()) && null == customer.getCid()) {
                viewHolder.imgv_headphoto
                        .setImageResource(R.drawable.message_78);
                TextView textView = new TextView(getActivity());
                textView.setText(getString(R.string.common_message_center_tip));
                textView.setTextSize(
                        12
                );
                viewHolder.ll_roomdetail.removeAllViews();
                viewHolder.ll_roomdetail.addView(textView);
                viewHolder.tv_recently_accesstime.setVisibility(View.GONE);
            } else {
                if (customer.isWomen()) {
                    viewHolder.imgv_headphoto
                            .setImageResource(R.drawable.woman_78);
                } else {
                    viewHolder.imgv_headphoto.setImageResource(R.drawable.man_78);
                }
                viewHolder.ll_roomdetail.removeAllViews();
                // Rooms are looked up by cid and the temp flag for every row drawn.
                List<RoomBean> roomList =
                        new RoomManager(customer.getCid(), customer.isTemp())
                                .getValidRooms();
                // Indices 0 to 9 each add a room icon; at index 10 a "..." label is added and the
                // loop stops, so 12 rooms show ten icons and "...". With no rooms, a no-room label
                // is shown.
                if (roomList.size() > 0) {
                    for (int i = 0; i < roomList.size(); i++) {
                        if (i > 9) {
                            TextView textView = new TextView(getActivity());
                            textView.setText("...");
                            textView.setTextSize(
                                    16
                            );
                            viewHolder.ll_roomdetail.addView(textView);
                            break;
                        }
                        int imageId = RoomManager.getRoomDetailImageId(
                                roomList.get(i).getRoom_type());
                        ImageView imageView = new ImageView(getActivity());
                        imageView.setPadding(0, 5, 10, 5);
                        imageView.setImageResource(imageId);
                        viewHolder.ll_roomdetail.addView(imageView);
                    }
                } else {
                    TextView textView = new TextView(getActivity());
                    textView.setText(getString(R.string.common_no_room));
                    textView.setTextSize(
                            12
                    );
                    viewHolder.ll_roomdetail.addView(textView);
                }
                // Made visible again because a recycled row may have come from a placeholder,
                // which hides this view.
                viewHolder.tv_recently_accesstime.setVisibility(View.VISIBLE);
                long recently_accesstime = customer.getLastAccessTime();
                Calendar recently_accessCalendar = new GregorianCalendar();
                recently_accessCalendar
                        .setTimeInMillis(recently_accesstime);
                Calendar currentCalendar = Calendar.getInstance();
                // Uses relative text only when the access time is in the same year and the same
                // week of year as now, under the device locale's week rules. A day difference of 0
                // shows the hour and a zero-padded minute, for example 9:05; 1 shows yesterday;
                // anything else shows the weekday name.
                if (recently_accessCalendar
                        .get(Calendar.YEAR) == currentCalendar
                        .get(Calendar.YEAR)
                        && recently_accessCalendar
                        .get(Calendar.WEEK_OF_YEAR) == currentCalendar
                        .get(Calendar.WEEK_OF_YEAR)
                        && Math.abs(currentCalendar.get(Calendar.DAY_OF_YEAR)
                        - recently_accessCalendar.get(Calendar.DAY_OF_YEAR)) < 7) {
                    switch (currentCalendar
                            .get(Calendar.DAY_OF_YEAR)
                            - recently_accessCalendar
                            .get(Calendar.DAY_OF_YEAR)) {
                        case 0:
                            int minute =
                                    recently_accessCalendar
                                            .get(
                                                    Calendar.MINUTE);
                            String minuteStr = minute + "";
                            // Pads one-digit minutes, so minute 5 becomes "05"; the hour is not
                            // padded.
                            if (minuteStr.length() == 1) {
                                minuteStr = "0" + minuteStr;
                            }
                            viewHolder.tv_recently_accesstime
                                    .setText(recently_accessCalendar
                                            .get(Calendar.HOUR_OF_DAY)
                                            + ":"
                                            + minuteStr);
                            break;
                        case 1:
                            viewHolder.tv_recently_accesstime
                                    .setText(context
                                            .getString(R.string.common_yesterday));
                            break;
                        default:
                            String[] day =
                                    context.getResources()
                                            .getStringArray(
                                                    R.array.week_days);
                            // DAY_OF_WEEK runs 1 (Sunday) to 7, so R.array.week_days needs 7 entries
                            // starting with Sunday.
                            viewHolder.tv_recently_accesstime
                                    .setText(day[recently_accessCalendar
                                            .get(Calendar.DAY_OF_WEEK)
                                            - 1]);
                            break;
                    }
                } else {
                    // Older times show year/month/day, with month + 1 because Calendar months
                    // start at 0, so MONTH value 2 is shown as 3.
                    viewHolder.tv_recently_accesstime
                            .setText(recently_accessCalendar
                                    .get(Calendar.YEAR)
                                    + "/"
                                    + (recently_accessCalendar
                                    .get(Calendar.MONTH) + 1)
                                    + "/"
                                    + recently_accessCalendar
                                    .get(Calendar.DAY_OF_MONTH));
                }
            }
            return convertView;
        }

        /**
         * Caches one row's subviews so recycled rows skip findViewById.
         */
        private class ViewHolder {
            ImageView imgv_headphoto;
            TextView tv_customerName;
            TextView tv_recently_accesstime;
            LinearLayout ll_roomdetail;
        }

    }

    /**
     * Sorts newest first: the comparator returns -1 when lhs has the larger access time, 1 when it
     * has the smaller one, and 0 on ties, comparing the sign of the difference instead of
     * returning it.
     */
    @SuppressWarnings("unchecked")
    private void sortCustomer() {
        Collections.sort(recentlyCustomer, new Comparator<Customer>() {

            @Override
            public int compare(Customer lhs, Customer rhs) {
                return lhs.getLastAccessTime() - rhs.getLastAccessTime() > 0 ? -1
                        : lhs.getLastAccessTime() - rhs.getLastAccessTime()
                        < 0 ? 1 : 0;
            }
        });

    }

    /**
     * Hiding the keyboard with an empty box restores the full list, as losing focus does, for the
     * case where the keyboard closes while the box keeps focus.
     */
    @Override
    public void onSoftKeyBoard(boolean isSoftKeyBoardShow) {
        if (!isSoftKeyBoardShow) {
            if (edit_search != null) {
                if (TextUtils.isEmpty(edit_search.getText())) {
                    findKeywordCustomer("");
                }
            }
        }
    }

    /**
     * A touch inside the search box focuses it. A touch elsewhere hides the keyboard, clears focus
     * and resets the select-all tag to null, so the next click on the box selects its text again.
     */
    @Override
    public void onFocusChange(MotionEvent event) {
        if (edit_search != null) {
            // Raw coordinates are screen-relative, matching what BusinessUtil.pointInView is given
            // for the search view.
            int x = (int) event.getRawX(), y = (int) event.getRawY();
            if (BusinessUtil.pointInView(new Point(x, y), edit_search)) {
                edit_search.requestFocus();
            } else {
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                                    .getWindowToken(),
                            0);
                }
                edit_search.clearFocus();
                edit_search.setTag(null);
            }
        }
    }

}
