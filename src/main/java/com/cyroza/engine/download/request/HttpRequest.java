/*
 * A URL plus the headers that a client puts on the request.
 */
package com.cyroza.engine.download.request;

import java.util.HashMap;
import java.util.Map;

public final class HttpRequest {
    private final String url;
    private final Map<String, String> headers = new HashMap<String, String>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHeaders(Map<String, String> headers) {
        // Merges into the current headers rather than replacing them; a null map throws
        // NullPointerException.
        this.headers.putAll(headers);
    }

    public Map<String, String> getHeaders() {
        // The live map, so changes made through it reach the request.
        return headers;
    }
}
