/*
 * Loads the help page from the address stored under ConfigKeys.urlHelp, or from the built-in
 * R.string.url_help when none is stored.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;

/**
 * 使用帮助: the help page (key_url_help).
 */
public class UsageHelpActivity extends WebviewActivity {
    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        titleBar.setTitle(getString(R.string.profile_usage_help));
        // VideoTeachingActivity shows this same page and only changes the title after this call.
        webView.loadUrl(PreferenceStore.get().getString(ConfigKeys.urlHelp, getString(R.string.url_help)));
    }
}
