/*
 * Loads the feedback page from the template stored under ConfigKeys.urlFeedback. The template is
 * filled with the user name, usernm, brand, app version name and notiUserID in that order, then an
 * analytics event records the user name.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.baidu.mobstat.StatService;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.R;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;

public class FeedbackActivity extends WebviewActivity {
    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);

        header.setTitle(getString(R.string.feedback_title));

        PreferenceStore store = PreferenceStore.get();
        String userName = store.getString("userName", "");
        // The template's placeholders must follow this argument order; String.format ignores any
        // surplus arguments.
        String url = String.format(store.getString(ConfigKeys.urlFeedback, ""),
                userName, store.getString("usernm", ""),
                store.getString("userBrand", ""),
                AppUtils.getVersionName(this),
                store.getString("notiUserID", ""));

        webView.loadUrl(url);
        StatService.onEvent(this, "feedback", userName, 1);
    }
}
