/*
 * Links the session tracking of the shared FacebookCookieStore to the fragment lifecycle and
 * routes its callbacks to three abstract hooks. The store is read once, when the fragment is
 * built; if SessionManager has no instance then, every use of the store here is skipped and back
 * presses are always allowed. onCreate restores the store and onResume and onPause resume and
 * pause it, while activity results and saved state go to the active Session. Subclasses call
 * bindSession to attach, then receive onSessionOpened, onSessionClosed or onSessionStateChanged.
 */
package com.pelverix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelverix.android.facebook.Session;

public abstract class SessionAwareFragment extends BaseFragment implements FacebookCookieStore.SessionListener {

    /**
     * Fixed at construction: a missing SessionManager instance leaves this null for the fragment's
     * whole life.
     */
    private FacebookCookieStore sessionHelper = SessionManager.getInstance() == null ? null :
        SessionManager.getInstance().getFacebookCookieStore();

    protected abstract void onSessionOpened();

    protected abstract void onSessionClosed();

    protected abstract void onSessionStateChanged(boolean cancelled);

    @Override
    public final boolean allowsBackPress() {

        // Don't allow back press while login is in progress
        return this.sessionHelper == null || !this.sessionHelper.isLoginInProgress();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (this.sessionHelper != null) {
            this.sessionHelper.restore(savedInstanceState);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (this.sessionHelper != null) {
            this.sessionHelper.resume(this);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        if (this.sessionHelper != null) {
            this.sessionHelper.pause();
        }
    }

    /**
     * The result goes to the active Session only when a store exists and a session is active; the
     * store itself is not called.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (this.sessionHelper != null) {
            final FragmentActivity activity = this.getActivity();
            final Session activeSession = Session.getActiveSession();

            if (activeSession != null) {
                activeSession.onActivityResult(
                        activity,
                        requestCode,
                        resultCode,
                        data
                        );
            }
        }
    }

    /**
     * Saves the active Session into the bundle, which is the state the store's restore gets back
     * in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        if (this.sessionHelper != null) {
            final Session activeSession = Session.getActiveSession();

            if (activeSession != null) {
                Session.saveSession(activeSession, outState);
            }
        }
    }

    /**
     * Registers this fragment with the store as both target and listener; no lifecycle method here
     * calls it, so subclasses must.
     */
    protected final void bindSession() {

        if (this.sessionHelper != null) {
            this.sessionHelper.attach(this, this);
        }
    }

    @Override
    public final void onSessionStart() {

        this.onSessionOpened();
    }

    /**
     * Registers this fragment as listener again before running the hook; end, failure and cancel
     * do this, start does not.
     */
    @Override
    public final void onSessionEnd() {

        if (this.sessionHelper != null) {
            this.sessionHelper.setListener(this);
        }

        this.onSessionClosed();
    }

    @Override
    public final void onSessionFailed() {

        if (this.sessionHelper != null) {
            this.sessionHelper.setListener(this);
        }

        // false marks a failure; onSessionCancelled passes true.
        this.onSessionStateChanged(false);
    }

    @Override
    public final void onSessionCancelled() {

        if (this.sessionHelper != null) {
            this.sessionHelper.setListener(this);
        }

        this.onSessionStateChanged(true);
    }
}
