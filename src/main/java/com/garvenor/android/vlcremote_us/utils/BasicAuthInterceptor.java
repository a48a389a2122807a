/*
 * Adds an HTTP Basic Authorization header with an empty user name to every request that passes
 * through an OkHttp client. The password comes from a map keyed by the request's full URL string,
 * which setPassword fills.
 */
package com.garvenor.android.vlcremote_us.utils;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BasicAuthInterceptor implements Interceptor {

    private String credentials;
    private HashMap<String, String> passwordMap = new HashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String uuid;
        // The lookup needs the exact URL text, so a URL that differs even by a trailing slash gets
        // an empty password.
        if (passwordMap.containsKey(request.url().toString()))
            uuid = passwordMap.get(request.url().toString());
        else
            uuid = null;
        if ( uuid == null ) { uuid = ""; }

        credentials = Credentials.basic("", uuid);
        Request authenticatedRequest = request.newBuilder().header("Authorization", credentials).build();
        return chain.proceed(authenticatedRequest);
    }

    public void setPassword(String url, String password) {
        passwordMap.put(url,password);
    }
}
