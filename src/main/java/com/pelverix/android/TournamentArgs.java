/*
 * Gathers the keys and helpers for passing screen state. The interaction state, tournament and
 * match id travel in a Bundle, while extras live in one static map for the whole process. That map
 * belongs to no screen, so a value stays until removeExtra or clearExtras runs. The remaining
 * helpers read the current profile, TournamentService and the settings returned by
 * Nextpeer.getInstance.
 */
package com.pelverix.android;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen arguments, and the extras: a process-wide store that keeps the dashboard's pending
 * request (tournament type, match id, friends, tournament to play again) while a tournament runs.
 */
final class TournamentArgs {

    private static final String ARGS_INTERACTION_STATE = "args_interaction_state";

    private static final String ARGS_TOURNAMENT = "args_tournament";

    /**
     * Package-visible, unlike the other keys, so code outside this class can read the match id
     * straight from a Bundle.
     */
    static final String ARGS_MATCH_ID = "args_match_id";

    private static final Map<String, Object> extras = new HashMap<String, Object>();

    private TournamentArgs() {
    }

    static Bundle addInteractionState(final InteractionState interactionState, final Bundle bundle) {
        bundle.putSerializable(ARGS_INTERACTION_STATE, interactionState);
        return bundle;
    }

    static InteractionState parseInteractionState(final Bundle bundle) {
        // Returns null when the bundle holds no interaction state under this key.
        return (InteractionState) bundle.getSerializable(ARGS_INTERACTION_STATE);
    }

    static Bundle addTournament(final Tournament tournament, final Bundle bundle) {
        bundle.putSerializable(ARGS_TOURNAMENT, tournament);
        return bundle;
    }

    static Tournament getTournament(final Bundle bundle) {
        return (Tournament) bundle.getSerializable(ARGS_TOURNAMENT);
    }

    static Bundle addMatchId(final int matchId, final Bundle bundle) {
        bundle.putInt(ARGS_MATCH_ID, matchId);
        return bundle;
    }

    static int getMatchId(final Bundle bundle) {
        // Bundle.getInt gives 0 when no match id was stored, so an absent id reads as 0.
        return bundle.getInt(ARGS_MATCH_ID);
    }

    /**
     * A player offered a single tournament has nothing to choose: that one is returned. Otherwise
     * null, and the player picks one on the selection screen.
     */
    static Tournament getTournament() {
        final PlayerSession profile = EntrypointManager.getInstance().getProfile();
        final List<Tournament> tournaments = profile == null ? null : profile.tournaments;
        // For example, a list of one tournament returns that tournament, while an empty list, two
        // tournaments or no profile yet all return null.
        return tournaments != null && tournaments.size() == 1 ? tournaments.get(0) : null;
    }

    /**
     * The tournament signed into last.
     */
    static Tournament getCurrentTournament() {
        // Requires TournamentService to be initialized.
        return TournamentService.getInstance().getTournament();
    }

    static boolean hasExtra(final String key) {
        return extras.containsKey(key);
    }

    static Object getExtraValue(final String key) {
        return extras.get(key);
    }

    static void putExtra(final String key, final Object value) {
        extras.put(key, value);
    }

    static Object removeExtra(final String key) {
        // Returns the value that was stored, or null if there was none.
        return extras.remove(key);
    }

    static void clearExtras() {
        extras.clear();
    }

    /**
     * Whether the dashboard opens on Home; if not, it goes straight to a random tournament.
     */
    static boolean shouldShowHome() {
        return Nextpeer.getInstance().getSettings().showHome;
    }

    /**
     * Whether the game keeps playing with friends out of the results screen.
     */
    static boolean isExcluded() {
        return Nextpeer.getInstance().getSettings().excludePlayWithFriends;
    }
}
