/*
 * Callback pair for a parsed JSONObject or an error, plus a completion hook.
 */
package com.renlalio.cloudlibrary.http;

import org.json.JSONObject;

public interface JsonCallback {
    void onSuccess(JSONObject jsonObject);
    void onError(Exception e);
    void onFinish();
}
