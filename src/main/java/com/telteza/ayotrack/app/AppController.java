/*
 * Application subclass that keeps the process-wide instance and one lazily built Volley request
 * queue. It also sends requests aimed at the built-in server to the host named by the
 * tracking.server system property. The queue's URL rewriter and JsonParser both call serverUrl, so
 * each request follows the property as it is at the moment the request is sent.
 */
package com.telteza.ayotrack.app;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class AppController extends Application {

	public static final String TAG = AppController.class.getSimpleName();
	/** The tracking server the code names; the system property tracking.server replaces it. */
	private static final String SERVER = "https://203.0.113.10";

	private static AppController mInstance;
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only here, so getInstance returns null until the framework has created the
		// application.
		mInstance = this;
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	/** Points a request at the server named by tracking.server, when that property is set. */
	public static String serverUrl(String url) {
		String server = System.getProperty("tracking.server");
		if (TextUtils.isEmpty(server) || !url.startsWith(SERVER)) {
			return url;
		}
		// Keeps everything after the prefix: with the property set to P, SERVER + "/login" becomes
		// P + "/login".
		return server + url.substring(SERVER.length());
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return serverUrl(originalUrl);
				}
			});
			mRequestQueue = new RequestQueue(new DiskBasedCache(getCacheDir()), new BasicNetwork(stack));
			mRequestQueue.start();
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also reaches
		// untagged requests.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// Cancelling before any request was added does nothing, rather than building a queue just
		// to cancel it.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
