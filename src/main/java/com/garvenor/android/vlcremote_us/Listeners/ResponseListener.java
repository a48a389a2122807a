package com.garvenor.android.vlcremote_us.Listeners;

import com.android.volley.VolleyError;

/**
 * The answer to one request of utils.Volley: the body as text, or Volley's error.
 */
public interface ResponseListener {
    void onSuccess(String response);

    void onError(VolleyError error);
}
