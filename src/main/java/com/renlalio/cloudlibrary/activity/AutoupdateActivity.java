/*
 * Shows an update prompt built from a version bundle, downloads the new APK on request, and
 * installs it only if its signatures match the running app's. The bundle comes from the intent or
 * from saved state and supplies the keys class, desc, isforce, url, name and size. Button handlers
 * taking a View drive the flow: onStartUpdate calls startDownload, after a confirmation when not
 * on Wi-Fi. startDownload's DownloadTask listener switches layouts, shows percentages and saves
 * download state per channel through CloudSettings. onInstall checks the file, and on a mismatch
 * it deletes the file and downloads again; onDestroy pauses an unfinished download.
 */
package com.renlalio.cloudlibrary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppUpdateHelper;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.cloudlibrary.dao.CloudSettings;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.utils.AppUtils;
import com.renlalio.common.utils.DownloadTask;
import com.renlalio.common.utils.FileUtils;
import com.renlalio.common.utils.NetworkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

public class AutoupdateActivity extends BaseActivity {
	/**
	 * Taken from saved state ahead of the intent, so recreation keeps the bundle that
	 * onSaveInstanceState stored.
	 */
	private Bundle versionInfo;
	private DownloadTask downloader;
	private boolean forceUpdate;
	/**
	 * Set by startDownload and read by onInstall and getErrorMessage, so it is only meaningful
	 * once a download has started.
	 */
	private String apkPath;

	@Override
	protected void initViews(Bundle savedInstanceState) {
		// Keeps the display awake while this window is shown, including during a download.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (savedInstanceState != null) {
			versionInfo = savedInstanceState.getBundle("versionBundle");
		} else {
			versionInfo = getIntent().getBundleExtra("versionBundle");
		}

		int layoutResId = resolveLayout(versionInfo);
		showUpdateLayout(layoutResId);
	}

	private int resolveLayout(Bundle version) {
		int layoutResId = com.renlalio.common.R.layout.autoupdate_prompt;
		// A null bundle or class "0" keeps the plain prompt; any other class, such as "1", selects
		// the class prompt layout.
		if (version == null || version.getString("class").equals("0")) {
		} else {
			layoutResId = com.renlalio.common.R.layout.autoupdate_prompt_class;
		}
		return layoutResId;
	}

	private void showUpdateLayout(int layoutResId) {
		setContentView(layoutResId);

		Button updateBtn = (Button) findViewById(com.renlalio.common.R.id.btn_update);
		Button cancleBtn = (Button) findViewById(com.renlalio.common.R.id.btn_cancel);

		TextView text = (TextView) findViewById(com.renlalio.common.R.id.tv_desc);
		text.setText(versionInfo.getString("desc"));

		// An isforce of 3, or a true forceUpdate extra, locks the prompt into forced mode; "1"
		// with no extra stays optional. Because the extra is read after parsing, a non-numeric
		// isforce skips both checks and the prompt stays optional.
		String s = versionInfo.getString("isforce");
		try {
			int force = Integer.parseInt(s);
			boolean force1 = getIntent().getBooleanExtra("forceUpdate",false);
			if (force == 3 || force1) {
				// 强制更新
				forceUpdate = true;
				// The cancel button is disabled here, and onCancel also refuses while forced and
				// shows the tip again.
				cancleBtn.setEnabled(false);
				updateBtn.setText(getString(R.string.update_force_button));
				showMessage(R.string.update_force_tip);
			}
		} catch (Exception e) {
			// 解析非法值的，正常处理
			e.printStackTrace();
		}
	}

	private void startDownload() {
		// The downloading layout replaces the prompt; showProgress writes percentages into its
		// tv_desc.
		setContentView(com.renlalio.common.R.layout.autoupdate_downloading);

		String url = versionInfo.getString("url");
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		// The channel names both the local APK path and the saved state map, so state saved by an
		// earlier run on the same channel is read back and handed to the new DownloadTask.
		final String channel = SettingsHelper.getChannel(this);
		apkPath = LocalPaths.getAppFilePath(url, channel);
		Map<String, String> map = CloudSettings.readMap(channel);
		downloader = new DownloadTask(url, apkPath, map);
		downloader.downloadAsync(new DownloadTask.DownloadListener() {
			@Override
			public void onFailed(String message) {
				super.onFailed(message);
				// A failure still ends on the finished layout, after 100 is shown in the current
				// one.
				showProgress(100);
				setContentView(com.renlalio.common.R.layout.autoupdate_finished);
			}

			@Override
			public void onError(String message, Map<String, String> keyValues) {
				super.onError(message, keyValues);
				setContentView(com.renlalio.common.R.layout.autoupdate_error);
				// The error state is saved under the channel so the next attempt starts with it.
				CloudSettings.writeMap(keyValues, channel);
			}

			@Override
			public void onResume(long progress) {
				super.onResume(progress);
				showProgress(progress);
			}

			@Override
			public void onPaused(Map<String, String> keyValues) {
				super.onPaused(keyValues);
				// The version name is stored with the state; getErrorMessage passes the same name
				// to AppUpdateHelper.isApkFileValid.
				keyValues.put("VERSION_NAME", versionInfo.getString("name"));
				CloudSettings.writeMap(keyValues, channel);
			}

			@Override
			public void onComplete(Map<String, String> keyValues) {
				super.onStateChanged(keyValues);
				setContentView(com.renlalio.common.R.layout.autoupdate_finished);
				keyValues.put("VERSION_NAME", versionInfo.getString("name"));
				CloudSettings.writeMap(keyValues, channel);
			}

			@Override
			public void onProgress(Map<String, String> keyValues) {
				super.onProgress(keyValues);
				long current = 0;
				try {
					// A missing or non-numeric progress value counts as 0.
					current = Long.parseLong(keyValues.get("progress"));
				} catch (NumberFormatException ignored) {
				}
				showProgress(current);
			}

			@Override
			public String getErrorMessage() {
				// Reports "has downloaded" when the file at apkPath already validates for this
				// version name, and the default message otherwise.
				if (AppUpdateHelper.isApkFileValid(AutoupdateActivity.this, map, apkPath, versionInfo.getString("name"))) {
					return "has downloaded";
				}
				return super.getErrorMessage();
			}
		});
	}

	private void showProgress(long progress) {
		TextView text = (TextView) findViewById(com.renlalio.common.R.id.tv_desc);
		if (text != null) {
			// Formats the number as a percentage, so 42 becomes "42%".
			text.setText(String.format(Locale.CHINESE, "%d%%", progress));
		}
	}

	public void onInstall(View view) {
		PackageManager pm = getPackageManager();
		// The archive is parsed with its signatures so they can be compared with those of the
		// installed package.
		PackageInfo info = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
		if (info != null && hasMatchingSignatures(pm, info)) {
			AppUtils.installApk(this, apkPath);
			setResult(RESULT_OK, null);
			finish();
		} else {
			// 如果该安装包有问题，那么就将该安装包删除，然后重新下载
			File file = new File(apkPath);
			File dir = file.getParentFile();
			// Clears the whole directory that holds the APK, not just the file, before starting a
			// fresh download.
			FileUtils.clearDirectory(dir.getAbsolutePath());
			startDownload();
		}
	}

	/**
	 * Compares signatures as sets, so order and duplicates do not matter: installed {A} matches
	 * archive {A}, but archive {A, B} does not. Missing or empty signatures on either side, or the
	 * app's own package not being found, count as no match.
	 */
	private boolean hasMatchingSignatures(PackageManager pm, PackageInfo archive) {
		if (archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void onError(View view) {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	public void onCancel(View view) {
		// 当强制更新的时候，取消按钮是不可用状态
		if (!forceUpdate) {
			setResult(RESULT_CANCELED, null);
			finish();
		}else {
			showMessage(R.string.update_force_tip);
		}
	}

	public void onStartUpdate(View view) {
		// On a connection other than Wi-Fi the user must confirm first. An empty size shows "10"
		// in the message, and the cancel button only closes the dialog.
		if (!NetworkUtils.isWifiConnected(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.update_network_title));
			String size = versionInfo.getString("size");
			if (TextUtils.isEmpty(size))
				size = "10";
			builder.setMessage(getString(R.string.update_size_message, size));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.update_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startDownload();
				};
			});
			builder.setNegativeButton(getString(R.string.update_cancel), null);
			builder.show();
		} else {
			startDownload();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the bundle so initViews can restore it after recreation.
		outState.putBundle("versionBundle", versionInfo);
	}

	public void onQuit(View view) {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (downloader != null) {
			// Pauses an active download instead of leaving it running after the activity is gone.
			downloader.pause();
		}
	}
}
