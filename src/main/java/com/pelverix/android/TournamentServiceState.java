package com.pelverix.android;

/**
 * The different states of a service.
 */
enum TournamentServiceState {
	/** Connecting to server, not in room (-- 0) */
	NPTournamentServiceState_Connecting(0),
	/** Connected to server, waiting to receive server approval to proceed to room (-- 1) */
	NPTournamentServiceState_WaitingForRoom(1),
	/** In a room, waiting for tournament to start (-- 2) */
	NPTournamentServiceState_EnteredRoom(2),
	/** Tournament started (-- 3) */
	NPTournamentServiceState_StartedTournament(3),
	/** Tournament finished (-- 4) */
	NPTournamentServiceState_FinishedTournament(4),
	/** Disconnected from the tournament (-- 5) */
	NPTournamentServiceState_Disconnected(5);

	/** The stored numeric value */
	private int value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            The described tournament state
	 */
	private TournamentServiceState(int value) {
		this.value = value;
	}

	/**
	 * Returns the value of the state.
	 * 
	 * @return Value of the state.
	 */
	public final int getValue() {
		// onPlayerStatusChanged compares these values with <=, so states before StartedTournament must keep
		// lower numbers than it and the later states.
		return value;
	}
}
