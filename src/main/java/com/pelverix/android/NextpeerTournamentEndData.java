/*
 * Immutable result passed to NextpeerListener.onTournamentEnd, with the local player kept apart
 * from the opponents list.
 */
package com.pelverix.android;

import java.util.List;

/**
 * What the game gets when a tournament ends.
 */
public final class NextpeerTournamentEndData {
	public final String tournamentId;
	/** The local player */
	public final NextpeerTournamentPlayer currentPlayer;
	/** Every other player in the tournament */
	public final List<NextpeerTournamentPlayer> opponents;
	public final int playerCount;

	/**
	 * Keeps the opponents list as given, without copying it.
	 */
	public NextpeerTournamentEndData(String tournamentId, NextpeerTournamentPlayer currentPlayer, List<NextpeerTournamentPlayer> opponents,
			int playerCount) {
		this.tournamentId = tournamentId;
		this.currentPlayer = currentPlayer;
		this.opponents = opponents;
		this.playerCount = playerCount;
	}
}
