/*
 * Immutable player identity used by the start, end, status and message data classes, with a flag
 * for recorded players.
 */
package com.pelverix.android;

/**
 * A player of a tournament, as the game sees it.
 */
public final class NextpeerTournamentPlayer {
	/** The player's user id */
	public final String playerId;
	/** The player's display name */
	public final String playerName;
	/** The player's avatar url */
	public final String playerImageUrl;
	/** True when the player is a recording of an earlier game */
	public final boolean isRecording;

	/**
	 * All four values are stored as given, with no checks.
	 */
	public NextpeerTournamentPlayer(String playerId, String playerName, String playerImageUrl, boolean isRecording) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.playerImageUrl = playerImageUrl;
		this.isRecording = isRecording;
	}
}
