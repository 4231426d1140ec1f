/*
 * Opens a web page built from the template stored under ConfigKeys.urlSjsxy, filled by
 * String.format with the stored user name and brand, then records an analytics event carrying the
 * user name.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;

public class DesignIslandActivity extends WebviewActivity {
    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);

        header.setRightText(getString(R.string.design_island_right_text));

        PreferenceStore store = PreferenceStore.get();
        String userName = store.getString("userName", "");
        String brand = store.getString("userBrand", "");
        // Brand codes SP and WY, in any letter case, become their display names; any other code
        // goes into the URL unchanged.
        if ("SP".equalsIgnoreCase(brand)) {
            brand = getString(R.string.brand_sp_name);
        } else if ("WY".equalsIgnoreCase(brand)){
            brand = getString(R.string.brand_wy_name);
        }

        String url = store.getString(ConfigKeys.urlSjsxy, "");
        // A missing template defaults to an empty string, which formats to an empty URL.
        url = String.format(url, userName, brand);

        webView.loadUrl(url);
        StatService.onEvent(this, "island", userName, 1);
    }
}
