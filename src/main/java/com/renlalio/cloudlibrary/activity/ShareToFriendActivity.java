/*
 * Shows a share page in the inherited WebView, with a right-hand title text. Its URL comes from a
 * stored template filled with the stored user name, the user brand and the app version. When
 * SettingsHelper.useFixedQrcode returns true, a stored image URL, falling back to a string
 * resource, replaces it.
 */
package com.renlalio.cloudlibrary.activity;

import android.content.Intent;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.ConfigKeys;
import com.renlalio.cloudlibrary.businessutil.SettingsHelper;
import com.renlalio.common.PreferenceStore;
import com.renlalio.common.utils.AppUtils;

public class ShareToFriendActivity extends WebviewActivity {


    @Override
    protected void initData(Intent intent) {
        super.initData(intent);

        titleBar.setRightText(getString(R.string.title_right_text));
        PreferenceStore pref = PreferenceStore.get();
        // The template's format specifiers take the name, brand and version in that order; extra
        // arguments are ignored by String.format.
        String mUrl = String.format(pref.getString(ConfigKeys.urlQrcode,""),
                pref.getString("userName",""),
                pref.getString("userBrand",""), AppUtils.getVersionName(this));
        // some builds show a fixed QR code image instead of the configured page
        if (SettingsHelper.useFixedQrcode(this)) {
            mUrl = pref.getString("key_url_qrcode_image", getString(R.string.url_qrcode_image));
        }
        webView.loadUrl(mUrl);
    }
}
