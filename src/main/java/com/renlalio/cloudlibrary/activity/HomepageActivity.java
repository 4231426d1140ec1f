/*
 * Hosts a four-tab home screen: a ViewPager of customer-list, toolbox and profile fragments, kept
 * in step with a row of tab buttons. Customer data moves in one loop. Refresh requests come from
 * broadcasts, activity results, data-change callbacks and startup, and each starts a cache reload
 * or a cloud fetch. Those report back through messageHandler, which reloads CustomerCache and
 * tells the first two tabs to refresh. The tabFragments array, filled by initViewPager, is shared
 * by the handler, the receiver, the keyboard check, touch dispatch and onDestroy, so none of them
 * may run before initData.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renlalio.cloudlibrary.ActivityStack;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.cloudlibrary.YfConstant;
import com.renlalio.cloudlibrary.businessutil.ActivityRouter;
import com.renlalio.cloudlibrary.businessutil.AppUpdateHelper;
import com.renlalio.cloudlibrary.businessutil.BusinessUtil;
import com.renlalio.cloudlibrary.businessutil.MeasureTipLoader;
import com.renlalio.cloudlibrary.businessutil.UploadHelper;
import com.renlalio.cloudlibrary.dao.CloudSync;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.fragment.BaseCustomerFragment;
import com.renlalio.cloudlibrary.fragment.CustomerListFragment;
import com.renlalio.cloudlibrary.fragment.CustomerListFragment2;
import com.renlalio.cloudlibrary.fragment.ProfileFragment;
import com.renlalio.cloudlibrary.fragment.ToolboxFragment;

public class HomepageActivity extends BaseActivity implements BaseCustomerFragment.OnCustomerChangedListener {

    private Button firstTabButton, secondTabButton, thirdTabButton, fourthTabButton;
    private ViewPager viewPager;
    /**
     * Fixed order: 0 and 1 are the two customer lists, 2 the toolbox, 3 the profile; the tab
     * buttons, handler cases, receiver and onDestroy all index into it by these positions.
     */
    private BaseCustomerFragment[] tabFragments;
    /**
     * Last keyboard state reported to the fragments, so they hear only about changes and not about
     * every layout pass.
     */
    private boolean keyboardVisible;
    private int currentPage = 0;//默认显示第一页

    /**
     * Created while the activity is constructed, so it is bound to that thread's looper and runs
     * these cases there even when the work was started on the worker threads below.
     */
    private Handler messageHandler =new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Most cases reload one cache and refresh both customer tabs; case 4 refreshes only
            // the second tab, and the two auth flags leave this screen.
            switch (msg.what) {
                case 9:
                    tabFragments[0].onRefresh();
                    tabFragments[1].onRefresh();
                    break;
                case 3:
                    CustomerCache.reloadFormalCustomers();// 注册客户缓存
                    tabFragments[0].onRefresh();
                    tabFragments[1].onRefresh();
                    break;
                case YfConstant.FLAG_TEMP_CUSTOMER_REQUEST_SUCCESS:
                    CustomerCache.reloadTempCustomers();// 临时客户缓存
                    tabFragments[0].onRefresh();
                    tabFragments[1].onRefresh();
                    break;
                case 4:
                    tabFragments[1].onRefresh();
                    break;
                case YfConstant.FLAG_USER_TONKEN_UNAUTHORIZED:
                    ActivityRouter.restartLoginActivity(HomepageActivity.this);
                    break;
                case YfConstant.FLAG_LOGIN_AGAIN:
                    // The message object must be a String; it is shown as a toast before the
                    // restart.
                    String unauthMsg = (String) msg.obj;
                    showToast(unauthMsg);
                    ActivityRouter.restartActivityWithBack(HomepageActivity.this, false);
            }
            // Returning false lets the Handler's own handleMessage run afterwards as well.
            return false;
        }
    });


    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(YfConstant.BROADCAST_FORCE_REFRESH_CUSTOMER)) {
                // Defaults to -1 when the extra is absent.
                int refreshFlag = intent.getIntExtra(YfConstant.PRAM_FORCE_REFRESH_CUSTOMER, -1);
                switch (refreshFlag) {
                    case 5:
                        // Full fetch on a new thread; its results come back through
                        // messageHandler.
                        syncCustomersInBackground();
                        break;
                    case 6:
                        // Refreshes without view logs, unlike the startup refresh in
                        // resetAndRefresh.
                        refreshCustomers(false);
                        break;
                    case YfConstant.FLAG_REFRESH_TEMP_CUSTOMER_VALUE:
                        CustomerCache.reloadTempCustomers();
                        tabFragments[0].onRefresh();
                        tabFragments[1].onRefresh();
                        break;
                    case YfConstant.FLAG_REFRESH_FORMAL_CUSTOMER_VALUE:
                        CustomerCache.reloadFormalCustomers();
                        tabFragments[0].onRefresh();
                        tabFragments[1].onRefresh();
                        break;
                }
            }
            else if (action.equals("broadcast_permission_sd_lack")) {
                tabFragments[1].onRefresh();
                showToastRes(R.string.permission_sd_lack);
            }
            // 切换首页为“客户”
            else if (action.equals(YfConstant.BROADCAST_REFRESH_VIEWPAGER_SELECTED_ITEM)) {
                viewPager.setCurrentItem(0);
            }
        }
    };

    @Override
    public void onDataChanged() {
        // Reload completion arrives as a message to messageHandler, which then refreshes the
        // customer tabs.
        CustomerCache.reloadAllAsync(messageHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result triggers a full cache reload, whatever its request or result code.
        onDataChanged();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to ActivityStack instead of finishing this activity directly.
        ActivityStack.getInstance().handleBackPress(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(YfConstant.BROADCAST_FORCE_REFRESH_CUSTOMER);
        intentFilter.addAction("broadcast_permission_sd_lack");
        intentFilter.addAction(YfConstant.BROADCAST_REFRESH_VIEWPAGER_SELECTED_ITEM);
        // Paired with unregisterReceiver in onDestroy.
        BusinessUtil.registerReceiverCompat(this, refreshReceiver, intentFilter);

        AppUpdateHelper.startDownload(this);
        // The upload listener runs for a signed-in account; AboutmeActivity stops it for a restricted one.
        if (YfApplication.getInstance().getUserManager().isLoggedIn() && !ActivityRouter.isRestricted()) {
            UploadHelper.startNetworkListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(refreshReceiver);
        // Only the toolbox tab is told the screen is going away.
        tabFragments[2].onLeave();
    }

    private void registerLayoutListener() {
        final View decorView = getWindow().getDecorView();
        // Runs on every layout pass of the window, such as when the soft keyboard resizes it.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(() -> checkKeyboardVisibility(decorView));
    }

    private void checkKeyboardVisibility(View decorView) {

        final Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);
        final int screenHeight = decorView.getHeight();
        //check if keyboard is shown and set visible flag accordingly.
        final double visibleRatio = (double) (r.bottom - r.top) / screenHeight;
        final boolean isVisible = visibleRatio < 0.8;

        // Only transitions notify the two customer tabs; repeated passes in the same state do
        // nothing.
        if (isVisible) {
            if (!keyboardVisible) {
                tabFragments[0].onKeyboardVisibilityChanged(isVisible);
                tabFragments[1].onKeyboardVisibilityChanged(isVisible);
                keyboardVisible = true;
            }
        } else {
            if (keyboardVisible) {
                tabFragments[0].onKeyboardVisibilityChanged(isVisible);
                tabFragments[1].onKeyboardVisibilityChanged(isVisible);
                keyboardVisible = false;
            }
        }
    }

    private void initViewPager() {
        tabFragments = new BaseCustomerFragment[4];
        tabFragments[0] = new CustomerListFragment2();
        tabFragments[1] = new CustomerListFragment();
        tabFragments[2] = new ToolboxFragment();
        tabFragments[3] = new ProfileFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The adapter returns the same four instances held in tabFragments, so the array entries
        // are the fragments the pager shows.
        viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            @Override
            public int getCount() {
                return tabFragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                // While position stays below getCount, the modulo leaves it unchanged.
                int pos = position % tabFragments.length;
                return tabFragments[pos];
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int position) {

                int pos = position;
                // Wraps out-of-range positions back onto a tab; for example, 5 becomes 1.
                if (pos >= tabFragments.length) {
                    pos = pos % tabFragments.length;
                }
                selectTab(pos);
            }
        });

        // currentPage was set from the intent in initData just before this call. selectTab runs
        // directly so the buttons match even if no page-change event fires.
        viewPager.setCurrentItem(currentPage);
        selectTab(currentPage);
    }

    private void fetchCustomers(boolean viewLogs) {
        // Runs on the caller's thread; refreshCustomers wraps it in a new worker thread.
        CloudSync.refreshCustomers(this, messageHandler, viewLogs);
    }

    private void syncCustomers() {
        CloudSync.fetchAllCustomers(this, messageHandler);
    }

    private void onFirstTabClick(View v) {
        viewPager.setCurrentItem(0);
    }

    private void onSecondTabClick(View v) {
        viewPager.setCurrentItem(1);
    }

    private void onThirdTabClick(View v) {
        viewPager.setCurrentItem(2);
    }

    private void onFourthTabClick(View v) {
        viewPager.setCurrentItem(3);
    }

    private void syncCustomersInBackground() {
        // Each call starts a new thread, and nothing here keeps or stops it.
        Thread thread=new Thread(() -> {
            syncCustomers();
        });

        thread.start();
    }

    private void selectTab(int position) {
        // Stored first so dispatchTouchEvent forwards touches to the fragment now shown.
        currentPage = position;
        switch (position) {
            case 0:
                firstTabButton.setSelected(true);
                secondTabButton.setSelected(false);
                thirdTabButton.setSelected(false);
                fourthTabButton.setSelected(false);
                break;
            case 1:
                firstTabButton.setSelected(false);
                secondTabButton.setSelected(true);
                thirdTabButton.setSelected(false);
                fourthTabButton.setSelected(false);
                break;
            case 2:
                firstTabButton.setSelected(false);
                secondTabButton.setSelected(false);
                thirdTabButton.setSelected(true);
                fourthTabButton.setSelected(false);
                break;
            case 3:
                firstTabButton.setSelected(false);
                secondTabButton.setSelected(false);
                thirdTabButton.setSelected(false);
                fourthTabButton.setSelected(true);
                break;
            // Any position outside 0 to 3 highlights the first tab.
            default:
                firstTabButton.setSelected(true);
                secondTabButton.setSelected(false);
                thirdTabButton.setSelected(false);
                fourthTabButton.setSelected(false);
        }
    }

    public void resetAndRefresh() {
        // Both caches are reloaded here on the calling thread before the background fetch with
        // view logs starts.
        CustomerCache.reloadFormalCustomers();
        CustomerCache.reloadTempCustomers();

        refreshCustomers(true);
    }

    public void refreshCustomers(boolean viewLog) {
        // Returns at once; the fetched data arrives later through messageHandler.
        new Thread(() -> fetchCustomers(viewLog)).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Each touch-down goes to the fragment at currentPage before normal dispatch.
            tabFragments[currentPage].onScreenTouch(ev);
        }
        try {
            return super.dispatchTouchEvent(ev);
        }catch (Exception e){
            return true;
        }
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        useDefaultBehavior = false;
        // Callers choose the opening tab with the "currentPage" extra; without it, the first tab
        // opens.
        currentPage = intent.getIntExtra("currentPage", 0);
        // Order matters: viewPager must already be set by initView, and initViewPager must fill
        // tabFragments before resetAndRefresh leads to handler callbacks that use it.
        registerLayoutListener();
        initViewPager();
        resetAndRefresh();

        MeasureTipLoader.fetchMeasureTips();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_homepage);

        firstTabButton = (Button) findViewById(R.id.tab_first);
        secondTabButton = (Button) findViewById(R.id.tab_second);
        thirdTabButton = (Button) findViewById(R.id.tab_third);
        fourthTabButton = (Button) findViewById(R.id.tab_fourth);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        firstTabButton.setOnClickListener(this::onFirstTabClick);
        secondTabButton.setOnClickListener(this::onSecondTabClick);
        thirdTabButton.setOnClickListener(this::onThirdTabClick);
        fourthTabButton.setOnClickListener(this::onFourthTabClick);

    }

}
