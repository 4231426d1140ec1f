/*
 * Reads the whole response body as UTF-8 text and posts it as a success message, which
 * handleMessage passes to the overridable onSuccess.
 */
package com.renlalio.common.async;

import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class StringMessageHandler extends AsyncAbsHttpResponseHandler {

    @Override
    protected void handleMessage(Message msg) {

        // 4: success message carrying the response body
        if (msg.what == 4) {
            onSuccess((String) msg.obj);
        } else {
            super.handleMessage(msg);
        }
    }

    public void onSuccess(String response) {

    }

    @Override
    protected void handleSuccessMessage(HttpEntity response) {

        try {
            // On a parse or read error only the stack trace is printed and no failure message is
            // sent, so onSuccess is not called.
            String responseBody = EntityUtils.toString(response, "UTF-8");

            sendSuccessOKMessage(responseBody);
        } catch (ParseException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

    }
}
