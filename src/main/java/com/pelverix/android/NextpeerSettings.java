package com.pelverix.android;

/**
 * Settings of the Nextpeer library, given to {@link Nextpeer#initialize} or {@link Nextpeer#setNextpeerSettings}.
 */
public class NextpeerSettings {

	/**
	 * The base URL of the game server, ending in "/", e.g. "http://host:port/"
	 */
	public String serverUrl;

	/**
	 * Whether the dashboard opens on Home; false opens the tournament selection directly
	 */
	public boolean showHome = true;

	/**
	 * Hides the play with friends offer in the results screen
	 */
	public boolean excludePlayWithFriends = false;
}
