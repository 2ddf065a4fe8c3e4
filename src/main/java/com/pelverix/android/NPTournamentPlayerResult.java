package com.pelverix.android;

import java.util.Comparator;

/**
 * Represents a result for a single player in the tournament
 */
final class NPTournamentPlayerResult {

	/**
	 * Player
	 */
	public final NPTournamentPlayer player;

	/**
	 * Score represented as an integer
	 */
	public final int score;

	/**
	 * Whether the player is still playing the match.
	 */
	public final boolean isStillPlaying;

	/**
	 * Whether the player forfeit
	 */
	public final boolean didForfeit;

	/**
	 * Match a player with his score
	 * 
	 * @param player	Player
	 * @param score		Player's score
	 */
	public NPTournamentPlayerResult(NPTournamentPlayer player, int score, boolean isStillPlaying, boolean didForfeit) {

		this.player = player;
		this.score = score;
		this.isStillPlaying = isStillPlaying;
		this.didForfeit = didForfeit;
	}

	@Override
	public final String toString() {

		StringBuffer result = new StringBuffer();
		result.append("NPTournamentPlayerResult");
		// A null player is printed as "NULL" instead of failing.
		result.append("plaer[" + ((player != null) ? player.toString() : "NULL") + "] ");
		result.append("score[" + score + "] ");
		result.append("isStillPlaying[" + isStillPlaying + "] ");
		result.append("didForfeit[" + didForfeit + "]");

		return result.toString();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// INNER CLASS
	// ////////////////////////////////////////////////////////////////////////////

	/**
	 * Sorts player results by score, the highest is at the front and the lowest score is at the back.
	 * NULL results are at the back.
	 */
	static final class PlayerResultComparator implements Comparator {

		/**
		 * Higher scores come first because A's score is subtracted from B's. For example, A=50 and
		 * B=70 give 20, so B goes first. Null results go to the back, and two nulls compare equal.
		 */
		@Override
		public final int compare(Object nptplayerResultA, Object nptplayerResultB) {

			// A null argument passes the cast, which lets the null handling below run.
			NPTournamentPlayerResult playerResultA = (NPTournamentPlayerResult) nptplayerResultA;
			NPTournamentPlayerResult playerResultB = (NPTournamentPlayerResult) nptplayerResultB;

			// HANDLE NULL results
			if (playerResultA == null || playerResultB == null) {
				if (playerResultA == null && playerResultB != null) {
					return 1;
				} else if (playerResultA != null && playerResultB == null) {
					return -1;
				} else {
					return 0; // both NULL
				}
			} else {

				// RETURN the result by their player's score
				return (playerResultB.score - playerResultA.score);
			}
		}
	}
}
