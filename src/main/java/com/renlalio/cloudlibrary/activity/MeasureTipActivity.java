/*
 * Shows a catalog of measurement tips from `CustomerCache` in a list and the selected tip's page
 * in a web view, with the first tip's page loaded at start. The header button toggles between the
 * two panes and reloads the adapter's selected tip, while tapping a catalog item switches straight
 * to its page. Every link followed inside a page is treated as a local image path and opened in
 * the image browser instead of being loaded.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.adapter.CatalogAdapter;
import com.renlalio.cloudlibrary.dao.CustomerCache;
import com.renlalio.cloudlibrary.dao.LocalPaths;
import com.renlalio.cloudlibrary.entity.MeasureTipContent;
import com.renlalio.common.utils.LogUtil;

import java.util.ArrayList;

public class MeasureTipActivity extends BaseActivity {
    private TextView titleView;
    private Button backButton;
    private RecyclerView catalogList;
    private WebView contentWebView;
    /**
     * Package-private and read by the listeners set in `initListeners`, which therefore must run
     * after `initData` creates it.
     */
    CatalogAdapter catalogAdapter;

    private void openImageBrowser(String url) {
        String path = url.replace("yflocal://", "");
        ArrayList<String> images = new ArrayList<>();
        images.add(path);
        Intent intent = new Intent();
        intent.putExtra("images", images);
        openActivity("com.renlalio.cloudlibrary.activity.ImageBrowserActivity", intent);
    }

    private void setupWebView() {
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setDomStorageEnabled(true);
        contentWebView.getSettings().setDatabaseEnabled(true);
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // The app-cache setters are looked up by reflection. Where `WebSettings` lacks them,
        // `getMethod` throws, the stack trace is printed, and the settings above stay in effect.
        try {
            Class[] argType1 = new Class[1];
            argType1[0] = boolean.class;
            WebSettings.class.getMethod("setAppCacheEnabled", argType1).invoke(contentWebView.getSettings(), true);
            argType1 = new Class[1];
            argType1[0] = String.class;
            WebSettings.class.getMethod("setAppCachePath", argType1).invoke(contentWebView.getSettings(), LocalPaths.getAppCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Reject pages with invalid certificates
                handler.cancel();
            }

            // Every navigation from inside a page goes to the image browser, and returning true
            // stops the web view from loading it. Direct `loadUrl` calls are not routed through
            // here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d("MeasureTipActivity", url);
                openImageBrowser(url);
                return true;
            }
        });

        // An empty tip list leaves the web view blank.
        if (CustomerCache.getInstance().getMeasureTipContents().size() > 0) {
            MeasureTipContent c = CustomerCache.getInstance().getMeasureTipContents().get(0);
            contentWebView.loadUrl(c.getUrl());
        }
    }

    /**
     * Returns null when the text is not valid Base64 (the exception is caught) or when the decoded
     * bytes are not an image `BitmapFactory` can read.
     */
    public static Bitmap decodeBase64Bitmap(String imgString) {
        Bitmap bp = null;
        try {
            byte[] decode = Base64.decode(imgString, Base64.DEFAULT);
            bp = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bp;
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        catalogList.setLayoutManager(manager);
        // The adapter uses the cache's list directly.
        catalogAdapter = new CatalogAdapter(CustomerCache.getInstance().getMeasureTipContents());
        catalogList.setAdapter(catalogAdapter);
        catalogAdapter.notifyDataSetChanged();
        setupWebView();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_measure_tip);
        titleView = findViewById(R.id.title_text);
        backButton = findViewById(R.id.back_button);
        backButton.setText("返回");
        catalogList = findViewById(R.id.catalog_list);
        contentWebView = findViewById(R.id.web_view);
    }

    public void onClose(View v) {
        this.finish();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state records which pane is showing: selected means the web view is
                // visible. Each press toggles the panes and reloads the adapter's selected tip,
                // which must be non-null.
                if (v.isSelected()) {
                    backButton.setText("返回");
                    backButton.setSelected(false);
                    catalogList.setVisibility(View.VISIBLE);
                    contentWebView.setVisibility(View.GONE);
                } else {
                    backButton.setText("目录");
                    backButton.setSelected(true);
                    catalogList.setVisibility(View.GONE);
                    contentWebView.setVisibility(View.VISIBLE);
                }
                MeasureTipContent c = catalogAdapter.getSelectedContent();
                contentWebView.loadUrl(c.getUrl());
            }
        });
        // Choosing an item always switches to the web view pane and loads that tip's URL.
        catalogAdapter.setListener(new CatalogAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MeasureTipContent contenttext, int position) {
                backButton.setText("目录");
                backButton.setSelected(true);
                catalogList.setVisibility(View.GONE);
                contentWebView.setVisibility(View.VISIBLE);
                contentWebView.loadUrl(contenttext.getUrl());
            }
        });
    }
}
