/*
 * Callback pair for a response body string or an error, plus a completion hook.
 */
package com.renlalio.cloudlibrary.http;

public interface StringCallback {
    void onSuccess(String result);
    void onError(Exception e);
    void onFinish();
}
