/*
 * Carries one request's stages from its worker thread to the main thread. The send methods wrap
 * each stage in a Message for a Handler bound to the main looper, and handleMessage turns start,
 * finish and failure into the overridable onStart, onFinish and onFailure calls.
 * sendResponseMessage sorts a response by status into a failure carrying the body, or a success
 * whose body is read as UTF-8 text. SUCCESS_MESSAGE falls to handleMessage's default branch, so a
 * subclass receives the body only by overriding handleMessage.
 */
package com.renlalio.common.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Receives the stages of one request from AsyncHttpRequest's worker thread and hands them to the
 * main thread: start (1), finish (2), failure (3) and success (4, the body as a String).
 */
public class AsyncAbsHttpResponseHandler {
    protected static final int START_MESSAGE = 1;
    protected static final int FINISH_MESSAGE = 2;
    protected static final int FAILURE_MESSAGE = 3;
    protected static final int SUCCESS_MESSAGE = 4;

    /**
     * Bound to the main looper, so handleMessage runs on the main thread whichever thread sent the
     * message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AsyncAbsHttpResponseHandler.this.handleMessage(msg);
        }
    };
    /**
     * Volatile so that a cancel set on the main thread is seen by the worker thread in
     * sendResponseMessage.
     */
    private volatile boolean canceled;

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onFailure(Throwable error, String content) {
    }

    /**
     * Once true, later sendResponseMessage calls return without posting anything; start and finish
     * messages are still sent regardless.
     */
    public void setCanced(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCanced() {
        return canceled;
    }

    protected void handleMessage(Message msg) {
        // Only the first three kinds reach a callback here; SUCCESS_MESSAGE and any other value
        // are dropped by the default branch.
        switch (msg.what) {
            case START_MESSAGE:
                onStart();
                break;
            case FINISH_MESSAGE:
                onFinish();
                break;
            case FAILURE_MESSAGE:
                // The failure payload is a two-element array, the error and then the body, as
                // packed by sendFailureMessage.
                Object[] failure = (Object[]) msg.obj;
                onFailure((Throwable) failure[0], (String) failure[1]);
                break;
            default:
                break;
        }
    }

    protected Message obtainMessage(int what, Object obj) {
        return handler.obtainMessage(what, obj);
    }

    protected void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    void sendStartMessage() {
        sendMessage(obtainMessage(START_MESSAGE, null));
    }

    void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH_MESSAGE, null));
    }

    protected void sendFailureMessage(Throwable error, String content) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{error, content}));
    }

    protected void sendSuccessOKMessage(String content) {
        sendMessage(obtainMessage(SUCCESS_MESSAGE, content));
    }

    void sendSuccessMessage(StringEntity entity) {
        // Skips both the canceled check and the status test and goes straight to reading the body.
        handleSuccessMessage(entity);
    }

    /** Runs on the worker thread: a status of 300 or more is a failure carrying the body. */
    void sendResponseMessage(HttpResponse response) throws IOException {
        if (canceled) {
            return;
        }
        StatusLine status = response.getStatusLine();
        // Example: 404 becomes a failure with its reason phrase and body, while 200 or 204 becomes
        // a success whose body is null when there is no entity.
        if (status.getStatusCode() >= 300) {
            HttpEntity entity = response.getEntity();
            String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
            // The message is the bare reason phrase ("Unauthorized"), which callers compare.
            final String reason = status.getReasonPhrase();
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), reason) {
                @Override
                public String getMessage() { return reason; }
            }, body);
        } else {
            handleSuccessMessage(response.getEntity());
        }
    }

    /** Runs on the worker thread with the body of a successful response. */
    protected void handleSuccessMessage(HttpEntity response) {
        try {
            // A missing entity gives a null body rather than a failure.
            sendSuccessOKMessage(response == null ? null : EntityUtils.toString(response, "UTF-8"));
        } catch (IOException e) {
            // A read error becomes a failure whose content is the exception message, not the
            // response body.
            sendFailureMessage(e, e.getMessage());
        }
    }
}
