/*
 * Builds GET and POST requests and hands each one, with a fresh BasicHttpContext, to a shared
 * cached thread pool as an AsyncHttpRequest. Each instance owns one DefaultHttpClient over a
 * pooling connection manager, so its requests can reuse connections, while the thread pool is
 * static and shared by every instance. GET parameters are appended to the URL and POST parameters
 * become a form body; a body that cannot be encoded is reported through the handler and nothing is
 * sent.
 */
package com.renlalio.common.async;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Sends GET and POST requests on a background thread through AsyncHttpRequest; the handler's
 * callbacks arrive on the main thread.
 */
public class HttpClient {
    /**
     * A cached pool starts a new thread when no idle one is free and reuses idle threads
     * otherwise.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final DefaultHttpClient client =
            new DefaultHttpClient(new PoolingClientConnectionManager());

    public HttpClient() {
        // 20 seconds becomes 20000 ms for both the connect and the read timeout.
        setTimeout(20);
    }

    /** Connect and read timeout, in seconds. */
    public void setTimeout(int seconds) {
        // Example: 20 gives 20000 ms; values above 2147483 overflow the int multiplication.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), seconds * 1000);
        HttpConnectionParams.setSoTimeout(client.getParams(), seconds * 1000);
    }

    public void get(String url, AsyncAbsHttpResponseHandler handler) {
        get(url, null, handler);
    }

    public void get(String url, RequestParams params, AsyncAbsHttpResponseHandler handler) {
        if (params != null) {
            // Picks the separator by whether the URL already has a query: "a?x=1" becomes
            // "a?x=1&k=v" and "a" becomes "a?k=v"; empty params leave a bare "?" or "&".
            url += (url.contains("?") ? "&" : "?") + params.getParamString();
        }
        send(new HttpGet(url), handler);
    }

    public void post(String url, RequestParams params, AsyncAbsHttpResponseHandler handler) {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            try {
                post.setEntity(params.getEntity());
            } catch (UnsupportedEncodingException e) {
                // The handler may be null; in that case the error is dropped, and either way the
                // request is not sent.
                if (handler != null) {
                    handler.sendFailureMessage(e, e.getMessage());
                }
                return;
            }
        }
        send(post, handler);
    }

    /** Posts a ready body; tag names the caller. */
    public void post(String tag, String url, HttpEntity entity, String contentType,
                     AsyncAbsHttpResponseHandler handler) {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        // With no contentType given, no header is set here.
        if (contentType != null) {
            post.setHeader("Content-Type", contentType);
        }
        send(post, handler);
    }

    private void send(HttpUriRequest request, AsyncAbsHttpResponseHandler handler) {
        // A new context for every request keeps the attributes of one execution apart from the
        // others.
        EXECUTOR.execute(new AsyncHttpRequest(client, new BasicHttpContext(), request, handler));
    }
}
