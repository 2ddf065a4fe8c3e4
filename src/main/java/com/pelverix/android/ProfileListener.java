/*
 * Callbacks for the outcome of a profile fetch: the parsed profile on success, a failure, or a
 * request to sign up again.
 */
package com.pelverix.android;

/**
 * Listens to the profile fetches of {@link EntrypointManager}
 */
interface ProfileListener {

	public void onFetchUserProfileSuccessfully(PlayerSession profile);

	public void onFetchUserProfileFailed();

	/**
	 * The server refused the session; the user should register again
	 */
	public void onShouldReauthenticate();
}
