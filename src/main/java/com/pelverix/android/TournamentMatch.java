/*
 * Holds one tournament match, with each field bound to a JSON key through Gson's @SerializedName.
 * The raw integer status is mapped to a MatchStatus once and then cached. The player list is
 * copied and sorted once, on first request. isValid checks the match fields first and then asks
 * every player to validate itself.
 */
package com.pelverix.android;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;

final class TournamentMatch {
	public enum MatchStatus {
		NPTournamentMatchInfoStatusTypeUnknown(  0),
		NPTournamentMatchInfoStatusTypeOpen(1),
		NPTournamentMatchInfoStatusTypeClosed(  2),
		NPTournamentMatchInfoStatusTypeExpired(  3),
		NPTournamentMatchInfoStatusTypeArchived( 5);

		private final int value;

		private MatchStatus(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}

		/**
		 * Scans the constants in order. A code with no match, such as 4, falls back to Unknown
		 * instead of failing.
		 */
		public static MatchStatus fromValue(int code) {
			for (final MatchStatus status : MatchStatus.values()) {
				if (status.value == code) {
					return status;
				}
			}

			return NPTournamentMatchInfoStatusTypeUnknown;
		}
	}

	/**
	 * Transient, so Gson skips it; it is built on the first getSortedPlayers call and kept after
	 * that.
	 */
	private transient ArrayList<NPTournamentMatchPlayer> sortedPlayers = null;
	@SerializedName(value = "creator")
	public final String creator;

	@SerializedName(value = "matchId")
	public final int matchId;

	@SerializedName(value = "secondsLeft")
	public final int secondsLeft;

	@SerializedName(value = "status")
	private final int status;

	@SerializedName(value = "players")
	public final ArrayList<NPTournamentMatchPlayer> players;

	@SerializedName(value = "tournamentId")
	public final String tournamentId;

	@SerializedName(value = "limit")
	public final int limit;

	private transient TournamentMatch.MatchStatus statusCache = null;

	public TournamentMatch(String creator, int matchId, int limit, int status, ArrayList<NPTournamentMatchPlayer> players, String tournamentId) {
		this.creator = creator;
		this.matchId = matchId;
		// This value is below zero, so an object built through this constructor fails the
		// secondsLeft >= 0 check in isValid.
		this.secondsLeft = -999;    
		this.status = status;
		this.players = players;
		this.tournamentId = tournamentId;
		this.limit = limit;
	}

	/**
	 * The sorted copy is made once and then reused, so later changes to players do not show up in
	 * it. A null players list makes the ArrayList copy throw.
	 */
	public final ArrayList<NPTournamentMatchPlayer> getSortedPlayers() {
		if (this.sortedPlayers == null) {
			this.sortedPlayers = new ArrayList<NPTournamentMatchPlayer>(players);
			Collections.sort(this.sortedPlayers, new NPTournamentMatchPlayer.MatchPlayerComparator());
		}

		return this.sortedPlayers;
	}

	public final TournamentMatch.MatchStatus getStatus() {
		// fromValue runs at most once per object; an unknown code caches Unknown.
		if (statusCache == null) {
			statusCache = TournamentMatch.MatchStatus.fromValue(status);
		}

		return statusCache;
	}

	public final boolean isValid() {
		// Fails on a null or empty player list, an empty creator or tournamentId, a negative limit
		// or secondsLeft, or an Unknown status. Players are checked only after all of these pass.
		boolean chkValid = (players != null && players.size() > 0 && 
				!TextUtils.isEmpty(creator) &&
				limit >= 0 &&
				secondsLeft >= 0 &&
				getStatus() != TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeUnknown &&
				!TextUtils.isEmpty(tournamentId));

		if (chkValid == false) {
			return false;
		}

		for (NPTournamentMatchPlayer item : players) {
			if (!item.isValid()) {
				return false;
			}
		}

		return true;
	}
}
