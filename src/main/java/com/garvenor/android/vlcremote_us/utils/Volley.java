/*
 * Sends HTTP GET requests through Volley and reports each body or error to a ResponseListener.
 * Each public method builds a URL, either for a web endpoint or for a path under a ComputerEntry's
 * baseAddress, and hands it to one of the two queryAsync overloads or to scan. Two lazily created
 * static queues are shared across the process: one for ordinary queries and one used only for
 * scans, which callers can pause and resume. Requests to a VLC server carry its password on the
 * StringAuthRequest, while web queries set none, and no request is ever retried.
 */
package com.garvenor.android.vlcremote_us.utils;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;
import com.garvenor.android.vlcremote_us.Prefs;

import timber.log.Timber;

public class Volley {
	private static final String URL_NEWS_FREE = "https://blog.vendor.example/category/android/vlc-free-android/feed/json";
	private static final String URL_NEWS_PAID = "https://blog.vendor.example/category/android/vlc-android/feed/json";
	/**
	 * Shared by both queryAsync overloads and created on first use, so whichever Context reaches
	 * it first builds it.
	 */
	private static RequestQueue mRequestQueue;
	/**
	 * Holds only scan requests, so stopping it pauses connection checks without holding back any
	 * other query.
	 */
	private static RequestQueue mScanningRequestQueue;

	public static void checkInternetConnection(Context context, final ResponseListener callback) {
		queryAsync(context, "https://google.com/", callback, false);

	}

	public static void checkPairing(Context context, String pin, final ResponseListener callback) {
		queryAsync(context, String.format("https://pair.vendor.example/pair/find?app=vlcRemote&format=json&passcode=%s", pin), callback, false);

	}

	/**
	 * Sends a GET to the server's bare base address on the scanning queue with an 8-second
	 * timeout; any answer counts as success.
	 */
	public static void checkVLCConnection(Context context, ComputerEntry server, ResponseListener callback) {
		scan(context, server.baseAddress(), server.getPassword(), callback);
	}

	public static void getNews(Context context, boolean isPaid, final ResponseListener callback) {
		String url = isPaid ? URL_NEWS_PAID : URL_NEWS_FREE;
		queryAsync(context, url, callback, false);
	}

	private static RequestQueue getRequestQueue(Context mContext) {
		if (mRequestQueue == null) {
			// Volley's newRequestQueue starts the queue before returning, with OkHttp3Stack as the
			// transport; after this the same queue is reused.
			mRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(mContext, new OkHttp3Stack());
		}
		return mRequestQueue;
	}

	private static RequestQueue getScanningRequestQueue(Context mContext) {
		if (mScanningRequestQueue == null) {
			mScanningRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(mContext, new OkHttp3Stack());
		}
		return mScanningRequestQueue;
	}

	public static void getVLCBrowseAsync(Context context, String directory, ComputerEntry serverInfo, final ResponseListener callback) {
		String url;
		// A null or empty directory sends an unencoded "~"; any other path goes through
		// Uri.encode, so "/a b" becomes "%2Fa%20b".
		if (directory == null || directory.isEmpty()) {
			url = String.format("%srequests/browse.json?uri=~", serverInfo.baseAddress());
		} else {
			url = String.format("%srequests/browse.json?uri=%s", serverInfo.baseAddress(), Uri.encode(directory));
		}
		Timber.d("Browse url = " + url);
		queryAsync(context, url, serverInfo.getPassword(), callback);
	}

	public static void getVLCPlaylistAsync(Context context, ComputerEntry serverInfo, ResponseListener listener) {
		queryAsync(context, String.format("%srequests/playlist.json", serverInfo.baseAddress()), serverInfo.getPassword(), listener);
	}

	public static void getVLCStateAsync(Context context, final ResponseListener callback) {
		// With no cached server in Prefs nothing is sent and the callback is never called.
		ComputerEntry serverInfo = Prefs.getCachedPC(context);
		if (serverInfo != null) {
			String password = serverInfo.getPassword();
			String url = String.format("%srequests/status.json", serverInfo.baseAddress());
			queryAsync(context, url, password, callback);
		}
	}

	public static void getVLCStateAsync(Context context, ComputerEntry serverInfo, final ResponseListener callback) {
		String password = serverInfo.getPassword();
		String url = String.format("%srequests/status.json", serverInfo.baseAddress());
		queryAsync(context, url, password, callback);
	}

	/**
	 * Builds a scan request without queuing it; a null password leaves the request's own default
	 * in place.
	 */
	private static StringAuthRequest makeRequest(String url, String password, final ResponseListener callback, int timeoutMsec) {
		StringAuthRequest request = new StringAuthRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (callback != null) {
					callback.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
		if (password != null) {
			request.password = password;
		}
		// Zero retries and a backoff of 1 make timeoutMsec the whole wait before onError fires.
		request.setRetryPolicy(new DefaultRetryPolicy(timeoutMsec, 0, 1f));
		return request;
	}

	/**
	 * Used for web endpoints: sends no password, and waits 20 s when longTimeout is set, otherwise
	 * 2 s.
	 */
	private static void queryAsync(Context context, String url, final ResponseListener listener, boolean longTimeout) {
		if (url.isEmpty()) {
			return; // TODO Report an error when this happens
		}
		Timber.d("queryAsync: " + url);
		StringAuthRequest request = new StringAuthRequest(Request.Method.GET,
				url,
				response -> {
					if (listener != null) {
						listener.onSuccess(response);
					}
				},
				error -> {
					if (listener != null) {
						listener.onError(error);
					}
				});
		request.setRetryPolicy(new DefaultRetryPolicy(longTimeout ? 20000 : 2000, 0, 1f));
		getRequestQueue(context).add(request);
	}

	/**
	 * Used for VLC server paths: the password is assigned even when null.
	 */
	private static void queryAsync(Context context, String uri, String password, final ResponseListener listener) {
		if (uri.isEmpty()) {
			return; // TODO Report an error when this happens
		}
		Timber.d("queryAsync: " + uri);
		StringAuthRequest request = new StringAuthRequest(Request.Method.GET, uri, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (listener != null) {
					listener.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.onError(error);
				}
			}
		});
		request.password = password;
		// Within the shared queue, Volley dispatches LOW-priority requests after waiting ones of
		// higher priority.
		request.setPriority(Request.Priority.LOW);
		// A fixed 15 s timeout applies to every server request, whatever the endpoint.
		request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));

		getRequestQueue(context).add(request);
	}

	public static void requestSetupInstructions(Context context, String deviceUDID, String emailAddress, int optedIn, ResponseListener callback) {
		String app = "vlc-android";
		// A paid build yields "vlc-android-paid" and a free one "vlc-android-free", encoded before
		// it enters the query string.
		app += (ActivitySuper.isPaid() ? "-paid" : "-free");
		app = Uri.encode(app);

		// The device ID and email are encoded, while optedIn goes in as a plain integer through
		// %d.
		String url = String.format("https://setuphelp.vendor.example/setup_request/create?application=%s&udid=%s&email=%s&subscribe=%d", app, Uri.encode(deviceUDID), Uri.encode(emailAddress), optedIn);
		// Takes the 20 s timeout path.
		queryAsync(context, url, callback, true);
	}

	private static void scan(Context context, String prefix, String password, final ResponseListener callback) {
		if (prefix.isEmpty()) {
			return; // TODO Report an error when this happens
		}
		// Scans use an 8000 ms timeout, between the web and server-query timeouts.
		StringAuthRequest request = makeRequest(prefix, password, callback, 8000);
		getScanningRequestQueue(context).add(request);
	}

	public static void sendCommand(Context activity, String params) {
		sendCommand(activity, params, null);
	}

	/**
	 * The command is appended to the base address as-is, so any encoding it needs must already be
	 * done by the caller.
	 */
	public static void sendCommand(final Context context, String command, final ResponseListener listener) {
		ComputerEntry vlcServer = Prefs.getCachedPC(context);

		if (vlcServer != null) {
			String password = vlcServer.getPassword();
			String url = String.format("%s%s", vlcServer.baseAddress(), command);
			queryAsync(context, url, password, listener);
		}
	}

	/**
	 * Does nothing until a scan has created the queue; Volley's start restarts the queue's
	 * dispatchers so held scans run again.
	 */
	public static void startScanningRequestQueue() {
		if (mScanningRequestQueue != null) {
			mScanningRequestQueue.start();
		}
	}

	/**
	 * Pending scans stay queued while stopped and run after startScanningRequestQueue.
	 */
	public static void stopScanningRequestQueue() {
		if (mScanningRequestQueue != null) {
			mScanningRequestQueue.stop();
		}
	}

}
