/*
 * Shows a web page whose address is the ConfigKeys.urlMyRecruit template from PreferenceStore,
 * filled with the stored user name and brand, under the my-works title.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;

/**
 * 我的作品: the user's works page (key_url_wdzp). The template takes user name and brand.
 */
public class MyWorksActivity extends WebviewActivity {
    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        titleBar.setTitle(getString(R.string.tool_my_works));
        PreferenceStore store = PreferenceStore.get();
        // The template's format specifiers are filled in order, user name first and brand second;
        // with no template stored, the format yields an empty string.
        webView.loadUrl(String.format(store.getString(ConfigKeys.urlMyRecruit, ""),
                store.getString("userName", ""), store.getString("userBrand", "")));
    }
}
