/*
 * Builds the profile tab. It shows an avatar, the account name, the nickname and the app version,
 * plus rows that each open another screen by class name. onCreateView inflates the layout and
 * caches each row and text view in fields. loadData fills the views and hides rows that settings
 * turn off, and bindListeners wires each row's click. Both loadData and bindListeners read the
 * cached fields, so they must run after onCreateView. onActivityResult reruns loadData after any
 * started screen returns, so the avatar and names show whatever was changed there.
 */
package com.renlalio.cloudlibrary.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppUpdateHelper;
import com.renlalio.cloudlibrary.businessutil.HeadTask;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;

import java.io.File;

/**
 * "我的"界面 Fragment, 包含个人资料、我的订单、帮助中心、分享页面、意见反馈、设置等信息
 */
public class ProfileFragment extends BaseCustomerFragment {
    /**
     * The personal-profile row. It is also passed as the view argument to restartDownload by the
     * clear-cache row.
     */
    private RelativeLayout profileLayout;
    private RelativeLayout designIslandLayout;
    private RelativeLayout orderManageLayout;
    private RelativeLayout dataCenterLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout usageHelpLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout settingLayout;
    private RelativeLayout clearCacheLayout;
    private TextView accountText;
    private TextView nicknameText;
    private TextView versionText;
    private ImageView avatarImage;

    /**
     * Can run many times, once per returning screen. It only hides rows and never shows them
     * again, so a row hidden once stays hidden until the view is recreated.
     */
    @Override
    protected void loadData() {
        File f = new File(LocalPaths.getHeadPhotoPath());
        // An empty cached file counts as missing, so HeadTask is asked for the photo instead of
        // drawing a blank drawable.
        if (f.exists() && f.length() > 0) {
            avatarImage.setImageDrawable(Drawable.createFromPath(f.getAbsolutePath()));
        } else {
            HeadTask.loadHeadPhoto(new HeadTask.HeadPhotoCallback() {
                @Override
                public void onHeadPhotoReady(Bitmap bitmap) {
                    // A null bitmap from HeadTask shows the default avatar.
                    if (bitmap != null) {
                        avatarImage.setImageBitmap(bitmap);
                    } else {
                        avatarImage.setImageResource(R.drawable.default_avatar);
                    }
                }
            });
        }
        // The account comes from the "usernm" key and the nickname from "userName". A missing key
        // shows empty text.
        accountText.setText(PreferenceStore.get().getString("usernm", ""));
        nicknameText.setText(PreferenceStore.get().getString("userName", ""));
        versionText.setText(AppUtils.getVersionName(getActivity()));
        if (!SettingsHelper.isDesignIslandEnabled(getActivity())) {
            designIslandLayout.setVisibility(View.GONE);
        }
        if (!SettingsHelper.isOrderManageEnabled(getActivity())) { // 订单管理
            orderManageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindListeners() {
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is not checked anywhere here, because onActivityResult reloads
                // for every result.
                openActivityForResult("com.renlalio.cloudlibrary.activity.AboutmeActivity", 0);
            }
        });
        designIslandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity("com.renlalio.cloudlibrary.activity.DesignIslandActivity");
            }
        });
        orderManageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity("com.renlalio.cloudlibrary.activity.OrderManageActivity");
            }
        });
        dataCenterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityForResult("com.renlalio.cloudlibrary.activity.DataCenterActivity", 0);
            }
        });
        usageHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity("com.renlalio.cloudlibrary.activity.UsageHelpActivity");
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity("com.renlalio.cloudlibrary.activity.ShareToFriendActivity");
            }
        });
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity("com.renlalio.cloudlibrary.activity.FeedbackActivity");
            }
        });
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity("com.renlalio.cloudlibrary.activity.SettingActivity");
            }
        });
        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear-cache row calls AppUpdateHelper.restartDownload with the profile row
                // as its view argument.
                AppUpdateHelper.restartDownload(getActivity(), profileLayout);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever requestCode and resultCode are, including when the screen was
        // cancelled.
        super.onActivityResult(requestCode, resultCode, data);
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View profileLayout = inflater.inflate(R.layout.fragment_profile, container, false);
        // "this." is needed because the local variable profileLayout, the inflated root, hides the
        // field of the same name, which holds the profile row.
        this.profileLayout = (RelativeLayout) profileLayout.findViewById(R.id.profile_layout);
        designIslandLayout = (RelativeLayout) profileLayout.findViewById(R.id.design_island_layout);
        orderManageLayout = (RelativeLayout) profileLayout.findViewById(R.id.order_manage_layout);
        dataCenterLayout = (RelativeLayout) profileLayout.findViewById(R.id.data_center_layout);
        feedbackLayout = (RelativeLayout) profileLayout.findViewById(R.id.feedback_layout);
        usageHelpLayout = (RelativeLayout) profileLayout.findViewById(R.id.usage_help_layout);
        shareLayout = (RelativeLayout) profileLayout.findViewById(R.id.share_layout);
        settingLayout = (RelativeLayout) profileLayout.findViewById(R.id.setting_layout);
        clearCacheLayout = (RelativeLayout) profileLayout.findViewById(R.id.clear_cache_layout);
        accountText = (TextView) profileLayout.findViewById(R.id.account_text);
        nicknameText = (TextView) profileLayout.findViewById(R.id.nickname_text);
        versionText = (TextView) profileLayout.findViewById(R.id.version_text);
        // No cast is needed here because findViewById's generic return type is inferred as
        // ImageView.
        avatarImage=profileLayout.findViewById(R.id.avatar_image);
        return profileLayout;
    }
}
