/*
 * Keeps the session only in this object and the shared static slot; unlike the Facebook SDK, no
 * token is cached to storage, so only saveSession and restoreSession carry it across.
 */
package com.pelverix.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Date;

/**
 * Stand-in for the Facebook SDK's Session (the Facebook sign-in service is not rebuilt): a session
 * opened by the stand-in LoginActivity, which signs in a local test user; it keeps that user's id,
 * access token and expiration.
 */
public final class Session {

	public interface StatusCallback {
		/** The sign-in ended: the session is opened, or the user cancelled it. */
		void call(Session session);
	}

	static final int REQUEST_CODE = 0xFACE;

	private static final String KEY_USER_ID = "facebook.session.userId";
	private static final String KEY_ACCESS_TOKEN = "facebook.session.accessToken";
	private static final String KEY_EXPIRATION = "facebook.session.expiration";

	private static Session activeSession;

	private String userId;

	private String accessToken;

	private Date expirationDate = new Date(0);

	private StatusCallback callback;

	/**
	 * The context is ignored, unlike the Facebook SDK's Session, which reads its app id and token
	 * cache through it.
	 */
	public Session(final Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(final Session session) {
		activeSession = session;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public boolean isOpened() {
		return accessToken != null && expirationDate.after(new Date());
	}

	/**
	 * Starts the sign-in activity from the fragment; its result must be handed to onActivityResult.
	 */
	public void openForRead(final Fragment fragment, final StatusCallback callback) {
		this.callback = callback;
		fragment.startActivityForResult(new Intent(fragment.getActivity(), LoginActivity.class), REQUEST_CODE);
	}

	/**
	 * @return whether the result was the sign-in's.
	 */
	public boolean onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			userId = data.getStringExtra(LoginActivity.EXTRA_USER_ID);
			accessToken = data.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN);
			expirationDate = new Date(System.currentTimeMillis() + data.getLongExtra(LoginActivity.EXTRA_EXPIRES_IN, 0) * 1000);
		}
		if (callback != null) {
			callback.call(this);
		}
		return true;
	}

	public static void saveSession(final Session session, final Bundle bundle) {
		bundle.putString(KEY_USER_ID, session.userId);
		bundle.putString(KEY_ACCESS_TOKEN, session.accessToken);
		bundle.putLong(KEY_EXPIRATION, session.expirationDate.getTime());
	}

	/**
	 * @return the session saveSession put in the bundle, or null.
	 */
	public static Session restoreSession(final Context context, final Bundle bundle) {
		if (!bundle.containsKey(KEY_EXPIRATION)) {
			return null;
		}
		final Session session = new Session(context);
		session.userId = bundle.getString(KEY_USER_ID);
		session.accessToken = bundle.getString(KEY_ACCESS_TOKEN);
		session.expirationDate = new Date(bundle.getLong(KEY_EXPIRATION));
		return session;
	}
}
