/*
 * One call sends an HttpRequest and returns its HttpResponse, throwing IOException on failure.
 */
package com.cyroza.engine.download.client;

import com.cyroza.engine.download.request.HttpRequest;
import com.cyroza.engine.download.response.HttpResponse;

import java.io.IOException;

public interface HttpClient {
    HttpResponse execute(HttpRequest request) throws IOException;
}
