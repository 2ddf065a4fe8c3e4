/*
 * Splits the stored cookie header at "; " and appends the given expiry to each cookie.
 */
package com.pelverix.android.facebook.internal;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;

/**
 * Stand-in for the Facebook SDK's internal Utility (the Facebook sign-in service is not rebuilt):
 * reads the cookies the stand-in sign-in left in the app's cookie store.
 */
public final class Utility {

	public static final String COOKIE_URL = "https://facebook.invalid/";

	/**
	 * @return each sign-in cookie with the session's expiration, or null when there are none.
	 */
	public static ArrayList<String> getFacebookCookies(final Context context, final String expiration) {
		CookieSyncManager.createInstance(context);
		final String cookies = CookieManager.getInstance().getCookie(COOKIE_URL);
		if (cookies == null) {
			return null;
		}
		final ArrayList<String> result = new ArrayList<String>();
		for (final String cookie : cookies.split("; ")) {
			result.add(cookie + "; expires=" + expiration);
		}
		return result;
	}
}
