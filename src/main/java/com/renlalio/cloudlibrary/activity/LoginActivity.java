package com.renlalio.cloudlibrary.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.YfApplication;
import com.renlalio.common.WebActivity;

/**
 * 网页登录页面
 */
public class LoginActivity extends WebActivity {

	/** 同一地址的加载次数 */
	private int inputCount = 0;
	/** 是否正在处理登录结果 */
	private boolean loginInProgress = false;
	/** 是否已显示“认证失败”提示语 */
	private boolean errorShown = false;
	/** 最后一次加载的地址 */
	private String lastInput;
	/**
	 * Taken from the "canBack" extra, default true. When false, back is ignored.
	 */
	private boolean canBack;

	@Override
	public void onBackPressed() {
		if (canBack) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setJsEnabled(true);
		initWebView(R.id.login_web_view);
		canBack = getIntent().getBooleanExtra("canBack", true);
		lastInput = getString(R.string.login_url);
		loadUrl(lastInput);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * Clears the in-progress flag so a later page load can dump again. On failure the toast shows
	 * once per address, and the failed answer (the form again) counts as the first load, so the
	 * next submit's answer is dumped.
	 */
	@Override
	public void onHtmlContent(String content) {
		loginInProgress = false;
		if (((YfApplication) getApplication()).getUserManager().handleLoginResponse(content)) {
			setResult(R.string.login_success);
			finish();
		} else {
			String error = getString(R.string.login_failed);
			if (!errorShown) {
				Toast.makeText(this, error, Toast.LENGTH_LONG).show();
				errorShown = true;
			}
			inputCount = 1;
		}
	}

	/**
	 * Counts loads of the same address. The page is dumped only from the second load on: load 1
	 * returns, load 2 dumps. loginInProgress blocks a new dump until onHtmlContent runs.
	 */
	@Override
	protected void onPageLoaded(String url) {
		if (!url.equals(lastInput)) {
			lastInput = url;
			inputCount = 0;
			errorShown = false;
		}
		inputCount++;
		if (inputCount < 2) {
			return;
		}
		if (loginInProgress) {
			return;
		}
		loginInProgress = true;
		triggerPageDump();
	}
}
