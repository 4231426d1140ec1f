/*
 * Shows the magazine page in the inherited web view, using its own title and page name, and sends
 * an analytics event on open. Once content loads, it deletes the cached magazine JSON and marks
 * that a result is owed; back then sets RESULT_CANCELED + 3 before finishing.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.common.utils.FileUtils;

/**
 * app快讯
 * 
 */
public class MagazineActivity extends WebviewActivity {

	private boolean resultRequired;

	@Override
	protected void loadData(Intent data) {
		super.loadData(data);
		mIsShowProgress = false;
		titleBar.setTitle(getString(R.string.magazine_title));
		pageName = getString(R.string.magazine_page_name);
		webView.loadUrl(LocalPaths.getMeetingRoomUrl(this));
		StatService.onEvent(this, "4_lmagazine","", 1);
	}

	@Override
	public void onBackPressed() {
		if (resultRequired) {
			this.setResult(RESULT_CANCELED + 3);
		}
		super.onBackPressed();
	}

	@Override
	protected void onContentLoaded(String url) {
		super.onContentLoaded(url);

		resultRequired = true;
		FileUtils.deleteRecursively(LocalPaths.getMagazineJsonPath(this));
	}
}
