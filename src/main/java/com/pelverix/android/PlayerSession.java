/*
 * Holds the signed-in player's profile as parsed from the entrypoint reply: the user, tournaments,
 * friends matches, server instructions, settings and connection limits. Callers look up, add and
 * drop matches by id, and call isValid before trusting a parse, since every nested object comes
 * straight from the JSON. The stale flag is transient, so Gson neither reads nor writes it: it
 * starts false, and only refresh sets it. The fetching code reads it through isStale to decide
 * whether to ask the server again.
 */
package com.pelverix.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's profile as the server sends it from the entrypoint (parsed by Gson, keys = field names).
 */
final class PlayerSession {

	/**
	 * The local user
	 */
	ProfileInfo profileInfo;

	List<Tournament> tournaments;

	/**
	 * Starts empty, so a reply without a matches key still gives a list that addMatch and
	 * removeMatch can edit in place.
	 */
	ArrayList<TournamentMatch> matches = new ArrayList<TournamentMatch>();

	SessionController controller;

	Settings settings;

	TablerConfig tablerConfig;

	/**
	 * Set by refresh, so the next fetchProfile fetches again
	 */
	private transient boolean stale = false;

	/**
	 * A linear scan that returns the first match with the id, or null when none has it, so callers
	 * must handle null.
	 */
	final TournamentMatch findMatch(int matchId) {
		for (TournamentMatch match : matches) {
			if (match.matchId == matchId) {
				return match;
			}
		}
		return null;
	}

	final void addMatch(TournamentMatch match) {
		matches.add(match);
	}

	/**
	 * Removes every match with the id, not only the first, so duplicates added through addMatch
	 * all go. Removing through the iterator avoids the ConcurrentModificationException that
	 * removing from the list inside a for-each loop would throw.
	 */
	final void removeMatch(int matchId) {
		Iterator<TournamentMatch> iterator = matches.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().matchId == matchId) {
				iterator.remove();
			}
		}
	}

	final void clearMatches() {
		matches.clear();
	}

	/**
	 * A profile needs its user, controller, settings and tabler config, and every tournament and match must be valid.
	 */
	final boolean isValid() {
		// These checks run first so that the loops below never iterate a null list.
		if (profileInfo == null || TextUtils.isEmpty(profileInfo.userId) || tournaments == null || matches == null
				|| controller == null || settings == null || tablerConfig == null) {
			return false;
		}
		for (Tournament tournament : tournaments) {
			if (!tournament.isValid()) {
				return false;
			}
		}
		for (TournamentMatch match : matches) {
			if (!match.isValid()) {
				return false;
			}
		}
		return true;
	}

	final boolean isStale() {
		return stale;
	}

	/**
	 * Marks the profile as stale, so that the next fetch gets it from the server again
	 */
	final void refresh() {
		stale = true;
	}

	/**
	 * Expects profileInfo to be set, which isValid guarantees. The change stays in this in-memory
	 * copy.
	 */
	final void setName(String name) {
		profileInfo.name = name;
	}

	final void setImageUrl(String imageUrl) {
		profileInfo.imageUrl = imageUrl;
	}

	static final class ProfileInfo {
		String userId;
		String name;
		String imageUrl;

		final String getName() {
			return name;
		}

		final String getImageUrl() {
			return imageUrl;
		}
	}

	static final class Settings {
		String cookies;
		String sharedKey;
		int aiPercentage;
	}

	/**
	 * Limits of the tournament connection
	 */
	static final class TablerConfig {
		long scoreIntervalMs;
		int packetsPerSecond;
		int maxPacketSize;
		int unreliablePacketsPerSecond;
	}

	/**
	 * What the server asks of the client
	 */
	static final class SessionController {
		int gameId;
		boolean loggingEnabled;
		int nextInteractionState;
		/**
		 * Empty by default, so the getters below return an empty array rather than null when the
		 * JSON omits the key.
		 */
		PlayerEntry[] players = new PlayerEntry[0];
		PlayerEntry[] opponents = new PlayerEntry[0];
		ArrayList<SessionAction> actions = new ArrayList<SessionAction>();
		boolean canPlayWithFriends;
		boolean needsNameChange;

		final boolean isLoggingEnabled() {
			return loggingEnabled;
		}

		/**
		 * The field keeps the raw wire int, and it is converted again on every call.
		 */
		final InteractionState getNextInteractionState() {
			return InteractionState.fromValue(nextInteractionState);
		}

		final PlayerEntry[] getPlayers() {
			return players;
		}

		final PlayerEntry[] getOpponents() {
			return opponents;
		}

		final boolean canPlayWithFriends() {
			return canPlayWithFriends;
		}

		/**
		 * The play with friends prompt is shown once
		 */
		final void markPlayWithFriendsShown() {
			// Like markNameChangeRequested, this clears only the in-memory copy. A profile parsed
			// again from the server carries the server's value.
			canPlayWithFriends = false;
		}

		final boolean needsNameChange() {
			return needsNameChange;
		}

		/**
		 * The name change is asked once
		 */
		final void markNameChangeRequested() {
			needsNameChange = false;
		}

		final Iterable<SessionAction> getActions() {
			return actions;
		}

		static final class PlayerEntry {
			int rank;

			final int getRank() {
				return rank;
			}
		}

		/**
		 * A server-defined item of the results menu
		 */
		static final class SessionAction {
			int position;
			String title;
			String subtitle;
			String actionType;

			final int getPosition() {
				return position;
			}

			final String getTitle() {
				return title;
			}

			final String getSubtitle() {
				return subtitle;
			}

			final String getActionType() {
				return actionType;
			}
		}
	}
}
