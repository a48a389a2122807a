package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics SDK (the served one has no init(Context, String)). It sends
 * nothing.
 */
public class FlurryAgent {
    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventName) {
    }
}
