package com.garvenor.android.vlcremote_us;

import android.app.Application;
import android.content.Context;

/**
 * The application, which keeps its context for the code that runs outside the screens.
 */
public class VLCRemoteApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
