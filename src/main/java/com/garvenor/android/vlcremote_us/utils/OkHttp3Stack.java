/*
 * Turns each Volley request into an OkHttp call: a client copy with the request's timeout, plus
 * the request's url, both header maps, its method and its body. The call runs synchronously on the
 * calling thread. The response's status, every header and its body stream go back to Volley as an
 * HttpResponse.
 */
package com.garvenor.android.vlcremote_us.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Volley's HTTP stack over OkHttp: each request is sent with its method, headers, body and
 * timeout, and the answer's status, headers and body go back to Volley.
 */
public class OkHttp3Stack extends BaseHttpStack {
    /**
     * Indexed by Volley's Request.Method constants, GET (0) to PATCH (7).
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    /**
     * newBuilder copies share this client's connection pool and dispatcher, so making one per
     * request stays cheap.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // One value serves connect, read and write; a 2500 ms timeout, for example, gives 2500 ms
        // to each phase.
        int timeout = request.getTimeoutMs();
        OkHttpClient timedClient = client.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // The additional headers are set after the request's own, and header() replaces a header
        // of the same name, so these win.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // Volley's deprecated GET_OR_POST (-1) posts when there is a body.
        int method = request.getMethod() < 0 ? (body == null ? 0 : 1) : request.getMethod();
        // OkHttp requires a body for POST, PUT and PATCH and refuses one for GET and HEAD, so the
        // request's body must match its method.
        builder.method(METHODS[method], body == null ? null
                : RequestBody.create(body, MediaType.parse(request.getBodyContentType())));

        Response response = timedClient.newCall(builder.build()).execute();
        List<Header> headers = new ArrayList<>();
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        // A response without a body gives Volley only the status and headers.
        if (response.body() == null) {
            return new HttpResponse(response.code(), headers);
        }
        // contentLength is -1 when the length is unknown, and it is passed on as is. The stream
        // stays open for Volley to read and close.
        return new HttpResponse(response.code(), headers, (int) response.body().contentLength(),
                response.body().byteStream());
    }
}
