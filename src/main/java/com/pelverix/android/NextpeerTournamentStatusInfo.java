/*
 * Immutable wrapper around the per-player results passed to
 * NextpeerListener.onReceiveTournamentStatus.
 */
package com.pelverix.android;

import java.util.ArrayList;

/**
 * The status of a running tournament: one result per player, players who left last.
 */
public final class NextpeerTournamentStatusInfo {
	public final ArrayList<NextpeerTournamentPlayerResult> results;

	/**
	 * The list is kept as given, not copied.
	 */
	public NextpeerTournamentStatusInfo(ArrayList<NextpeerTournamentPlayerResult> results) {
		this.results = results;
	}
}
