package com.garvenor.android.vlcremote_us.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;

/**
 * A Volley request that returns the response body as a string and sends Basic credentials, with an
 * empty user name and the password field, on every attempt. Callers set password, and priority if
 * needed, before queuing it. The body is decoded as UTF-8 and handed to the listener passed to the
 * constructor.
 */
class StringAuthRequest extends Request<String> {

    public String password = "";
    /**
     * Stays LOW unless setPriority is called; Volley's queue uses getPriority to order pending
     * requests.
     */
    private Priority mPriority = Priority.LOW;
    private final Response.Listener<String> mListener;


    public StringAuthRequest(int method, String url, Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> params = new HashMap<String, String>();
        // The headers are built anew on each call, so a password set before sending is picked up,
        // and an empty password still sends a header.
        params.put("Authorization",Credentials.basic("",password));
        return params;
    }

    @Override
    public Priority getPriority() {
        return mPriority;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset; this is reached only if UTF-8 were
            // unsupported.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }
}
