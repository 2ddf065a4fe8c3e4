/*
 * Listens to tournament status updates and, while enabled, shows the local player's rank among all
 * reported results as a short toast. initialize creates the single instance and registers it with
 * TournamentService once; later calls do nothing. Each new status replaces the previous toast, and
 * disabling the display or a tournament end hides it.
 */
package com.pelverix.android;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows the local player's rank in a toast at each tournament status, while enabled.
 */
final class RankingDisplay extends TournamentListener {

	private static RankingDisplay instance = null;

	/**
	 * Creates the display and registers it with the TournamentService
	 */
	public static void initialize(Context context) {
		if (instance != null) {
			return;
		}
		instance = new RankingDisplay(context);
		TournamentService.getInstance().addListener(instance);
	}

	/**
	 * @return The instance, or null until initialize has run
	 */
	public static RankingDisplay getInstance() {
		return instance;
	}

	private final Context context;
	private boolean enabled = false;
	private Toast toast = null;

	private RankingDisplay(Context context) {
		this.context = context;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			dismiss();
		}
	}

	/**
	 * Hides the toast shown
	 */
	public final void dismiss() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}

	@Override
	public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo tournamentInfo) {
		SessionManager sessionManager = SessionManager.getInstance();
		if (!enabled || sessionManager == null) {
			return;
		}
		// If several results carry the local user's id, the last one wins. If none does, no toast
		// is shown.
		NextpeerTournamentPlayerResult mine = null;
		for (NextpeerTournamentPlayerResult result : tournamentInfo.results) {
			if (TextUtils.equals(result.player.playerId, sessionManager.getUserId())) {
				mine = result;
			}
		}
		if (mine == null) {
			return;
		}
		// Ranked by score: 1 plus the players with a higher score
		int rank = 1;
		// Ties share a rank. With scores 90, 70, 70 and 40, a player on 70 is #2 of 4 and the
		// player on 40 is #4 of 4.
		for (NextpeerTournamentPlayerResult result : tournamentInfo.results) {
			if (result.score > mine.score) {
				rank++;
			}
		}
		// Cancels the previous toast so that updates do not queue up behind it.
		dismiss();
		toast = Toast.makeText(context, "#" + rank + " of " + tournamentInfo.results.size(), Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onReportedTournamentEnd() {
		dismiss();
	}
}
