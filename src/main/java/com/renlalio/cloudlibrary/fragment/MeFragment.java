/*
 * Builds the personal tab. onCreateView looks up the rows and labels, loadData fills in the
 * avatar, the two user labels and the version, and bindListeners wires each row to an activity
 * started by class name. The avatar comes from a file on disk when that file exists and has
 * content; otherwise it comes from HeadTask's callback. The personal info and data center rows
 * start their activities for a result, and onActivityResult then reruns loadData. The version row
 * asks ApkUpdateUtil to check for an update.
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

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.businessutil.ApkUpdateUtil;
import com.renlalio.cloudlibrary.businessutil.HeadTask;
import com.renlalio.cloudlibrary.dao.DataPathManager;
import com.renlalio.common.YFConfig;
import com.renlalio.common.utils.AppUtils;

import java.io.File;

/**
 * 我的界面
 */
public class MeFragment extends ViewPagerFrament {

	public static ViewPagerFrament newInstance() {
		return new MeFragment();
	}

	private RelativeLayout rl_personal_info;
	private RelativeLayout rl_my_sjd;
	private RelativeLayout rl_order_manage;
	private RelativeLayout rl_data_center;
	private RelativeLayout rl_user_feedback;
	private RelativeLayout rl_usage_help;
	private RelativeLayout rl_share_to_friend;
	private RelativeLayout rl_soft_setting;
	private RelativeLayout rl_version;

	private TextView tv_user_name;// 用户真实姓名
	private TextView tv_shejidao_ID;// 设计岛ID
	private TextView tv_current_version;// 当前版本号

	private ImageView imgv_user_photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only delegates to the superclass.
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_me, container, false);
		rl_personal_info = (RelativeLayout) v
				.findViewById(R.id.rl_personal_info);
		rl_my_sjd = (RelativeLayout) v.findViewById(R.id.rl_my_sjd);
		rl_order_manage = (RelativeLayout) v.findViewById(R.id.rl_order_manage);
		rl_data_center = (RelativeLayout) v.findViewById(R.id.rl_data_center);
		rl_user_feedback = (RelativeLayout) v
				.findViewById(R.id.rl_user_feedback);
		rl_usage_help = (RelativeLayout) v.findViewById(R.id.rl_usage_help);
		rl_share_to_friend = (RelativeLayout) v
				.findViewById(R.id.rl_share_to_friend);
		rl_soft_setting = (RelativeLayout) v.findViewById(R.id.rl_soft_setting);
		rl_version = (RelativeLayout) v.findViewById(R.id.rl_version);

		tv_user_name = (TextView) v.findViewById(R.id.tv_user_name);
		tv_shejidao_ID = (TextView) v.findViewById(R.id.tv_shejidao_ID);
		tv_current_version = (TextView) v.findViewById(R.id.tv_current_version);

		imgv_user_photo = (ImageView) v.findViewById(R.id.imgv_user_photo);
		return v;
	}

	@Override
	protected void loadData() {
		File f = new File(DataPathManager.getUserHeadPhotoPath());
		// A missing or zero-length file falls through to HeadTask, so an empty cached file is
		// never drawn.
		if (f.exists() && f.length() > 0) {
			imgv_user_photo
					.setImageDrawable(Drawable.createFromPath(f.getAbsolutePath()));
		} else {
			// The photo arrives later through the callback; a null bitmap leaves the current image
			// in place.
			HeadTask.loadHeadPhoto(new HeadTask.HeadPhotoCallback() {
				@Override
				public void onHeadPhotoReady(Bitmap bitmap) {
					if (bitmap != null) {
						imgv_user_photo.setImageBitmap(bitmap);
					}
				}
			});
		}
		// Both labels come from YFConfig with an empty default: usernm fills the name label and
		// userName fills the ID label. A missing key shows a blank label.
		tv_user_name.setText(YFConfig.instance().get("usernm", ""));
		tv_shejidao_ID.setText(YFConfig.instance().get("userName", ""));
		tv_current_version.setText(AppUtils.getVersionName(getActivity()));
	}

	@Override
	protected void bindListeners() {
		rl_personal_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 0 is shared with the data center row, and onActivityResult does not
				// check it.
				openActivityForResult("com.renlalio.cloudlibrary.activity.AboutmeActivity", 0);
			}
		});

		rl_my_sjd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity("com.renlalio.cloudlibrary.activity.DesignIslandActivity");
			}
		});
		rl_order_manage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity("com.renlalio.cloudlibrary.activity.OrderManageActivity");
			}
		});

		rl_data_center.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivityForResult("com.renlalio.cloudlibrary.activity.DataCenterActivity", 0);
			}
		});
		rl_usage_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity("com.renlalio.cloudlibrary.activity.UsageHelpActivity");
			}
		});

		rl_share_to_friend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity("com.renlalio.cloudlibrary.activity.ShareToFriendActivity");
			}
		});

		rl_user_feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity("com.renlalio.cloudlibrary.activity.FeedbackActivity");
			}
		});

		rl_soft_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity("com.renlalio.cloudlibrary.activity.SettingActivity");
			}
		});
		rl_version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// rl_personal_info is passed as the view argument to the update check.
				ApkUpdateUtil.checkUpdate(getActivity(), rl_personal_info); // 更新版本
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads for every request and result code, including cancelled results, so the avatar
		// file, the names and the version are read again whenever a started activity returns.
		loadData();
	}
}
