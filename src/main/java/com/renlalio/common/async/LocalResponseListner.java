package com.renlalio.common.async;

/** Answers a request locally instead of the network: gets the URL and the POST body (or null). */
public interface LocalResponseListner {
    String getResponse(String url, String post);
}
