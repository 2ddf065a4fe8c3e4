/*
 * Immutable pairing of a NextpeerTournamentPlayer with that player's play state and score;
 * NextpeerTournamentStatusInfo.results holds one per player.
 */
package com.pelverix.android;

/**
 * A player's standing in a tournament status report.
 */
public final class NextpeerTournamentPlayerResult {
	/**
	 * The player this standing belongs to.
	 */
	public final NextpeerTournamentPlayer player;
	/** True while the player is still playing */
	public final boolean isStillPlaying;
	/** True when the player left the tournament */
	public final boolean didForfeit;
	/** The player's score as the server holds it */
	public final int score;

	public NextpeerTournamentPlayerResult(NextpeerTournamentPlayer player, boolean isStillPlaying, boolean didForfeit, int score) {
		this.player = player;
		this.isStillPlaying = isStillPlaying;
		this.didForfeit = didForfeit;
		this.score = score;
	}
}
