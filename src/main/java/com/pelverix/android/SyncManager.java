/*
 * Keeps a single SyncManager, created by initialize, which ignores repeat calls. Also defines the
 * FeedStory shape of a name and a type. reset does nothing beyond writing a debug log line.
 */
package com.pelverix.android;

/**
 * Holds what is shared to the player's social feed
 */
final class SyncManager {

	/**
	 * A story posted to the player's Facebook feed (see WebAuthDialog.FeedDialogBuilder)
	 */
	static final class FeedStory {
		String name;
		String type;
	}

	private static SyncManager instance = null;

	public static void initialize() {
		if (instance != null) {
			return;
		}
		instance = new SyncManager();
	}

	public static SyncManager getInstance() {
		return instance;
	}

	private SyncManager() {
	}

	/**
	 * Called on logout; nothing is kept across accounts
	 */
	public final void reset() {
		Logger.logDebug("SyncManager reset");
	}
}
