/*
 * Callback pair for a decoded Bitmap or an error, plus a completion hook.
 */
package com.renlalio.cloudlibrary.http;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onSuccess(Bitmap bitmap);
    void onError(Exception e);
    void onFinish();
}
