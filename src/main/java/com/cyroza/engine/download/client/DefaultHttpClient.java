/*
 * Turns an HttpRequest into an HttpURLConnection, applying the optional parameters and the
 * request's headers, then hands the connection to HttpResponse, which sends the request.
 */
package com.cyroza.engine.download.client;

import com.cyroza.engine.download.params.HttpParams;
import com.cyroza.engine.download.request.HttpRequest;
import com.cyroza.engine.download.response.HttpResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GET requests over HttpURLConnection, with the timeouts and redirect handling of its parameters
 */
public final class DefaultHttpClient implements HttpClient {
    private final HttpParams params;

    public DefaultHttpClient(HttpParams params) {
        this.params = params;
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod("GET");
        // A missing or non-Integer value is skipped, leaving the connection's default timeout.
        Object connectTimeout = params.getParameter("CONNECT_TIMEOUT");
        if (connectTimeout instanceof Integer) {
            connection.setConnectTimeout((Integer) connectTimeout);
        }
        Object readTimeout = params.getParameter("READ_TIMEOUT");
        if (readTimeout instanceof Integer) {
            connection.setReadTimeout((Integer) readTimeout);
        }
        // Only a Boolean is applied; false makes 3xx replies come back to the caller instead of
        // being followed.
        Object redirects = params.getParameter("http.protocol.handle-redirects");
        if (redirects instanceof Boolean) {
            connection.setInstanceFollowRedirects((Boolean) redirects);
        }
        // Copied as given; setRequestProperty replaces any value already set under that name.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            // Building the response reads the status code, which sends the request; on failure the
            // connection is dropped before rethrowing, and on success the caller owns it until
            // HttpResponse.close().
            return new HttpResponse(connection);
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }
}
