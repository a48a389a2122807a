/*
 * Shows mobile YouTube in a WebView and turns button presses into remote commands for the host
 * activity, which must implement Callbacks. Play and Add read the video id from the page URL's "v"
 * query parameter: Add always sends it with ADD_YOUTUBE, while Play sends PLAY_YOUTUBE for a new
 * id and PLAY_PAUSE when the id matches the last one played. Between onResume and onPause, a
 * Runnable on a Handler polls the WebView URL every mInterval milliseconds and reloads mobile
 * watch pages when the id changes. onCreateView must run first, because it creates the WebView and
 * the Handler that the poller uses. ChromeClient moves HTML5 fullscreen video into a separate
 * container and back.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;
import com.garvenor.android.vlcremote_us.R;

import java.util.List;

public class FragmentYoutube extends VLCFragment {

    /**
     * Loaded on first creation and by the Home button; it is also the starting value of check_url.
     */
    private static final String URL_HOME = "https://m.youtube.com/";
    /**
     * Set back to visible when a fullscreen custom view is hidden.
     */
    private FrameLayout mContentView;
    /**
     * Holds the fullscreen view that the WebView hands over in onShowCustomView.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Non-null exactly while a custom view is shown; ChromeClient uses it as its guard.
     */
    private View mCustomView;
    private String lastAddedVideocode;
    /**
     * Static, so it is shared by all instances and replaced by each onCreateView;
     * stopRepeatingTask removes the poller from whichever Handler is current.
     */
    private static Handler mHandler;
    @BindView(R.id.btnPlay) ImageButton btnPlay;
    @BindView(R.id.btnAdd) ImageButton btnAdd;
    @BindView(R.id.btnHome) ImageButton btnHome;
    @BindView(R.id.btnFullScreen) ImageButton btnFullscreen;
    @BindView(R.id.btnRefresh) ImageButton btnRefresh;
    @BindView(R.id.btnWebBack) ImageButton btnBack;
    @BindView(R.id.btnWebForward) ImageButton btnForward;
    /**
     * Same seven buttons as the single bindings above; onCreateView gives all of them the ON_TOUCH
     * halo feedback.
     */
    @BindViews({
        R.id.btnFullScreen, R.id.btnRefresh, R.id.btnWebBack, R.id.btnWebForward, R.id.btnHome, R.id.btnPlay, R.id.btnAdd
    })
    List<ImageButton> webButtons;
    private WebView mWebView;
    /**
     * Id last sent with PLAY_YOUTUBE, so a repeat press on the same video becomes PLAY_PAUSE.
     */
    private String lastVideocode;
    /**
     * Poll period in milliseconds, as Handler.postDelayed takes it.
     */
    private int mInterval = 100;
    /**
     * Video id the poller saw last; null until a URL carrying "v" is polled.
     */
    private String v;
    private String check_url = "check_url";


    @OnClick(R.id.btnFullScreen)
    public void btnFullscreen(View view) {
        if (getCallbackActivity() != null) {
            getCallbackActivity().onRequestCommand(TargetCommand.FULLSCREEN);
        }
    }
    @OnClick(R.id.btnRefresh)
    public void btnRefresh(View view) {
        if(mWebView != null) {
            mWebView.reload();
        }
    }
    @OnClick(R.id.btnWebBack)
    public void btnBack(View view) {
        if(mWebView != null) {
            mWebView.goBack();
        }
    }
    @OnClick(R.id.btnWebForward)
    public void btnForward(View view) {
        if(mWebView != null) {
            mWebView.goForward();
        }
    }
    @OnClick(R.id.btnHome)
    public void btnHome(View view) {
        if(mWebView != null) {
            mWebView.loadUrl(URL_HOME);
        }
    }
    @OnClick(R.id.btnPlay)
    public void btnPlay(View view) {
        if(mWebView != null) {
            handleYoutubePlay();
        }
    }
    @OnClick(R.id.btnAdd)
    public void btnAdd(View view) {
        if(mWebView != null) {
            handleYoutubeAdd();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.remote_tv, null);
        // Binding must come before ViewCollections.run, because it is what fills webButtons.
        ButterKnife.bind(this, root);
        ViewCollections.run(webButtons, ON_TOUCH);
        mContentView = root.findViewById(R.id.webViewContent);
        mCustomViewContainer = root.findViewById(R.id.webViewContainer);
        mWebView = root.findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mWebView.setWebViewClient(new ViewClient());
        mWebView.setWebChromeClient(new ChromeClient());
        // On a fresh start the home page loads; otherwise the history saved by onSaveInstanceState
        // is restored.
        if (savedInstanceState == null) {
            mWebView.loadUrl(URL_HOME);
        } else {
            mWebView.restoreState(savedInstanceState);
        }
        this.check_url = URL_HOME;
        // A Handler created here uses this thread's looper, so every poll runs on the thread that
        // created the view.
        mHandler = new Handler();
        return root;
    }

    /**
     * The cast fails if the activity does not implement Callbacks; the result is null when the
     * fragment is detached.
     */
    private Callbacks getCallbackActivity() {
        return (Callbacks) getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mWebView != null){
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The poller is cancelled before the WebView pauses, so it does not keep reloading pages
        // while the fragment is in the background.
        stopRepeatingTask();
        if(mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the checker once right away; it then reposts itself.
        startRepeatingTask();
        if(mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPlayerUpdate(Player player) {
        if (player != null) {
            btnPlay.setImageResource(R.drawable.youtube_play);
        }
    }

    private void handleYoutubeAdd() {
        final String url = mWebView.getUrl();
        if (url == null) {
            return;
        }
        final String videocode = new UrlQuerySanitizer(url).getValue("v");
        // A URL with no video id sends nothing.
        if (videocode != null) {
            lastAddedVideocode = videocode;
            getCallbackActivity().onRequestCommand(TargetCommand.ADD_YOUTUBE, videocode);
        }
    }

    private void handleYoutubePlay() {
        final String url = mWebView.getUrl();
        if (url != null) {
            final String videocode = new UrlQuerySanitizer(url).getValue("v");
            if (videocode != null) {
                // Trace: the first press on watch?v=abc sends PLAY_YOUTUBE with "abc", the next
                // press sends PLAY_PAUSE, and after moving to v=xyz a press sends PLAY_YOUTUBE
                // with "xyz".
                if (videocode.equals(lastVideocode)) {
                    getCallbackActivity().onRequestCommand(TargetCommand.PLAY_PAUSE);
                } else {
                    lastVideocode = videocode;
                    getCallbackActivity().onRequestCommand(TargetCommand.PLAY_YOUTUBE, videocode);
                }
            }
        }
    }

    public interface Callbacks  {
        void onRequestCommand(TargetCommand cmd, String mrl);
        void onRequestCommand(TargetCommand cmd);
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view at a time; a second request is ended at once through its own
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Raises the container above the WebView content so the video covers it.
            mCustomViewContainer.bringToFront();
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            }
            // The steps undo onShowCustomView in order: detach the view, clear the guard, hide the
            // container, tell the WebView it is hidden, then show the content again.
            try {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mWebView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    // Polls the current URL and reloads the watch page whenever the video id changes.
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                check_url = mWebView.getUrl();
                if(check_url != null) {
                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(check_url);
                    String check_v = sanitizer.getValue("v");
                    // Acts only on a new id; for example, with v null and URL watch?v=abc, v
                    // becomes "abc" and the page reloads, and later ticks on the same URL do
                    // nothing.
                    if(check_v != null && (null == v || !check_v.equals(v))) {
                        v = check_v;
                        // A reload happens only for non-empty ids on m.youtube.com watch pages, so
                        // a "v" seen on other pages only updates v.
                        if(v != null && (v.length() > 0) && check_url.contains("://m.youtube.com/watch")) {
                            mWebView.reload();
                        }
                    }
                }
            } finally {
                // Reposting in finally keeps the polling going even if a tick throws, until
                // stopRepeatingTask removes it.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * Each call starts another self-reposting chain; removeCallbacks in stopRepeatingTask clears
     * all pending posts of this Runnable.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }
}
