/*
 * Shows customers in four tabs filled from CustomerCache, with search, pull-to-refresh and a
 * dialog for adding a temp customer. onCreateView finds the views, and loadData then needs them to
 * build the group lists and the shownCustomers list that the adapter reads. loadTab and
 * filterCustomers rewrite that list in place. The add dialog moves through DialogState: confirm in
 * INPUT shows a spinner and then the success view, and confirm or the cross in SUCCESS saves the
 * customer. The customer is then written to storage and cached, and a cache reload whose handler
 * message calls onRefresh redraws the list.
 */
package com.renlalio.cloudlibrary.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.activity.HomepageActivity;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.CustomerDao;
import com.renlalio.cloudlibrary.customview.ECSegmentedControl;
import com.renlalio.cloudlibrary.customview.ListViewEx;
import com.renlalio.cloudlibrary.customview.PullToRefreshLayout;
import com.renlalio.cloudlibrary.customview.WatingDialog;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.DateFormatUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomerListFragment extends CustomerSearchFragment {
    private PullToRefreshLayout refreshLayout;
    protected FrameLayout tempCustomerEntry;
    private FrameLayout addCustomerEntry;
    /**
     * Which face of the add-customer dialog is showing; shared by showAddCustomerDialog, the cross
     * listener and dispatchSubmit, and reset to INPUT on every open.
     */
    private DialogState dialogState;
    private final int customerInfoRequestCode = 1;
    private final int tempCustomerRequestCode = 2;
    /**
     * INPUT is the name and phone form and SUCCESS the confirmation view; dispatchSubmit sends any
     * other state to its default branches, where confirm resets the form and dismiss closes the
     * dialog.
     */
    enum DialogState {
        INPUT, SUCCESS, FAIL
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, because the returned view is added to container by the
        // fragment machinery.
        View view = inflater.inflate(R.layout.customer_list, container, false);
        // 分段按钮
        segmentControl = (ECSegmentedControl) view
                .findViewById(R.id.customer_list_segment);
        // 搜索框
        searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
        // The search field and its clear icon are looked up inside searchLayout, not the whole
        // view.
        searchInput = (EditText) searchLayout.findViewById(R.id.input_un);
        clearButton = (ImageView) searchLayout.findViewById(R.id.clear_text);
        // 临时客户
        tempCustomerEntry = (FrameLayout) view.findViewById(R.id.banner_entry);
        // 下拉刷新
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.refresh_view);
        // 列表视图
        listView = (ListViewEx) view.findViewById(R.id.customer_list_view);
        // 添加客户入口
        addCustomerEntry = (FrameLayout) view.findViewById(R.id.add_customer_entry);

        return view;
    }

    @Override
    protected void loadData() {
        // shownCustomers is the one list the adapter holds; loadTab and filtering refill it in
        // place, so replacing it after the adapter is built would leave the adapter on the old
        // list.
        shownCustomers = new ArrayList<>();
        // 按分组获取好客户集合
        firstGroup = CustomerCache.getTempCustomers(); // 代客
        secondGroup = CustomerCache.getPendingMeasureCustomers();// 待量
        thirdGroup = CustomerCache.getAdvancedCustomers();// 高级
        fourthGroup = CustomerCache.getOtherCustomers();// 其他
        // Ordered by tab index 0 to 3, matching the cases in loadTab.
        customerGroups = new List[]{firstGroup, secondGroup, thirdGroup, fourthGroup};
        resultAdapter = new CustomerAdapter(getActivity(), shownCustomers);
        // The adapter is set before loadTab runs so that its notifyDataSetChanged reaches the list
        // view.
        listView.setAdapter(resultAdapter);
        // 加载segment按钮
        segmentControl.setSelectedIndex(selectedTab);
        ((ListViewEx) listView).setPullToRefreshLayout(refreshLayout);

        // selectedTab is not reset here, so a reload reopens the tab that was last shown.
        loadTab(selectedTab);

        // 初始化对话框为输入状态
        dialogState = DialogState.INPUT;
    }

    @Override
    protected void bindListeners() {
        // The base class wires its listeners first; the item click listener set below replaces any
        // listener already on listView.
        super.bindListeners();
        // response to pull-refresh
        refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When restricted, the spinner is closed at once and nothing is reloaded;
                // otherwise the host, which must be a HomepageActivity for this cast, refreshes
                // customers.
                if (ActivityRouter.isRestricted()) {
                    refreshLayout.onRefreshComplete(0);
                } else {
                    // 下拉刷新时，刷新客户数据
                    ((HomepageActivity) getActivity()).refreshCustomers(true);
                }
            }
        });

        // setup actions for listview
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Opens the detail screen with the tapped customer's cid under the customerId
                // extra and request code 1.
                Intent intent = new Intent();
                intent.putExtra("customerId",
                        ((Customer) listView.getItemAtPosition(position)).getCid());

                // 跳转到客户信息页
                launchActivityForResult("com.renlalio.cloudlibrary.activity.CustomerInfoActivity", intent, 1);
            }
        });

        // register reaction for search field
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the search field hides the temp-customer entry and the add banner, and
                // with an empty query the shown list is emptied until text is typed.
                tempCustomerEntry.setVisibility(View.GONE);
                updateBanner(false);
                if (TextUtils.isEmpty(searchInput.getText())) {
                    resultAdapter.clear();
                }

                if (v instanceof EditText) {
                    EditText t = (EditText) v;
                    String text = t.getText().toString();

                    // Select-all toggle kept in the view tag: with text abc and the cursor at 3, a
                    // tap with no tag or FALSE re-sets the text, selects all and tags TRUE; the
                    // next such tap only sets the tag back to FALSE, so these taps alternate.
                    int selectionStart = t.getSelectionStart();
                    if (!TextUtils.isEmpty(text) && selectionStart == text.length()) {
                        // 再次点击时取消全选，否则全选文本
                        if (v.getTag() != null && (Boolean) v.getTag()) {
                            v.setTag(Boolean.FALSE);
                        } else {
                            t.setText(text);
                            t.selectAll();
                            v.setTag(Boolean.TRUE);
                        }
                    }
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden only when some view holds focus, because getCurrentFocus
                // returns null otherwise.
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
                searchInput.setText("");
                searchInput.clearFocus();
            }
        });

        tempCustomerEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (YfApplication.ready) {
                    openActivityForResult("com.renlalio.cloudlibrary.activity.TempCustomerActivity", 2);
                } else {
                    openActivityForResult("com.renlalio.cloudlibrary.activity.TempCustomerActivity", 2);
                }
            }
        });

        addCustomerEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCustomerDialog();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Before loadData creates shownCustomers nothing is loaded, so an early refresh is
        // ignored.
        if (shownCustomers == null)
            return;

        // The spinner is closed first; then with no query the current tab is reloaded, otherwise
        // the current query is reapplied so search results stay on screen.
        refreshLayout.onRefreshComplete(0);
        if (searchInput == null || TextUtils.isEmpty(searchInput.getText())) {
            loadTab(selectedTab);
        } else {
            filterCustomers(searchInput.getText());
        }
    }

    private void createTempCustomer(String name, String tel) {
        // Builds a temp customer from the dialog's name and phone, with a generated id, the
        // default sex and status strings, a fixed loupan and the current time in lctime0.
        Customer customer = new Customer(DateFormatUtil.generateId());
        customer.setCname(name);
        customer.setCsex(getString(R.string.default_sex));
        customer.setCtel(tel);
        customer.setLoupan("广州天河珠江新城");
        customer.setLctime0(DateFormatUtil.getCurrent_YMD_TIME_Str());
        customer.setSaveCon(false);
        customer.setTemp(true);
        customer.setCstatus(getString(R.string.default_status));

        // 添加新客户到本地缓存
        CustomerDao.writeCustomerXml(customer, true);
        // Written to XML storage and added to the cache before the full reload below starts.
        CustomerCache.addCustomerAsync(customer);
        YfApplication.showToastResource(R.string.customer_added);

        // reload customers asynchronously, then refresh the list
        CustomerCache.reloadAllAsync(new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The Handler is created on the calling thread, the UI thread when reached
                        // from a click, so onRefresh runs there; only a message whose what is 9
                        // triggers it, and returning false lets the Handler's own handleMessage
                        // run as well.
                        if (msg.what == 9) {
                            onRefresh();
                        }
                        return false;
                    }
                })
        );
    }

    @Override
    protected void filterCustomers(CharSequence s) {
        // Any search hides the temp-customer entry and the banner before the base class filters.
        tempCustomerEntry.setVisibility(View.GONE);
        updateBanner(false);

        // 根据选择Tab，筛选字符串
        super.filterCustomers(s);
    }

    @Override
    protected void loadTab(int tab) {
        // Stores the tab, then refills shownCustomers from its group: tab 0 and any index outside
        // 0 to 3, such as 7, show the first group with entry and banner visible, while tabs 1 to 3
        // hide both.
        selectedTab = tab;
        shownCustomers.clear();
        switch (selectedTab) {
            case 0:
                tempCustomerEntry.setVisibility(View.VISIBLE);
                updateBanner(true);
                shownCustomers.addAll(firstGroup);
                break;
            case 1:
                tempCustomerEntry.setVisibility(View.GONE);
                updateBanner(false);
                shownCustomers.addAll(secondGroup);
                break;
            case 2:
                tempCustomerEntry.setVisibility(View.GONE);
                updateBanner(false);
                shownCustomers.addAll(thirdGroup);
                break;
            case 3:
                tempCustomerEntry.setVisibility(View.GONE);
                updateBanner(false);
                shownCustomers.addAll(fourthGroup);
                break;
            default:
                tempCustomerEntry.setVisibility(View.VISIBLE);
                updateBanner(true);
                shownCustomers.addAll(firstGroup);
                break;
        }
        // The refilled list is reordered before the adapter is notified, so the view draws only
        // the final order.
        reorderCustomers();
        resultAdapter.notifyDataSetChanged();
    }

    private void showAddCustomerDialog() {
        // Each open inflates fresh dialog views and starts in INPUT, so nothing from an earlier
        // dialog carries over.
        dialogState = DialogState.INPUT;

        View view2 = this.getLayoutInflater().inflate(
                R.layout.add_customer_dialog, null);

        TextView whiteTitle = (TextView) view2.findViewById(R.id.sure_msg);
        TextView cross = (TextView) view2.findViewById(R.id.cross_img);
        LinearLayout box = (LinearLayout) view2.findViewById(R.id.input_contains_layout);
        EditText inputUserName = (EditText) view2.findViewById(R.id.user_name_input);
        EditText inputTel = (EditText) view2.findViewById(R.id.user_tel_input);
        LinearLayout succView = (LinearLayout) view2.findViewById(R.id.success_view);
        TextView succ_msg_down = (TextView) view2.findViewById(R.id.success_msg_down);
        TextView succ_msg_up = (TextView) view2.findViewById(R.id.success_msg_up);
        TextView succ_msg_mid = (TextView) view2.findViewById(R.id.success_msg_mid);
        TextView shoushuyi = (TextView) view2.findViewById(R.id.shoushuyi);
        final Button dismissBtn = (Button) view2.findViewById(R.id.dismiss1);
        final Button confirmBtn = (Button) view2.findViewById(R.id.confirm1);

        // Not cancelable, so back and outside taps do nothing; only the cross and the two buttons
        // close it.
        final AlertDialog addCustomerDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false).setView(view2).create();
        inputUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Confirm is enabled only while both name and phone are non-empty; each field's
                // watcher checks both fields, so typing in either updates it.
                if (inputTel.getText().length() > 0 && inputUserName.getText().length() > 0) {
                    confirmBtn.setEnabled(true);
                } else {
                    confirmBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        inputTel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inputTel.getText().length() > 0 && inputUserName.getText().length() > 0) {
                    confirmBtn.setEnabled(true);
                } else {
                    confirmBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCustomerDialog.dismiss();
                // The cross in SUCCESS saves the customer just as confirm does there; in any other
                // state it only closes.
                if (dialogState == DialogState.SUCCESS) {
                    createTempCustomer(inputUserName.getText().toString(), inputTel.getText().toString());
                }
            }
        });
        // The same listener goes on both buttons, so the click handling must tell them apart by
        // the clicked view.
        DialogClickListener submitListener = new DialogClickListener(this, whiteTitle, cross, box, succView,
                dismissBtn, confirmBtn, shoushuyi, addCustomerDialog, inputUserName, inputTel);
        confirmBtn.setOnClickListener(submitListener);
        dismissBtn.setOnClickListener(submitListener);

        addCustomerDialog.show();
        AppUtils.setDialogWidth(addCustomerDialog, 320);
    }

    /**
     * The add dialog's two buttons, through DialogClickListener: confirmBtn and dismissBtn each
     * act by the dialog's state.
     */
    static void dispatchSubmit(CustomerListFragment handler, TextView whiteTitle, TextView cross,
                               LinearLayout box, LinearLayout succView, Button dismissBtn, Button confirmBtn,
                               TextView shoushuyi, AlertDialog addCustomerDialog, EditText inputUserName,
                               EditText inputTel, View v) {
        // Buttons are matched by reference to the clicked view; a click from any other view does
        // nothing.
        if (v == confirmBtn) {
            switch (handler.dialogState) {
                case INPUT: {
                    // Confirm in INPUT shows a waiting dialog for 2000 ms, then swaps in the
                    // success view; dialogState stays INPUT until the delayed runnable runs.
                    final WatingDialog waitingDialog = new WatingDialog(handler.getActivity());
                    waitingDialog.show();
                    // 短暂等待后切换为成功样式
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitingDialog.dismiss();
                            cross.setVisibility(View.VISIBLE);
                            whiteTitle.setText(R.string.add_customer_success);
                            box.setVisibility(View.GONE);
                            succView.setVisibility(View.VISIBLE);
                            dismissBtn.setText(R.string.add_customer_back);
                            confirmBtn.setText(R.string.add_customer_done);
                            handler.dialogState = DialogState.SUCCESS;
                        }
                    }, 2000L);
                    break;
                }
                case SUCCESS:
                    addCustomerDialog.dismiss();
                    // The dialog is closed first, and the customer is created from the name and
                    // phone still in the fields.
                    handler.createTempCustomer(inputUserName.getText().toString(), inputTel.getText().toString());
                    break;
                default:
                    // Any other state: confirm clears both fields and restores the input form, its
                    // title and the original button labels.
                    inputUserName.setText("");
                    inputTel.setText("");
                    cross.setVisibility(View.GONE);
                    whiteTitle.setText(R.string.add_customer_title);
                    whiteTitle.setVisibility(View.VISIBLE);
                    shoushuyi.setVisibility(View.GONE);
                    box.setVisibility(View.VISIBLE);
                    succView.setVisibility(View.GONE);
                    dismissBtn.setText(R.string.add_customer_cancel);
                    confirmBtn.setText(R.string.add_customer_confirm);
                    handler.dialogState = DialogState.INPUT;
                    break;
            }
        } else if (v == dismissBtn) {
            switch (handler.dialogState) {
                // Dismiss in INPUT closes without saving anything.
                case INPUT:
                    addCustomerDialog.dismiss();
                    break;
                case SUCCESS:
                    // Dismiss in SUCCESS returns to the form for editing; unlike the confirm
                    // reset, the typed name and phone are kept.
                    cross.setVisibility(View.GONE);
                    whiteTitle.setText(R.string.add_customer_title);
                    whiteTitle.setVisibility(View.VISIBLE);
                    shoushuyi.setVisibility(View.GONE);
                    box.setVisibility(View.VISIBLE);
                    succView.setVisibility(View.GONE);
                    dismissBtn.setText(R.string.add_customer_cancel);
                    confirmBtn.setText(R.string.add_customer_confirm);
                    handler.dialogState = DialogState.INPUT;
                    break;
                default:
                    addCustomerDialog.dismiss();
                    break;
            }
        }
    }

    private void updateBanner(boolean visible) {
        // Showing is left to SettingsHelper, which is handed the activity; hiding sets the add
        // entry GONE directly.
        if (visible)
            SettingsHelper.updateAddCustomerEntry(getActivity());
        else
            addCustomerEntry.setVisibility(View.GONE);
    }
}
