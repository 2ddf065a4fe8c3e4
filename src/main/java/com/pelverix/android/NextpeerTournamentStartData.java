/*
 * Immutable setup passed to NextpeerListener.onTournamentStart. It carries the tournament's id and
 * name, its time limit and the shared seed, whether the game ends it, and the players, split into
 * the local one and the opponents. The game reads it all when it begins play.
 */
package com.pelverix.android;

import java.util.List;

/**
 * What the game gets when a tournament starts.
 */
public final class NextpeerTournamentStartData {
	public final String tournamentId;
	public final String tournamentName;
	/** The tournament's time limit in seconds */
	public final int timeLimit;
	/** The seed all players of the tournament share */
	public final int seed;
	/** True when the game, not a clock, ends the tournament */
	public final boolean isGameControlled;
	/** The local player */
	public final NextpeerTournamentPlayer currentPlayer;
	/** Every other player in the tournament */
	public final List<NextpeerTournamentPlayer> opponents;
	public final int playerCount;

	/**
	 * Stores the opponents list as given, without copying it.
	 */
	public NextpeerTournamentStartData(String tournamentId, String tournamentName, int timeLimit, int seed, boolean isGameControlled,
			NextpeerTournamentPlayer currentPlayer, List<NextpeerTournamentPlayer> opponents, int playerCount) {
		this.tournamentId = tournamentId;
		this.tournamentName = tournamentName;
		this.timeLimit = timeLimit;
		this.seed = seed;
		this.isGameControlled = isGameControlled;
		this.currentPlayer = currentPlayer;
		this.opponents = opponents;
		this.playerCount = playerCount;
	}
}
