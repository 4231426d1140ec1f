package com.renlalio.cloudlibrary.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.customview.YfHeader;

/**
 * Base of the web screens: a header over a WebView. Subclasses set the title and load their page
 * from the intent hooks; the header's right button reloads, back goes back in the page history.
 */
public class WebviewActivity extends BaseActivity {
    protected WebView webView;
    protected YfHeader header;
    /** The same header, under the name some subclasses use. */
    protected YfHeader titleBar;
    protected boolean pageLoading;
    protected String errorMessage;
    /** Whether a page load shows the loading dialog. */
    protected boolean mIsShowProgress = true;
    /** Name of the page shown. */
    protected String pageName;
    protected boolean useWideLayout;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webview);
        header = (YfHeader) findViewById(R.id.header);
        titleBar = header;
        webView = (WebView) findViewById(R.id.web_view);
        errorMessage = getString(R.string.webview_load_error);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mIsShowProgress) {
                    setLoading(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dismissLoading();
                onContentLoaded(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadHtml(buildErrorHtml(errorMessage, "#FF0000", 22, "white"));
            }
        });
        header.setRightListener(v -> webView.reload());
    }

    protected void setLoading(boolean loading) {
        pageLoading = loading;
        if (loading) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    @Override
    public void dismissLoading() {
        setLoading(false);
    }

    /** Called when a page has finished loading. */
    protected void onContentLoaded(String url) {
    }

    protected void loadHtml(String html) {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    protected String buildErrorHtml(String message, String color, int fontSize, String background) {
        return "<html><body style=\"background:" + background + "\"><p style=\"color:" + color
                + ";font-size:" + fontSize + "px;text-align:center\">" + message + "</p></body></html>";
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
