/*
 * Runs an online version check off the UI thread while a popup with a spinning icon is shown, then
 * either reports the outcome in that popup or hands the version data to an update screen.
 * onPreExecute builds and shows the popup, doInBackground fetches a Bundle from AutoupdateChecker
 * for the URL passed as the first execute argument, and onPostExecute reads its "name" entry to
 * choose a message or navigation. The isCancel flag, set when the popup is dismissed, links the
 * three steps so a dismissed popup skips both the fetch and the result handling.
 */
package com.renlalio.cloudlibrary.businessutil;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renlalio.cloudlib.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.YfPopupWindow;
import com.renlalio.common.AutoupdateChecker;

public class UpdateTask extends AsyncTask<String, String, Bundle> {
	private TextView tip;
	private ImageView waiting_icon;
	private YfPopupWindow yfPopupWindow;
	/**
	 * Set to true only by the popup's dismiss listener; checked before the fetch and before any
	 * result handling.
	 */
	private boolean isCancel;
	/**
	 * When false, onPostExecute skips the latest-version comparison and opens the update screen
	 * whenever a non-empty name arrives.
	 */
	private boolean isNeedCheckVersion = true;// 是否需要检测版本
	private Activity activity;
	private View tokenView;

	public UpdateTask(Activity activity,View tokenView, boolean isNeedCheckVersion) {
		super();
		this.activity = activity;
		this.isNeedCheckVersion = isNeedCheckVersion;
		this.tokenView = tokenView;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		View popView = LayoutInflater.from(activity).inflate(R.layout.dialog_check_update, null);
		waiting_icon = (ImageView) popView.findViewById(R.id.waiting_icon);
		tip = (TextView) popView.findViewById(R.id.waiting_dialog_text);

		yfPopupWindow = new YfPopupWindow(popView);
		// Dismissal, whether by the user or by onPostExecute after navigating, marks the task
		// cancelled and drops every view and activity reference, so nothing may touch them once
		// isCancel is true.
		yfPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				isCancel = true;
				waiting_icon.clearAnimation();
				yfPopupWindow = null;
				waiting_icon = null;
				tip = null;
				activity = null;
				tokenView = null;
			}
		});
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_loading);
		tip.setText(activity.getString(R.string.common_check_version_info));
		waiting_icon.startAnimation(animation);
		// Text and animation are set before showing so the popup appears complete; tokenView
		// supplies the window to attach to.
		yfPopupWindow.show(tokenView, Gravity.CENTER);

	}

	@Override
	protected Bundle doInBackground(String... params) {
		Bundle versionBundle = null;
		// If the popup was dismissed before the worker ran, no request is made and null is
		// returned, which onPostExecute then ignores because of the same flag.
		if (!isCancel) {
			String url = params[0];
			versionBundle = AutoupdateChecker.getOnlineVersionBundle(activity, url);
			try {
				// Holds the waiting popup on screen for at least one second even when the check
				// answers at once.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return versionBundle;
	}

	@Override
	protected void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		// A cancelled task has null views and activity here, so every UI step is skipped.
		if(!isCancel){
			waiting_icon.setVisibility(View.GONE);
			waiting_icon.clearAnimation();
			if(result==null){
				tip.setText(activity.getString(R.string.common_get_online_version_info_fail));
			}else{
				String onlineVersionName = result.getString("name");
				if(TextUtils.isEmpty(onlineVersionName)){
					tip.setText(activity.getString(R.string.common_get_online_version_info_error));
				}else{
					// Only when checking is enabled and AutoupdateChecker reports the installed
					// version as latest does the popup stay open with that message; references are
					// released before the early return.
					if(isNeedCheckVersion&&AutoupdateChecker.isTheLatestVersion(activity, onlineVersionName)){
						tip.setText(activity.getString(R.string.common_your_version_is_lastest));
						activity=null;
						tokenView = null;
						return;
					}else{
						// The whole version Bundle is passed under "versionBundle"; the activity
						// must be a BaseActivity or the cast throws, and dismissing afterwards
						// triggers the cleanup listener.
						Intent intent = new Intent();
						intent.putExtra("versionBundle", result);
						((BaseActivity) activity).navigateTo("com.renlalio.cloudlibrary.activity.AutoupdateActivity",intent);
						yfPopupWindow.dismiss();
					}
				}
			}
		}
		// Reached on every path except the early return, so the task never keeps the activity
		// alive.
		activity=null;
		tokenView = null;
	}
}
