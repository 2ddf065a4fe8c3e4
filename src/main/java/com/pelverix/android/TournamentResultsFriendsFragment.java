/*
 * Shows one friends match. onCreate looks the match up in the current profile by the id in its
 * arguments, and onCreateView fills the ranked list and wires the two buttons to the listener.
 * When no match is found, the view is left empty and onResume asks the listener to close instead.
 * Both forfeit and archive go through onMatchArchiveOrForfeit, so the listener must tell them
 * apart by the match's status.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of one friends match (its id is the argument): the players ranked with their
 * scores, play again, and forfeit for an open match or archive for any other.
 */
public final class TournamentResultsFriendsFragment extends BaseFragment {

    interface TournamentResultsFriendsListener extends Callback {

        void onPlayAgainWithFriends(TournamentMatch match);

        void onMatchArchiveOrForfeit(TournamentMatch match);

        /**
         * The match is no longer in the profile.
         */
        void onCloseRequested();

    }

    private TournamentResultsFriendsListener listener = null;

    private TournamentMatch match = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PlayerSession profile = EntrypointManager.getInstance().getProfile();
        if (null != profile) {
            // match stays null when there is no profile, or when no match in it has this id.
            match = profile.findMatch(TournamentArgs.getMatchId(getArguments()));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.np__fragment_tournament_results_friends, container, false);
        if (null == match) {
            return view;
        }

        // One row per player, best first.
        final List<String> rows = new ArrayList<String>();
        // Rows are numbered by position, so players with equal scores still get different numbers,
        // unlike the ranks in RankingDisplay.
        for (final NPTournamentMatchPlayer player : match.getSortedPlayers()) {
            final int score = player.getEffectiveScore();
            // A score of -999 is shown as the unknown-score text rather than as a number.
            rows.add(getString(R.string.np__tournament_results_friends_peer, rows.size() + 1, player.name,
                    score == -999 ? getString(R.string.np__current_matches_score_unknown) : String.valueOf(score)));
        }
        ((ListView) view.findViewById(R.id.np__tournament_results_friends_list_peers))
                .setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));

        view.findViewById(R.id.np__tournament_results_friends_button_play_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                // Guarded because clearListener may have run by the time of the click.
                if (null != listener) {
                    listener.onPlayAgainWithFriends(match);
                }
            }
        });

        final Button endButton = (Button) view.findViewById(R.id.np__tournament_results_friends_button_end);
        // Only an open match offers forfeit; every other status offers archive.
        endButton.setText(match.getStatus() == TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen
                ? R.string.np__tournament_results_friends_forfeit : R.string.np__tournament_results_friends_archive);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                if (null != listener) {
                    listener.onMatchArchiveOrForfeit(match);
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.np__tournament_results_friends_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The close request waits for onResume and is skipped when no listener is attached.
        if (null == match && null != listener) {
            listener.onCloseRequested();
        }
    }

    @Override
    ScreenType getTrackingType() {
        return ScreenType.TournamentResultsFriends;
    }

    @Override
    protected void setListener(final Callback callback) {
        // The cast throws ClassCastException if the host's callback does not implement
        // TournamentResultsFriendsListener.
        listener = (TournamentResultsFriendsListener) callback;
    }

    @Override
    protected void clearListener() {
        listener = null;
    }

}
