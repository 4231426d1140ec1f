/*
 * Shows one customer, looked up in CustomerCache by an id from the launching intent or from saved
 * state, and routes the screen's rows and buttons to other activities, dialogs and
 * CustomerBusiness calls. onRestoreArgs must set customer before onIntentReceived fills the views,
 * and the listeners read that same field. Temporary customers get an operation panel that slides a
 * picker fragment into fragmentContainer. In merge mode 2 they instead start an upload, gated by
 * canMergeCustomer until mergeHandler reopens it. A broadcast receiver closes the screen once this
 * temporary customer has been merged, and openMap is reached through the CustomerInfoPermissions
 * helper.
 */
package com.renlalio.cloudlibrary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.CustomerActions;
import com.renlalio.cloudlibrary.businessutil.CustomerBusiness;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.businessutil.UploadHelper;
import com.renlalio.cloudlibrary.customview.YfHeader;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.entity.Customer;
import com.renlalio.cloudlibrary.fragment.BaseCustomerFragment;
import com.renlalio.cloudlibrary.fragment.CustomerPickerFragment;
import com.renlalio.cloudlibrary.fragment.CustomerSearchFragment;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.LocationUtils;
import com.renlalio.common.utils.ViewAnimator;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.RuntimePermissions;

/**
 * Location permission handling is done by CustomerInfoPermissions. openMap must be reached
 * through CustomerInfoPermissions so that the denial, never-ask and rationale
 * callbacks below can run; a direct call skips the permission check.
 */
@RuntimePermissions
public class CustomerInfoActivity extends BaseActivity {
    private Customer customer;
    private String customerId;
    /**
     * Gate for the mode-2 upload. It is cleared when an upload starts and set back by
     * mergeHandler, so repeated taps do not start a second upload while one is pending. It is also
     * kept in saved state.
     */
    private boolean canMergeCustomer = true;
    private YfHeader header;

    private ImageView avatarView;
    private TextView statusText;
    private TextView nameText;
    private TextView idText;
    private RelativeLayout mapLayout;
    private RelativeLayout hintLayout;
    private RelativeLayout actionLayout;
    private TextView phoneText;
    private TextView addressText;
    private TextView timeText;
    private Button roomButton;
    private Button referenceButton;
    private Button formalButton;
    private Button tempButton;

    private TextView titleText;
    private FrameLayout fragmentContainer;
    private RelativeLayout detailLayout;

    private Dialog locationDialog;

    /**
     * Any message reopens the gate, whatever its content. This handler is the one passed to
     * CustomerBusiness.uploadCustomerAsync in showOperationPanel.
     */
    private Handler mergeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            canMergeCustomer = true;
            return true;
        }
    });

    /**
     * Registered in onCreate and unregistered in onDestroy. It finishes this screen only when the
     * merged customer in the extra is temporary and has the same cid as the one shown; merges of
     * other customers are ignored.
     */
    BroadcastReceiver mergeFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_merge_temp_customer_to_formal_customer_finish")) {
                Customer receivedCustomer = (Customer) intent.getSerializableExtra("mergeCustomer");
                if (receivedCustomer.isTemp()) {
                    if (receivedCustomer.getCid().equals(customer.getCid())) {
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_customer_info);

        header = (YfHeader) this.findViewById(R.id.header);

        this.avatarView = (ImageView) this.findViewById(R.id.iv_avatar);
        this.statusText = (TextView) this.findViewById(R.id.tv_status);
        this.nameText = (TextView) this.findViewById(R.id.tv_name);
        this.idText = (TextView) this.findViewById(R.id.tv_cid);
        this.mapLayout = (RelativeLayout) this.findViewById(R.id.rl_map);
        this.hintLayout = (RelativeLayout) this.findViewById(R.id.rl_hint);
        this.actionLayout = (RelativeLayout) this.findViewById(R.id.rl_action);
        this.phoneText = (TextView) this.findViewById(R.id.tv_phone);
        this.addressText = (TextView) this.findViewById(R.id.tv_address);
        this.timeText = (TextView) this.findViewById(R.id.tv_time);
        this.roomButton = (Button) this.findViewById(R.id.btn_room);
        this.referenceButton = (Button) this.findViewById(R.id.btn_reference);
        this.formalButton = (Button) this.findViewById(R.id.btn_formal);
        this.tempButton = (Button) this.findViewById(R.id.btn_temp);
        this.titleText = (TextView) this.findViewById(R.id.tv_title);
        this.fragmentContainer = (FrameLayout) this.findViewById(R.id.fragment_container);
        this.detailLayout = (RelativeLayout) this.findViewById(R.id.rl_detail);
    }


    @Override
    protected void onRestoreArgs(Bundle savedInstanceState) {
        super.onRestoreArgs(savedInstanceState);

        // Saved state wins over the intent, so a recreated screen keeps the same customer and the
        // merge gate. On a fresh launch the gate keeps its default of true.
        if (savedInstanceState != null) {
            customerId = savedInstanceState.getString("customerId");
            canMergeCustomer = savedInstanceState.getBoolean("canMergeCustomer");
        } else {
            customerId = getIntent().getStringExtra("customerId");
        }

        // Null when the id is unknown to the cache; onIntentReceived checks for this and closes
        // the screen.
        customer = CustomerCache.findCustomerById(customerId);
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        // Every later step and listener dereferences customer, so a missing customer ends the
        // screen here with a toast.
        if (customer == null) {
            showShortToastResource(R.string.customer_not_found);
            finish();
            return;
        }
        customer.read = true; // 设置已读
        // Writes the read flag back through the cache's asynchronous update.
        CustomerCache.updateCustomerAsync(customer);


        // Only the female case changes the avatar; otherwise the layout's default image stays.
        if (customer.isWomen()) {
            avatarView.setImageResource(R.drawable.avatar_woman);
        }

        // An empty status shows the default status string; any other value, including null, goes
        // to the TextView unchanged.
        statusText.setText("".equals(customer.getCstatus()) ? getString(R.string.customer_status_default) : customer.getCstatus());
        nameText.setText(customer.getCname());
        phoneText.setText(customer.getCtel());
        addressText.setText(customer.getAddress());
        idText.setText(customer.getCid());

        // Temporary and formal customers each see exactly one of the two action buttons, and the
        // temp button's label depends on the channel setting.
        if (customer.isTemp()) {
            formalButton.setVisibility(View.GONE);
            tempButton.setVisibility(View.VISIBLE);

            if (SettingsHelper.isYfChannel(this)) {
                tempButton.setText(R.string.temp_customer_button_channel);
            } else {
                tempButton.setText(R.string.temp_customer_button_default);
            }
        } else {
            formalButton.setVisibility(View.VISIBLE);
            tempButton.setVisibility(View.GONE);
        }

        timeText.setText(customer.getTime());
        // The reference button is hidden when measuring is disabled, and nothing here makes it
        // visible again.
        if (!SettingsHelper.isMeasureEnabled(this)) {
            referenceButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        header.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Temporary customers go through a delete confirmation, while formal ones are
                // marked invalid instead.
                if (customer.isTemp()) {
                    CustomerBusiness.showDeleteDialog(CustomerInfoActivity.this, customer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Result 3 or 4 shows a message and keeps the screen open, 5 closes
                            // it, and any other result does nothing.
                            switch (CustomerBusiness.deleteCustomerContact(CustomerInfoActivity.this, customer)) {
                                case 3:
                                    showShortToast(getString(R.string.merge_result_three_message));
                                    break;
                                case 4:
                                    showShortToast(getString(R.string.merge_result_four_message));
                                    break;
                                case 5:
                                    finish();
                                    break;
                            }
                        }
                    });
                } else {
                    // The reason dialog is the default. Only when the INVALIDCUSTOM_DIALOG
                    // preference is false does a plain confirmation submit the invalid customer,
                    // with two empty strings.
                    if (PreferenceStore.get().getBoolean("INVALIDCUSTOM_DIALOG", true)) {
                        CustomerBusiness.showReasonDialog(CustomerInfoActivity.this, customer);
                    } else {
                        CustomerBusiness.showDeleteDialog(CustomerInfoActivity.this, customer, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CustomerBusiness.submitInvalidCustomer(CustomerInfoActivity.this, "", "", customer);
                            }
                        });
                    }
                }
            }
        });
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two detail screens use different extra keys: customerId for the temporary
                // screen, and cid plus isTemp (always false in this branch) for the formal one.
                if (customer.isTemp()) {
                    Intent intent = new Intent();
                    intent.putExtra("customerId", customer.getCid());
                    launchActivity("com.renlalio.cloudlibrary.activity.TempCustomerActivity", intent);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("cid", customer.getCid());
                    intent.putExtra("isTemp", customer.isTemp());
                    launchActivity("com.renlalio.cloudlibrary.activity.CustomerDetailActivity", intent);
                }
            }
        });
        mapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The whole Customer travels as a serializable extra, the same type the merge
                // receiver reads back with getSerializableExtra.
                intent.putExtra("customer", customer);
                launchActivity("com.renlalio.cloudlibrary.activity.MeasureReportActivity", intent);
            }
        });
        hintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        roomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh broadcast goes out before the room list opens, as it does in
                // showOperationPanel.
                Intent intent = new Intent(YfConstant.BROADCAST_REFRESH_VIEWPAGER_SELECTED_ITEM);
                BusinessUtil.sendBroadcastWithPermission(CustomerInfoActivity.this, intent);

                Intent roomListIntent = new Intent();
                roomListIntent.putExtra("customer", customer);
                launchActivity("com.renlalio.cloudlibrary.activity.RoomListActivity", roomListIntent);
            }
        });
        referenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("cid", customer.getCid());
                intent.putExtra("caddr", customer.getCaddr());

                intent.putExtra("loupan", customer.getLoupan());
                intent.putExtra("type", 0);
                launchActivity("com.renlalio.cloudlibrary.activity.MeasurereferenceActivity", intent);
            }
        });
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerActions.showCustomerDialog(CustomerInfoActivity.this, customer);
            }
        });
        formalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formal customers are uploaded from here; temporary ones use the operation panel
                // instead.
                UploadHelper.manualUpload(CustomerInfoActivity.this, customer);
            }
        });
        tempButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOperationPanel();
            }
        });
    }

    private void showOperationPanel() {
        Intent intent = new Intent(YfConstant.BROADCAST_REFRESH_VIEWPAGER_SELECTED_ITEM);
        BusinessUtil.sendBroadcastWithPermission(this, intent);

        // Merge mode comes from the TEMPCLIENT_MERGEMODE preference, default 0. Mode 2 uploads
        // straight away and skips the panel; if the gate is already closed, the tap is dropped.
        if (PreferenceStore.get().getInt("TEMPCLIENT_MERGEMODE", 0) == 2) {
            if (canMergeCustomer) {
                canMergeCustomer = false;
                CustomerBusiness.uploadCustomerAsync(this, customer, mergeHandler);
            }
        } else {
            // Any other mode offers the three option strings in a picker fragment.
            CharSequence[] items = new CharSequence[]{getString(R.string.temp_customer_option_first), getString(R.string.temp_customer_option_second), getString(R.string.temp_customer_option_third)};

            final FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.fragment_container);
            // The picker is added only once. Later taps reuse the fragment already in the
            // container, which the FragmentManager also keeps across recreation.
            if (fragment == null) {
                BaseCustomerFragment baseCustomerFragment = CustomerPickerFragment.newInstance(items, customer);

                fm.beginTransaction()
                        .add(R.id.fragment_container, baseCustomerFragment)
                        .commit();
            }

            // The panel slides in, starting one screen height away, only while it is hidden, so a
            // second tap while it is open does nothing visible.
            if (fragmentContainer.getVisibility() == View.GONE) {
                ViewAnimator.slideIn(fragmentContainer, getResources().getDisplayMetrics().heightPixels);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back first hides an open panel; only when the container is GONE does it leave the
        // screen.
        if (fragmentContainer.getVisibility() != View.GONE) {
            ViewAnimator.slideOut(fragmentContainer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusinessUtil.registerReceiverCompat(this, mergeFinishReceiver, new IntentFilter("broadcast_merge_temp_customer_to_formal_customer_finish"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mergeFinishReceiver);
        // Dismissing the location dialog here keeps its window from outliving the activity.
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreArgs.
        outState.putString("customerId", customerId);
        outState.putBoolean("canMergeCustomer", canMergeCustomer);
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void openMap() {
        // With location services off, the settings dialog is shown and no map opens. When they are
        // on, the analytics event is recorded before the USEMAP check, so it counts even when the
        // map is switched off.
        if (!LocationUtils.isLocationEnabled(YfApplication.getInstance())) {
            showLocationDialog();
        } else {
            StatService.onEvent(this, "map", "", 1);
            if (!PreferenceStore.get().getBoolean("USEMAP", true)) {
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("gps", customer.getGps());
            intent.putExtra("isTemp", customer.isTemp());
            intent.putExtra("dest", customer.getAddress());
            launchActivity("com.renlalio.cloudlibrary.activity.MapActivity", intent);
        }
    }


    /**
     * This and the two callbacks below are invoked by CustomerInfoPermissions, not called
     * directly.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationDenied() {
        Toast.makeText(this, R.string.location_permission_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationNeverAskAgain() {
        showShortToastResource(R.string.location_permission_never_ask);
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationRationale(final permissions.dispatcher.PermissionRequest request) {
        // Hands the pending request to showConfirmDialog together with the rationale text.
        showConfirmDialog(R.string.location_permission_rationale, request);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched normally first. The panel fragment hears of each ACTION_DOWN
        // only while a fragment exists and the container is visible, and the normal dispatch
        // result is returned either way.
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null && fragmentContainer.getVisibility() != View.GONE) {
                ((CustomerSearchFragment) fragment).onScreenTouch(ev);
            }
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets CustomerInfoPermissions run openMap or one of the
        // denial callbacks.
        CustomerInfoPermissions.handleRequestResult(this, requestCode, grantResults);
    }

    /**
     * Static, so it starts the settings screen on whatever activity ActivityStack reports as
     * current rather than on this instance.
     */
    private static void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        activity.startActivity(intent);
    }

    private static void showLocationHint(DialogInterface dialog, int which) {
        YfApplication.showToastResource(R.string.location_disabled_hint);
    }

    private void showLocationDialog() {
        final Dialog.OnClickListener openLocationListener = (dialog, which) -> openLocationSettings(dialog, which);

        final Dialog.OnClickListener showHintListener = (dialog, which) -> showLocationHint(dialog, which);

        // Not cancelable, so the user must pick a button: the positive one opens location settings
        // and the negative one shows a toast hint. The reference is kept so onDestroy can dismiss
        // it.
        locationDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.open_location_settings, openLocationListener)
                .setNegativeButton(R.string.location_settings_cancel, showHintListener)
                .setCancelable(false)
                .setMessage(R.string.location_service_disabled)
                .setOnCancelListener(DialogInterface::dismiss)
                .show();

    }
}
