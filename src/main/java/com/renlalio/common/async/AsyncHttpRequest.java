/*
 * Runs one HTTP request on the thread that executes it and reports through the response handler: a
 * start message, then either success/response or failure, and a finish message. When a
 * LocalResponseListner is set, no network call is made. The listener builds the body from the
 * request URL and POST body, and after a 1.5 second pause the result is delivered as a success.
 * Otherwise the request goes through the client's retry handler until it succeeds or the handler
 * gives up. Each handler call in run is skipped when no handler was given.
 */
package com.renlalio.common.async;

import android.accounts.NetworkErrorException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

class AsyncHttpRequest implements Runnable {
    private final AbstractHttpClient client;
    private final HttpContext context;
    private final HttpUriRequest request;
    private final AsyncAbsHttpResponseHandler responseHandler;
    /**
     * Optional; set it before run to answer requests locally instead of over the network.
     */
    private LocalResponseListner localResponseListner;
    /**
     * Number of attempts that have failed so far. It is never reset, so running the same object
     * again continues the count.
     */
    private int executionCount;

    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context,
                            HttpUriRequest request,
                            AsyncAbsHttpResponseHandler responseHandler) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseHandler = responseHandler;
    }

    public void setLocalResponseListner(LocalResponseListner response) {
        this.localResponseListner = response;
    }

    @Override
    public void run() {
        try {
            Log.d("AsyncHttpRequest", "" + Thread.currentThread().getId());
            if (this.responseHandler != null) {
                this.responseHandler.sendStartMessage();
            }

            if (localResponseListner != null) {
                String url = null;
                String post = null;
                // Only POST and GET are recognized. POST passes both its URL and its body text,
                // GET passes only the URL with a null body, and any other method passes null for
                // both.
                if (this.request instanceof HttpPost) {
                    HttpPost httppost = (HttpPost) this.request;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    InputStream is = httppost.getEntity().getContent();
                    byte[] bs = new byte[2048];
                    int count = 0;
                    // Copies the entity stream into memory in 2048-byte chunks until read returns
                    // -1; the bytes become text with the platform default charset.
                    while (count != -1) {
                        count = is.read(bs);
                        if (count != -1)
                            bos.write(bs, 0, count);
                    }
                    post = bos.toString();
                    url = httppost.getURI().toString();
                } else if (this.request instanceof HttpGet) {
                    url = this.request.getURI().toString();
                }

                String resString = localResponseListner.getResponse(url, post);
                // The listener's string is wrapped as a UTF-8 entity, so the handler treats it
                // like a real response body.
                StringEntity entity = new StringEntity(resString, "UTF-8");
                Thread.sleep(1500L);


                if (this.responseHandler != null) {

                    this.responseHandler.sendSuccessMessage(entity);

                }
            } else {
                makeRequestWithRetries(this.responseHandler);
            }

            if (this.responseHandler != null) {
                this.responseHandler.sendFinishMessage();
            }
        } catch (Exception e) {
            // On failure the finish message is sent before the failure message, the reverse of the
            // order on success.
            if (this.responseHandler != null) {
                this.responseHandler.sendFinishMessage();

                String error = null;
                // Maps exceptions to short error strings. When retries are exhausted, a
                // ConnectException arrives wrapping the last IOException, and the failure message
                // carries e.getCause(), or e itself when there is no cause.
                if (e instanceof ConnectTimeoutException) {
                    error = "Connect timeout";
                } else if (e instanceof SocketTimeoutException
                        || e.getCause() instanceof SocketTimeoutException) {
                    error = "Socket timeout";
                } else if (e instanceof ClientProtocolException) {
                    error = "Client protocol error";
                } else if (e instanceof IllegalStateException) {
                    if (e.getMessage().indexOf("Target host must not be null") != -1) {
                        error = "Target host must not be null";
                    } else
                        error = e.getMessage();

                } else if (e instanceof ConnectException) {
                    if (e.getCause() instanceof HttpHostConnectException) {
                        error = "HttpHostConnect fail";
                    } else
                        error = e.getCause().getMessage();

                } else {
                    error = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                }
                this.responseHandler.sendFailureMessage(e.getCause() != null ? e.getCause() : e, error);
            }
        }
    }

    public void cancle() {
        // Only flags the handler as cancelled; the running HTTP call is not aborted here, and
        // handlers such as FileDownloadMessageHandler check the flag while reading.
        this.responseHandler.setCanced(true);
    }

    private void makeRequest() throws IOException, NetworkErrorException {
        // The raw response goes to the handler's sendResponseMessage; no success or failure
        // judgement is made here.
        HttpResponse response = this.client.execute(this.request, this.context);

        if (this.responseHandler != null) {
            this.responseHandler.sendResponseMessage(response);
        }
    }

    private void makeRequestWithRetries(
            AsyncAbsHttpResponseHandler absHttpResponseHandler)
            throws ConnectException, NetworkErrorException {
        boolean retry = true;
        IOException cause = null;
        HttpRequestRetryHandler retryHandler = this.client
                .getHttpRequestRetryHandler();
        // Each failure increments executionCount before the client's retry handler is asked, so
        // the first failed attempt is reported as execution 1. A NullPointerException from the
        // client is turned into an IOException so that the same retry rules apply.
        while (retry) {
            try {
                makeRequest();

                return;
            } catch (IOException e) {
                cause = e;
                retry = retryHandler.retryRequest(cause,
                        ++this.executionCount, this.context);
            } catch (NullPointerException e) {
                cause = new IOException("NPE in HttpClient" + e.getMessage());
                retry = retryHandler.retryRequest(cause,
                        ++this.executionCount, this.context);
            }
        }
        // Once retries stop, the last IOException becomes the cause of a ConnectException, which
        // run maps to an error string.
        ConnectException ex = new ConnectException();
        ex.initCause(cause);
        throw ex;
    }
}
