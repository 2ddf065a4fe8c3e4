/*
 * Uses SessionManager and EntrypointManager to get the player a session and a fresh profile. It
 * subscribes itself to each manager before starting work there, and reports the end through one
 * Listener. A refused session triggers a new guest registration, which leads back into fetching.
 * stop() unsubscribes from both managers, while the callbacks leave the subscriptions in place.
 */
package com.pelverix.android;

/**
 * Brings the player in: start() registers a guest when there is no session, then fetches the
 * profile; updateName(userId, sessionToken) logs in the account a web page handed over, then
 * fetches its profile. The listener hears onProfileFetched() when the profile is in, and
 * onConnectivityError() when registration or the fetch fails.
 */
final class NameUpdater implements SessionManager.RegisterListener, ProfileListener {

    interface Listener {
        void onProfileFetched();

        void onConnectivityError();
    }

    /**
     * The listener of updateName: onNameSaved once the profile is in, onNameFailed otherwise.
     */
    interface NameUpdateListener extends Listener {
        /**
         * Implementers supply only these two methods, and the defaults below map the base calls
         * onto them.
         */
        void onNameSaved();

        void onNameFailed();

        @Override
        default void onProfileFetched() {
            this.onNameSaved();
        }

        @Override
        default void onConnectivityError() {
            this.onNameFailed();
        }
    }

    /**
     * May be null; every callback checks for that before calling it.
     */
    private Listener listener = null;

    void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Can be called again after stop(): a registration or fetch still running is joined, not
     * restarted.
     */
    void start() {
        final SessionManager sessionManager = SessionManager.getInstance();
        // A registration already under way also goes through registerGuest, with this object
        // subscribed so that it hears the result.
        if (sessionManager.isSessionMissing() || sessionManager.isRegistering()) {
            sessionManager.addRegisterListener(this);
            sessionManager.registerGuest();
        }
        else {
            this.fetchProfile();
        }
    }

    void stop() {
        SessionManager.getInstance().removeRegisterListener(this);
        EntrypointManager.getInstance().removeProfileListener(this);
    }

    void updateName(final String userId, final String sessionToken) {
        SessionManager.getInstance().loginGuest(userId, sessionToken);
        // The fetch starts right after loginGuest, with no callback awaited in between.
        this.fetchProfile();
    }

    void cancel() {
        // Unsubscribes first, so this object hears nothing from the fetch being cancelled.
        this.stop();
        EntrypointManager.getInstance().cancelFetch();
    }

    /**
     * Always from the server: the screens that send the player back to login (play again, forfeit,
     * archive) count on fresh matches.
     */
    private void fetchProfile() {
        EntrypointManager.getInstance().addProfileListener(this);
        EntrypointManager.getInstance().fetchProfile(true);
    }

    @Override
    public void onRegisterUserSuccessfully(final Boolean newUser) {
        // Registration is done, so the profile is now fetched for the new session.
        this.fetchProfile();
    }

    @Override
    public void onRegisterUserFailed() {
        // With no listener set, the failure is dropped silently.
        if (this.listener != null) {
            this.listener.onConnectivityError();
        }
    }

    @Override
    public void onFetchUserProfileSuccessfully(final PlayerSession profile) {
        if (this.listener != null) {
            this.listener.onProfileFetched();
        }
    }

    @Override
    public void onFetchUserProfileFailed() {
        if (this.listener != null) {
            this.listener.onConnectivityError();
        }
    }

    /**
     * The server refused the session: register a new guest and fetch again.
     */
    @Override
    public void onShouldReauthenticate() {
        // Subscribes so that onRegisterUserSuccessfully fetches the profile once the new guest is
        // registered.
        SessionManager.getInstance().addRegisterListener(this);
        SessionManager.getInstance().registerGuest();
    }
}
