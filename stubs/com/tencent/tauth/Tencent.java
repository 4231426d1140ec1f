/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. Only the calls the
 * app makes: sendToMyComputer hands the files to the QQ app, whose own job is to send them on to
 * the user's computer; without an app that takes them the listener gets the error.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void sendToMyComputer(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("app_id", appId);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(new UiError(QQ_PACKAGE + " is not installed"));
            return;
        }
        activity.startActivity(intent);
        listener.onComplete(params.getString("title"));
    }

    public void releaseResource() {
    }
}
