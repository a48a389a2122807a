/*
 * Opens a full-screen WebView, with JavaScript enabled, on the url from the "extraurl" extra.
 */
package com.garvenor.android.vlcremote_us;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;

/**
 * Shows the page given in the "extraurl" extra; links open in the same view.
 */
public class web_screen extends ActivitySuper {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, a tapped link is handed to another app; a plain client keeps
        // loading in this view.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("extraurl"));
    }
}
