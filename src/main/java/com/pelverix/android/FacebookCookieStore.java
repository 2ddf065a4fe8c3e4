/*
 * Drives a Facebook sign-in as a small state machine. attach opens a Session from a fragment,
 * call() hears the session state, SessionManager then registers the user, and EntrypointManager
 * fetches the profile, each answering through the callback interfaces implemented here. Every end
 * path goes through finish(), which stores one outcome code. deliver() hands that code to the
 * listener if one is set, and otherwise keeps it until resume or setListener supplies one, so
 * pause keeps outcomes away from a paused screen.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelverix.android.facebook.Session;

/**
 * Runs the Facebook sign-in for the screens that offer it: opens a Facebook session from the
 * screen's fragment, registers the signed-in Facebook user with the game server, fetches that
 * user's profile and tells the screen how it went. An outcome that arrives while no screen listens (it is paused behind the
 * sign-in activity) waits for the next resume.
 */
final class FacebookCookieStore implements Session.StatusCallback, SessionManager.RegisterListener, ProfileListener {

	/**
	 * Each stored outcome is delivered once, to whichever listener is set when it is delivered.
	 */
	interface SessionListener {
		/** The sign-in began. */
		void onSessionStart();
		/** The user is signed in and registered. */
		void onSessionEnd();
		/**
		 * Registration or the profile fetch failed, or the server asked for reauthentication.
		 */
		void onSessionFailed();
		void onSessionCancelled();
	}

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	/**
	 * Outcome codes kept in outcome; NO_OUTCOME means nothing is waiting to be delivered.
	 */
	private static final int NO_OUTCOME = 0;
	private static final int ENDED = 1;
	private static final int FAILED = 2;
	private static final int CANCELLED = 3;

	private final Context context;

	private SessionListener listener;

	/**
	 * True from attach until finish, including while the outcome still waits for a listener.
	 */
	private boolean loginInProgress = false;

	/**
	 * Holds only the latest outcome, so a second finish before delivery overwrites the first.
	 */
	private int outcome = NO_OUTCOME;

	FacebookCookieStore(final Context context) {
		this.context = context;
	}

	/**
	 * The sign-in is single sign-on only: it needs the Facebook app on the device.
	 */
	static boolean isFacebookAppInstalled() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means the app is installed.
			Nextpeer.getInstance().getContext().getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Forgets the Facebook session and the cookies its sign-in left.
	 */
	static void clearCookies(final Context context) {
		Session.setActiveSession(null);
		// On older platform versions, CookieSyncManager must be created before CookieManager is
		// used.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}

	boolean isLoginInProgress() {
		return loginInProgress;
	}

	/**
	 * Brings back the session that SessionAwareFragment saved into the state bundle.
	 */
	void restore(final Bundle savedInstanceState) {
		// Only fills an empty slot, so a session already active in this process is not replaced by
		// the saved copy.
		if (savedInstanceState != null && Session.getActiveSession() == null) {
			Session.setActiveSession(Session.restoreSession(context, savedInstanceState));
		}
	}

	/**
	 * Setting the listener also flushes any outcome that arrived while the screen was paused.
	 */
	void resume(final SessionListener listener) {
		setListener(listener);
	}

	void pause() {
		// With no listener set, finish() stores the outcome instead of calling back.
		listener = null;
	}

	void setListener(final SessionListener listener) {
		this.listener = listener;
		deliver();
	}

	/**
	 * Starts the sign-in from the fragment, so that its result comes back to the fragment.
	 */
	void attach(final Fragment fragment, final SessionListener listener) {
		// The listener and a cleared outcome are set before the session opens. A result from an
		// earlier sign-in is therefore not delivered for this one, and onSessionStart reaches this
		// listener first.
		this.listener = listener;
		outcome = NO_OUTCOME;
		loginInProgress = true;
		listener.onSessionStart();
		final Session session = new Session(context);
		// Made the active session before it opens, so restore() and clearCookies() act on this
		// one.
		Session.setActiveSession(session);
		session.openForRead(fragment, this);
	}

	@Override
	public void call(final Session session) {
		// An opened session passes its user id and token to the server, and any other state it
		// reports ends the sign-in as cancelled.
		if (session.isOpened()) {
			SessionManager.getInstance().addRegisterListener(this);
			SessionManager.getInstance().loginFacebook(session.getUserId(), session.getAccessToken());
		} else {
			finish(CANCELLED);
		}
	}

	/**
	 * The profile held until now is the previous account's.
	 */
	@Override
	public void onRegisterUserSuccessfully(final Boolean newUser) {
		EntrypointManager.getInstance().addProfileListener(this);
		EntrypointManager.getInstance().fetchProfile(true);
	}

	@Override
	public void onRegisterUserFailed() {
		finish(FAILED);
	}

	@Override
	public void onFetchUserProfileSuccessfully(final PlayerSession profile) {
		finish(ENDED);
	}

	@Override
	public void onFetchUserProfileFailed() {
		finish(FAILED);
	}

	@Override
	public void onShouldReauthenticate() {
		finish(FAILED);
	}

	/**
	 * Clears loginInProgress before delivering, so a listener that checks isLoginInProgress()
	 * inside its callback sees false.
	 */
	private void finish(final int result) {
		loginInProgress = false;
		outcome = result;
		deliver();
	}

	private void deliver() {
		if (listener == null || outcome == NO_OUTCOME) {
			return;
		}
		// The outcome is cleared before the callback runs, so a callback that calls setListener
		// again does not get the same outcome twice. For example, FAILED held while paused is
		// delivered on resume and then reset to NO_OUTCOME.
		final int result = outcome;
		outcome = NO_OUTCOME;
		if (result == ENDED) {
			listener.onSessionEnd();
		} else if (result == FAILED) {
			listener.onSessionFailed();
		} else {
			// Any other stored code is CANCELLED, because NO_OUTCOME already returned above.
			listener.onSessionCancelled();
		}
	}
}
