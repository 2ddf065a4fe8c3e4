/*
 * Base class the game extends to hear from the library. It is abstract but has no abstract
 * methods: every callback has an empty body or a default result, so a subclass overrides only the
 * events it cares about and ignores the rest.
 */
package com.pelverix.android;

/**
 * Callbacks from Nextpeer to the game. Override the ones the game needs.
 */
public abstract class NextpeerListener {

	/**
	 * A tournament starts: the game should start playing it
	 */
	public void onTournamentStart(NextpeerTournamentStartData startData) {
	}

	/**
	 * The tournament is over
	 */
	public void onTournamentEnd(NextpeerTournamentEndData endData) {
	}

	/**
	 * Data another player pushed with pushDataToOtherPlayers
	 */
	public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
	}

	/**
	 * Data another player pushed with unreliablePushDataToOtherPlayers
	 */
	public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
	}

	/**
	 * The players' scores and states during the tournament
	 */
	public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status) {
	}

	public void onNextpeerAppear() {
	}

	public void onNextpeerDisappear() {
	}

	/**
	 * The dashboard closed without starting a tournament: the game resumes
	 */
	public void onNextpeerReturnToGame() {
	}

	/**
	 * @return Whether the game can play the tournament with this id; unsupported tournaments are not offered
	 */
	public boolean onSupportsTournament(String tournamentId) {
		// Default true, so every tournament is offered unless the game overrides this method.
		return true;
	}
}
