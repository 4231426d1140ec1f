/*
 * Loads a fixed page from a string resource into the inherited WebView, scaled to the screen width
 * with wide viewport and overview mode, sets the title texts and records a "4_guide" event with
 * count 1 through StatService.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;

public class TeamProductActivity extends WebviewActivity {


    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        // The wide-layout flag and WebView settings are applied after super.initData and before
        // loadUrl, so the page loads with them in effect.
        useWideLayout = true;
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        titleBar.setTitle(getString(R.string.team_product_title));
        titleBar.setRightText(getString(R.string.title_right_text));
        webView.loadUrl(getString(R.string.team_product_url));
        StatService.onEvent(this, "4_guide", "", 1);
    }
}
