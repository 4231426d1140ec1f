/*
 * Posts an XML request body to an endpoint chosen by the request type and shows the page that the
 * server's reply points to in the inherited web view. `loadImageList` reads the type and body from
 * saved state or the launching intent, and `initData` relies on them already being set when it
 * sets the title and sends the first request. `submitMatchRequest` converts the XML reply to JSON
 * and loads the returned URL; any other reply becomes an error page or a toast. `MatchWebClient`
 * watches navigation for a download link and hands the XML carried in that link back to the
 * calling activity as the result.
 */
package com.renlalio.cloudlibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.async.HttpClient;
import com.renlalio.common.async.StringMessageHandler;
import com.renlalio.common.utils.XmlUtil;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class MatchActivity extends WebviewActivity {
    private String matchType;
    private String matchXtd;

    /**
     * Picks the endpoint from preferences by type, "match" or "arrange"; for any other type `url`
     * stays null.
     */
    private void submitMatchRequest(String matchType, String matchXtd) {
        String url = null;
        if ("match".equals(matchType)) {
            url = PreferenceStore.get().getStringValue("key_url_match", "");
        } else if ("arrange".equals(matchType)) {
            url = PreferenceStore.get().getStringValue("key_url_arrange", "");
        }

        HttpClient httpClient = new HttpClient();
        StringEntity entity = null;
        try {
            entity = new StringEntity(matchXtd, "UTF-8");
        } catch (UnsupportedCharsetException e) {

        }
        httpClient.setTimeout(8);
        // The loading indicator shown here is dismissed by `onFailure`, by the parse-error branch,
        // or by `onPageFinished` once the returned URL has loaded.
        setLoading(true);
        httpClient.post("MatchActivity", url, entity, "text/xml;charset=utf-8", new StringMessageHandler() {
            @Override
            public void onFailure(Throwable error, String response) {
                super.onFailure(error, response);
                dismissLoading();
                // Replaces the web view content with a generated error page that uses the
                // handler's `errorMessage`.
                loadHtml(buildErrorHtml(errorMessage, "#FF0000", 22, "white"));
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // A reply that cannot be converted to JSON is treated the same as a failed
                // request.
                JSONObject jsonObject = XmlUtil.xml2JSON(response);
                if (jsonObject == null) {
                    onFailure(null, null);
                } else {
                    try {
                        JSONObject mobi = jsonObject.getJSONObject("mobiapi");
                        // A reply counts as usable only when `mobiapi.retcode` is "SUCCESS" and
                        // `mobiapi.interface` has a `url`. The indicator is left on so
                        // `onPageFinished` can dismiss it.
                        if (mobi.has("retcode") && "SUCCESS".equals(mobi.getString("retcode"))) {
                            JSONObject in = mobi.getJSONObject("interface");
                            if (in.has("url")) {
                                String url = in.getString("url");
                                webView.loadUrl(url);
                                return;
                            }
                        }
                        // A non-success retcode or a missing `url` falls through to `onFailure`,
                        // which dismisses loading and shows the error page.
                        onFailure(null, null);
                    } catch (Exception e) {
                        dismissLoading();
                        showToast(getString(R.string.data_parse_failed));
                    }
                }

            }
        });
    }

    @Override
    protected void initData(Intent intent) {
        super.initData(intent);
        // Installs the client that intercepts download links and dismisses the loading indicator
        // after each page.
        webView.setWebViewClient(new MatchWebClient());
        // The statistics event and the title depend on the type; any other type leaves the title
        // as it was.
        if ("match".equals(matchType)) {
            StatService.onEvent(this, "3_cloudmatch", matchType, 1);
            header.setTitle(getString(R.string.match_title));
        } else if ("arrange".equals(matchType)) {
            StatService.onEvent(this, "3_cloudarrange", matchType, 1);
            header.setTitle(getString(R.string.arrange_title));
        }
        header.setRightText(getString(R.string.header_right_text));
        // The right header button sends the same request again with the stored type and body.
        header.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMatchRequest(matchType, matchXtd);
            }
        });
        submitMatchRequest(matchType, matchXtd);
    }

    @Override
    protected void loadImageList(Bundle savedInstanceState) {
        super.loadImageList(savedInstanceState);
        // On recreation the values come from the keys written in `onSaveInstanceState`; otherwise
        // they come from the launching intent's extras.
        if (savedInstanceState != null) {
            matchType = savedInstanceState.getString("type");
            matchXtd = savedInstanceState.getString("xtd");
        } else {
            matchType = getIntent().getStringExtra("type");
            matchXtd = getIntent().getStringExtra("xtd");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", matchType);
        outState.putString("xtd", matchXtd);
    }

    class MatchWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The fixed offsets assume the URL begins with "wb:xform?": the eight characters at
            // offsets 13–20 must read "download", and everything from offset 28 on is returned as
            // the XML. The method returns false even after finishing, so the web view still goes
            // on to load the URL itself.
            if (url.contains("wb:xform?")) {
                if ("download".equals(url.substring(13, 21))) {
                    String xml = url.substring(28);
                    Intent intent = new Intent();
                    intent.putExtra("xml", xml);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Dismisses only while the inherited `pageLoading` flag is set.
            if (pageLoading) {
                dismissLoading();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A load error from the web view shows the same error page as a failed request.
            loadHtml(buildErrorHtml(errorMessage, "#FF0000", 22, "white"));
        }
    }
}
