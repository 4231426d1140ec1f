/*
 * Collects form fields in insertion order and renders them either as a URL-encoded form entity for
 * a POST body or as a query string for a GET, in the same charset.
 */
package com.renlalio.common.async;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/** Form parameters of a request, encoded with the chosen charset (UTF-8 unless set). */
public class RequestParams {
    /**
     * LinkedHashMap keeps insertion order in the output, and putting an existing key replaces its
     * value in its original place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String encoding = "UTF-8";

    public void put(String key, String value) {
        // A null key or value is skipped silently, so the map never holds a null.
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    private List<NameValuePair> pairs() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return list;
    }

    HttpEntity getEntity() throws UnsupportedEncodingException {
        // An unknown charset name surfaces here as UnsupportedEncodingException, which
        // HttpClient.post reports to the handler.
        return new UrlEncodedFormEntity(pairs(), encoding);
    }

    String getParamString() {
        // Example: a=1 and b="x y" give "a=1&b=x+y".
        return URLEncodedUtils.format(pairs(), encoding);
    }
}
