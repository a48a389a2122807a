package com.sbstrm.appirater;

import android.content.Context;

/**
 * Stand-in for Appirater, the store-rating prompt, which no registry serves. It never asks for a
 * rating.
 */
public class Appirater {
    public static String appName;

    public static void appLaunched(Context context) {
    }

    public static void significantEvent(Context context) {
    }
}
