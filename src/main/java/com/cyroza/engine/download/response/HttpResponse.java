/*
 * Wraps one HttpURLConnection: the constructor sends the request and copies the status code and
 * every header value into a list, the body stream opens only on demand through Body, and close()
 * disconnects. Header lookups read the copied list, never the connection.
 */
package com.cyroza.engine.download.response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Status and headers are read once when the response arrives, so they stay readable after
 * close(). A null header name stands for the status line, as in HttpURLConnection.
 */
public final class HttpResponse {
    private final HttpURLConnection connection;
    private final int statusCode;
    private final List<HttpHeader> headers = new ArrayList<HttpHeader>();

    public HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // getResponseCode connects and sends the request, blocking until the reply arrives; an
        // IOException here leaves the object unbuilt.
        this.statusCode = connection.getResponseCode();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // A repeated header becomes one HttpHeader per value, in the connection's order.
            for (String value : field.getValue()) {
                headers.add(new HttpHeader(field.getKey(), value));
            }
        }
    }

    // Declared like HttpURLConnection's, so that callers keep handling a failed read
    public int getStatusCode() throws IOException {
        return statusCode;
    }

    public List<HttpHeader> getAllHeaders() {
        return headers;
    }

    /**
     * Headers of that name, ignoring case
     */
    public List<HttpHeader> getHeaders(String name) {
        List<HttpHeader> matches = new ArrayList<HttpHeader>();
        for (HttpHeader header : headers) {
            // equalsIgnoreCase on a null header name is false, so only a null name matches the
            // status line entry.
            if (name == null ? header.getName() == null : name.equalsIgnoreCase(header.getName())) {
                matches.add(header);
            }
        }
        return matches;
    }

    /**
     * The first header of that name; its value is null when there is none
     */
    public HttpHeader getHeader(String name) {
        List<HttpHeader> matches = getHeaders(name);
        // Never returns null, so callers can read getValue() without a check.
        return matches.isEmpty() ? new HttpHeader(name, null) : matches.get(0);
    }

    public Body getBody() {
        return new Body();
    }

    public void close() {
        connection.disconnect();
    }

    public final class Body {
        public InputStream getContent() throws IOException {
            // Opened from the connection on each call; for an error status HttpURLConnection
            // throws IOException here.
            return connection.getInputStream();
        }
    }
}
