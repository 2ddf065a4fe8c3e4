/*
 * Tokens last 60 × 24 × 3600 = 5,184,000 seconds, or 60 days; Session adds that, times 1000, to
 * the current time to get the expiration date.
 */
package com.pelverix.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelverix.android.facebook.internal.Utility;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginActivity (the Facebook sign-in service is not rebuilt): it
 * signs in the local test user at once, with a new access token, leaves the sign-in cookie in the
 * app's cookie store and returns the user to the caller.
 */
public final class LoginActivity extends Activity {

	public static final String LOCAL_USER_ID = "local-test-user";

	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_ACCESS_TOKEN = "access_token";
	static final String EXTRA_EXPIRES_IN = "expires_in";

	private static final long EXPIRES_IN_SECONDS = 60L * 24 * 3600;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String accessToken = UUID.randomUUID().toString();
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setCookie(Utility.COOKIE_URL, "c_user=" + LOCAL_USER_ID);
		CookieManager.getInstance().setCookie(Utility.COOKIE_URL, "xs=" + accessToken);
		setResult(RESULT_OK, new Intent()
				.putExtra(EXTRA_USER_ID, LOCAL_USER_ID)
				.putExtra(EXTRA_ACCESS_TOKEN, accessToken)
				.putExtra(EXTRA_EXPIRES_IN, EXPIRES_IN_SECONDS));
		finish();
	}
}
