/*
 * Routes every navigation of the web dialog through its Listener. Ordinary links go to onLoadUrl,
 * and npauth links are split into a name and string parameters for onReservedUrl. Page start,
 * finish and error events are forwarded as loading and error calls. buildScript makes the reverse
 * path, turning a function name and a Bundle into JavaScript for the page.
 */
package com.pelverix.android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * WebViewClient of the web dialog. The pages talk to the app through reserved links
 * {@code npauth://<name>?<parameters>}: the dialog's interceptor gets the name and the parameters
 * first ({@code login}, {@code socialSignIn}, {@code launchDashboard}, {@code fbSuccess}, ...);
 * {@code close} is handled here when it does not take it.
 */
final class AuthWebViewClient extends WebViewClient {

	interface Listener {
		void onLoadingStarted();
		void onLoadingFinished();
		void onCancel();
		void onLoadUrl(String url);
		void onPageLoaded();
		boolean onReservedUrl(String url, Bundle parameters);
		void onError(Throwable throwable);
		void onAlert(String title, String message);
	}

	private static final String RESERVED_SCHEME = "npauth";

	private final Listener listener;

	AuthWebViewClient(final Listener listener) {
		this.listener = listener;
	}

	/**
	 * The script that calls the page's function with the parameters as one JSON object, for
	 * example {@code login({"result":1});}.
	 */
	static String buildScript(final String functionName, final Bundle params) {
		final JSONObject json = new JSONObject();
		try {
			for (final String key : params.keySet()) {
				// Each value is put as its own type; a value JSONObject rejects becomes an
				// IllegalArgumentException.
				json.put(key, params.get(key));
			}
		} catch (final org.json.JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return functionName + "(" + json + ");";
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		final Uri uri = Uri.parse(url);
		if (!RESERVED_SCHEME.equals(uri.getScheme())) {
			listener.onLoadUrl(url);
			// Returning true keeps the WebView from loading the link itself; the listener decides
			// what happens to it.
			return true;
		}
		final String name = uri.getHost();
		final Bundle parameters = new Bundle();
		for (final String key : uri.getQueryParameterNames()) {
			parameters.putString(key, uri.getQueryParameter(key));
		}
		if (!listener.onReservedUrl(name, parameters)) {
			if ("close".equals(name)) {
				listener.onCancel();
			} else {
				Logger.logWarning("Unhandled page link " + url);
			}
		}
		// Reserved links are never loaded, whether or not anyone handled them.
		return true;
	}

	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		listener.onLoadingStarted();
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		listener.onLoadingFinished();
		listener.onPageLoaded();
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
		listener.onLoadingFinished();
		// The loading state is ended before the error is reported; the error carries the
		// description, the code and the failing URL.
		listener.onError(new java.io.IOException(description + " (" + errorCode + ") " + failingUrl));
	}
}
