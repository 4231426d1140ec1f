/*
 * Checks for an app update while a centred popup with a spinning icon is shown. execute(url) shows
 * the popup in onPreExecute and loads update info for the URL in the background. It then shows "no
 * info", "no update" or "update available", or hands the result to the update screen. Dismissing
 * the popup sets cancelled and drops every held reference. After that, onPostExecute only clears
 * fields.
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

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.activity.BaseActivity;
import com.renlalio.cloudlibrary.customview.AnchoredPopupWindow;
import com.renlalio.common.UpdateUtils;

public class VersionCheckTask extends AsyncTask<String, String, Bundle> {
	private Activity activity;
	private ImageView loadingIcon;
	/**
	 * When false, any non-empty version name opens the update screen. When true, that happens only
	 * when UpdateUtils.isVersionAtLeast returns false for it.
	 */
	private boolean allowIgnore;
	private AnchoredPopupWindow dialog;
	private TextView statusText;
	private View anchorView;
	private boolean cancelled;

	public VersionCheckTask(Activity activity, View view, boolean allowIgnore) {
		this.activity = activity;
		this.allowIgnore = allowIgnore;
		this.anchorView = view;
	}

	@Override
	protected void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		if (!cancelled) {
			loadingIcon.setVisibility(View.GONE);
			loadingIcon.clearAnimation();
			if (result == null) {
				statusText.setText(activity.getString(R.string.hint_cannot_get_version_info));
			} else {
				String newVersion = result.getString("name");
				if (TextUtils.isEmpty(newVersion)) {
					statusText.setText(activity.getString(R.string.hint_no_update));
				} else if (!allowIgnore || !UpdateUtils.isVersionAtLeast(activity, newVersion)) {
					Intent intent = new Intent();
					intent.putExtra("versionBundle", result);
					((BaseActivity)activity).launchActivity("com.renlalio.cloudlibrary.activity.AutoupdateActivity", intent);
					// Dismissing here fires the listener set in onPreExecute, which sets cancelled
					// and nulls the views.
					dialog.dismiss();
				} else {
					statusText.setText(activity.getString(R.string.hint_update_available));
					activity = null;
					anchorView = null;
					return;
				}
			}
		}
		activity = null;
		anchorView = null;
		return;
	}

	@Override
	protected Bundle doInBackground(String... params) {
		Bundle result = null;
		if (!cancelled) {
			String url = params[0];
			result = UpdateUtils.loadUpdateInfo(activity, url);
			try {
				// Adds a one-second delay after loading, so the spinner stays up at least that
				// long.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_get_version, null);
		loadingIcon = (ImageView) v.findViewById(R.id.DGVLoading);
		statusText = (TextView) v.findViewById(R.id.DGVStatus);
		dialog = new AnchoredPopupWindow(v);
		dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Makes doInBackground skip loading if it has not started yet, and makes
				// onPostExecute skip all UI work.
				cancelled = true;
				loadingIcon.clearAnimation();
				statusText = null;
				dialog = null;
				loadingIcon = null;
				activity = null;
				anchorView = null;
			}
		});
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.infinite_rotate);
		statusText.setText(activity.getString(R.string.hint_update_get));
		loadingIcon.startAnimation(animation);
		dialog.showAt(anchorView, Gravity.CENTER);
	}

}
