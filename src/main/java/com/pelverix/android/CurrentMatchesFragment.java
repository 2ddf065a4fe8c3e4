/*
 * Shows the current user's matches in one list that switches between open matches and all others.
 * onStart sorts the profile's matches into two adapters by status, then shows the ongoing tab
 * unless it is empty; the filter buttons call showOngoingMatches or showPastMatches, which swap
 * the list's adapter, empty view and click handler. Each adapter's getView walks the match's
 * sorted players to work out the user's rank, fills up to three thumbnails of other players and
 * counts the rest. Taps go to the MatchSelectListener given through setListener, if one is set.
 * The framework runs onCreate, then onCreateView, then onStart, so the adapters and views exist
 * before onStart fills and shows them.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class CurrentMatchesFragment extends BaseFragment {

    /**
     * Caches an ongoing row's views so findViewById runs once per inflated row; the holder lives
     * in the row's tag and goes with it when the row is recycled.
     */
    private static final class OngoingViewHolder {

        TextView rankText;
        TextView timeText;
        TextView extraPlayersText;
        ImageView firstPlayerThumb;
        ImageView secondPlayerThumb;
        ImageView thirdPlayerThumb;
        View ribbonLine;
        ImageView rankView;
        NextpeerUIVerticalTextView newBadge;
    }

    /**
     * Same caching as OngoingViewHolder for past rows, which have a name text but no time text or
     * new badge.
     */
    private static final class PastViewHolder {

        TextView rankText;
        TextView nameText;
        TextView extraPlayersText;
        ImageView firstPlayerThumb;
        ImageView secondPlayerThumb;
        ImageView thirdPlayerThumb;
        View ribbonLine;
        ImageView rankView;
    }

    /**
     * Keeps the inflater and resources both row adapters need; as an inner class it can reach the
     * enclosing fragment's resources and strings.
     */
    private abstract class BaseMatchAdapter extends ArrayAdapter<TournamentMatch> {

        protected final LayoutInflater inflater;
        protected final Resources resources;

        public BaseMatchAdapter(final Context context, final int layoutId,
                final List<TournamentMatch> data) {

            super(context, layoutId, data);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Taken from the fragment, which is attached during onCreate where both adapters are
            // built.
            this.resources = CurrentMatchesFragment.this.getResources();
        }
    }

    private final class PastMatchAdapter extends BaseMatchAdapter {

        public PastMatchAdapter(final Context context, final List<TournamentMatch> data) {

            super(context, R.layout.np__layout_listitem_current_matches_past, data);
        }

        /**
         * Builds a past-match row: reuses or inflates the view, clears the thumbnails, then walks
         * the sorted players once to get the user's rank and up to three other players'
         * thumbnails, and finally sets the rank, ribbon, name and extra-player count.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            PastViewHolder holder;
            final String currentUserId;

            boolean found = false;
            int rank = 1;

            // A new row has its views looked up once and stored in its tag; a recycled row takes
            // the stored holder back.
            if (convertView == null) {
                holder = new PastViewHolder();

                convertView = this.inflater.inflate(
                        R.layout.np__layout_listitem_current_matches_past,
                        parent,
                        false);

                holder.rankText = (TextView)convertView
                        .findViewById(R.id.np__current_matches_past_your_rank_text);
                holder.nameText = (TextView)convertView
                        .findViewById(R.id.np__current_matches_past_tournament_name_of_player);
                holder.extraPlayersText = (TextView)convertView
                        .findViewById(R.id.np__current_matches_past_additional_players);
                holder.firstPlayerThumb = (ImageView)convertView.findViewById(
                        R.id.np__current_matches_past_first_player_thumbnail);
                holder.secondPlayerThumb = (ImageView)convertView.findViewById(
                        R.id.np__current_matches_past_second_player_thumbnail);
                holder.thirdPlayerThumb = (ImageView)convertView.findViewById(
                        R.id.np__current_matches_past_third_player_thumbnail);
                holder.ribbonLine = convertView.findViewById(R.id.np__current_matches_past_ribbon_line);
                holder.rankView = (ImageView)convertView.findViewById(R.id.np__current_matches_past_your_rank_view);

                convertView.setTag(holder);
            }
            else {
                holder = (PastViewHolder)convertView.getTag();
            }

            // Hide all thumbnails first, since a recycled row may still show another match's
            // players; only the slots filled below are made visible again.
            for (int i = 0; i < 3; i ++) {
                final ImageView currentThumbnail = PastMatchAdapter.getThumbnailView(holder, i);

                if (currentThumbnail == null) {
                    break;
                }

                currentThumbnail.setVisibility(View.GONE);
            }

            final TournamentMatch tournamentMatch = this.getItem(position);

            // Read on every row; TextUtils.equals treats null as equal only to null.
            currentUserId = EntrypointManager.getInstance().getProfile().profileInfo.userId;
            final ArrayList<NPTournamentMatchPlayer> players = tournamentMatch.getSortedPlayers();

            int currentThumb = 0;

            for (final NPTournamentMatchPlayer currentPlayer : players) {

                final boolean playerIsCurrentUser;

                playerIsCurrentUser = TextUtils.equals(currentUserId, currentPlayer.getUserId());

                // Rank starts at 1 and grows by one for each player ahead of the user in sorted
                // order, so a user third in the list gets rank 3. Counting stops at the first
                // entry with the user's id; a later entry with the same id changes nothing.
                if (!found) {

                    if (playerIsCurrentUser) {
                        found = true;
                    }
                    else {
                        rank++;
                    }
                }

                // The user never gets a thumbnail, and slots fill in sorted order: for players A,
                // You, B, C, D the slots get A, B and C, the loop then stops, and rank is 2.
                if (!playerIsCurrentUser && currentThumb < 3) {

                    final ImageView thumbnailView = PastMatchAdapter.getThumbnailView(holder, currentThumb);
                    thumbnailView.setVisibility(View.VISIBLE);

                    // Loads the player's image into the slot, with the placeholder as the default
                    // drawable.
                    com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(thumbnailView,
                            currentPlayer.imageUrl,
                            R.drawable.np__ic_thumbnail_place_holder);

                    ++currentThumb;
                }

                // Leaves early only once both the rank and all three slots are known; if the user
                // is never found the loop visits every player and rank ends at the player count
                // plus one.
                if (found && currentThumb >= 3) {
                    break;
                }
            }

            // A number is shown only when the user was found; otherwise the unknown-score string
            // is shown, though the colours below still use rank.
            if (found) {
                holder.rankText.setText(String.valueOf(rank));
            }
            else {
                holder.rankText.setText(this.resources.getString(R.string.np__current_matches_score_unknown));
            }

            // Rank picks the ribbon colour and the flag below alike: 1 orange, 2 blue, 3 purple,
            // anything higher grey.
            holder.ribbonLine.setBackgroundColor(this.resources.getColor(
                    rank == 1 ?
                            R.color.np__current_matches_ribbon_orange :
                                rank == 2 ?
                                        R.color.np__current_matches_ribbon_blue :
                                            rank == 3 ?
                                                    R.color.np__current_matches_ribbon_purple :
                                                        R.color.np__current_matches_ribbon_grey));

            holder.rankView.setImageResource(rank == 1 ?
                    R.drawable.np__ic_current_matches_rank_ribbon_flag_orange :
                        rank == 2 ?
                                R.drawable.np__ic_current_matches_rank_ribbon_flag_blue :
                                    rank == 3 ?
                                            R.drawable.np__ic_current_matches_rank_ribbon_flag_purple :
                                                R.drawable.np__ic_current_matches_rank_ribbon_flag_grey);

            // The name shown is that of the first player in sorted order, so the match needs at
            // least one player, as get(0) on an empty list throws.
            final String name = players.get(0).name;
            holder.nameText.setText(name);

            // Counts players beyond the three thumbnails and the user, using the players field
            // rather than the sorted list: 6 players give 6 - 3 - 1 = 2, while 4 or fewer hide the
            // text.
            final int extraPlayers = tournamentMatch.players.size() - 3 - 1;
            if (extraPlayers > 0) {
                holder.extraPlayersText.setText(this.resources.getString(R.string.np__current_matches_extra_players,
                        extraPlayers));
                holder.extraPlayersText.setVisibility(View.VISIBLE);
            }
            else {
                holder.extraPlayersText.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Maps slot 0, 1 or 2 to the matching thumbnail; any other index gives null, which the
         * hiding loop takes as its end, while the filling code keeps its index below 3.
         */
        private static ImageView getThumbnailView(final PastViewHolder holder, final int index) {

            final ImageView toReturn;

            switch (index) {

                case 0:
                    toReturn = holder.firstPlayerThumb;
                    break;
                case 1:
                    toReturn = holder.secondPlayerThumb;
                    break;
                case 2:
                    toReturn = holder.thirdPlayerThumb;
                    break;

                default: toReturn = null;
            }

            return toReturn;
        }
    }

    /**
     * Row adapter for open matches, with the same rank, thumbnail and extra-count logic as
     * PastMatchAdapter plus a new badge and a remaining-time label.
     */
    private final class OngoingMatchAdapter extends BaseMatchAdapter {

        public OngoingMatchAdapter(final Context context, final List<TournamentMatch> objects) {

            super(context, R.layout.np__layout_listitem_current_matches_on_going, objects);
        }

        /**
         * Fills an ongoing row the same way as the past rows, and also reads the user's pending
         * flag for the badge and turns secondsLeft into a one-unit time label.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            OngoingViewHolder holder;
            final String currentUserId;

            boolean found = false;
            boolean isUnviewed = false;
            int rank = 1;

            if (convertView == null) {
                holder = new OngoingViewHolder();

                convertView = this.inflater.inflate(
                        R.layout.np__layout_listitem_current_matches_on_going,
                        parent,
                        false);

                holder.rankText = (TextView)convertView
                        .findViewById(R.id.np__current_matches_on_going_your_rank_text);
                holder.timeText = (TextView)convertView
                        .findViewById(R.id.np__current_matches_on_going_tournament_time_variable);
                holder.extraPlayersText = (TextView)convertView
                        .findViewById(R.id.np__current_matches_on_going_additional_players);
                holder.firstPlayerThumb = (ImageView)convertView.findViewById(
                        R.id.np__current_matches_on_going_first_player_thumbnail);
                holder.secondPlayerThumb = (ImageView)convertView.findViewById(
                        R.id.np__current_matches_on_going_second_player_thumbnail);
                holder.thirdPlayerThumb = (ImageView)convertView.findViewById(
                        R.id.np__current_matches_on_going_third_player_thumbnail);
                holder.ribbonLine = convertView.findViewById(R.id.np__current_matches_on_going_ribbon_line);
                holder.rankView = (ImageView)convertView.findViewById(R.id.np__current_matches_on_going_your_rank_view);
                holder.newBadge = (NextpeerUIVerticalTextView)convertView.findViewById(
                        R.id.np__current_matches_on_going_new_item_badge);

                convertView.setTag(holder);
            }
            else {
                holder = (OngoingViewHolder)convertView.getTag();
            }

            for (int i = 0; i < 3; i ++) {
                final ImageView currentThumbnail = OngoingMatchAdapter.getThumbnailView(holder, i);

                if (currentThumbnail == null) {
                    break;
                }

                currentThumbnail.setVisibility(View.GONE);
            }

            final TournamentMatch tournamentMatch = this.getItem(position);

            currentUserId = EntrypointManager.getInstance().getProfile().profileInfo.userId;
            final ArrayList<NPTournamentMatchPlayer> players = tournamentMatch.getSortedPlayers();

            int currentThumb = 0;

            for (final NPTournamentMatchPlayer currentPlayer : players) {

                final boolean playerIsCurrentUser;

                playerIsCurrentUser = TextUtils.equals(currentUserId, currentPlayer.getUserId());

                if (!found) {

                    if (playerIsCurrentUser) {
                        found = true;
                        // The badge comes only from the user's own entry, read once when it is
                        // first found; it stays hidden if the user is not in the match.
                        isUnviewed = currentPlayer.isPending();
                    }
                    else {
                        rank++;
                    }
                }

                if (!playerIsCurrentUser && currentThumb < 3) {

                    final ImageView thumbnailView = OngoingMatchAdapter.getThumbnailView(holder, currentThumb);
                    thumbnailView.setVisibility(View.VISIBLE);

                    com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(thumbnailView,
                            currentPlayer.imageUrl,
                            R.drawable.np__ic_thumbnail_place_holder);

                    ++currentThumb;
                }

                if (found && currentThumb >= 3) {
                    break;
                }
            }

            // Set both ways, because a recycled row may still carry the badge from another match.
            if (isUnviewed) {
                holder.newBadge.setVisibility(View.VISIBLE);
            }
            else {
                holder.newBadge.setVisibility(View.GONE);
            }

            if (found) {
                holder.rankText.setText(String.valueOf(rank));
            }
            else {
                holder.rankText.setText(this.resources.getString(R.string.np__current_matches_score_unknown));
            }

            holder.ribbonLine.setBackgroundColor(this.resources.getColor(
                    rank == 1 ?
                            R.color.np__current_matches_ribbon_orange :
                                rank == 2 ?
                                        R.color.np__current_matches_ribbon_blue :
                                            rank == 3 ?
                                                    R.color.np__current_matches_ribbon_purple :
                                                        R.color.np__current_matches_ribbon_grey));

            holder.rankView.setImageResource(rank == 1 ?
                    R.drawable.np__ic_current_matches_rank_ribbon_flag_orange :
                        rank == 2 ?
                                R.drawable.np__ic_current_matches_rank_ribbon_flag_blue :
                                    rank == 3 ?
                                            R.drawable.np__ic_current_matches_rank_ribbon_flag_purple :
                                                R.drawable.np__ic_current_matches_rank_ribbon_flag_grey);

            // Shows only the largest nonzero unit and drops the rest: 95000 seconds give one day,
            // 7300 give 2 hours, 150 give 2 minutes.
            final int timeLeft = tournamentMatch.secondsLeft;
            final String timeText;

            // Anything up to 60 seconds, zero and negative values included, reads as one minute.
            if (timeLeft <= 60) {
                // 1 minute
                timeText = CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_one) + " " +
                        CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_time_minute);
            }
            else {
                // Whole days, truncated, so 86399 seconds give 0 days and fall through to hours.
                final int days = timeLeft / 86400;

                if (days > 0) {

                    if (days == 1) {
                        timeText = CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_one) + " " +
                                CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_time_day);
                    }
                    else {
                        timeText = days + " " + CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_time_days);
                    }
                }
                else {
                    // Here timeLeft is between 61 and 86399, so % 86400 changes nothing and this
                    // is just whole hours.
                    final int hours = (timeLeft % 86400) / 3600;

                    if (hours > 0) {

                        if (hours == 1) {
                            timeText = CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_one) + " " +
                                    CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_time_hour);
                        }
                        else {
                            timeText = hours + " " + CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_time_hours);
                        }
                    }
                    else {
                        // Whole minutes under an hour; 61 to 119 seconds give 1 and use the same
                        // singular text as the first branch.
                        final int minutes = (((timeLeft % 86400) % 3600) / 60);

                        if (minutes > 1) {
                            // 2 minutes and above
                            timeText = minutes + " " + CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_time_minutes);
                        }
                        else {
                            // 1 minute or less
                            timeText = CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_one) + " " +
                                    CurrentMatchesFragment.this.getString(R.string.np__current_matches_on_going_time_minute);
                        }
                    }
                }
            }

            holder.timeText.setText(timeText);

            // Same count as in the past rows: players minus three thumbnails minus the user.
            final int extraPlayers = tournamentMatch.players.size() - 3 - 1;
            if (extraPlayers > 0) {
                holder.extraPlayersText.setText(this.resources.getString(R.string.np__current_matches_extra_players,
                        extraPlayers));
                holder.extraPlayersText.setVisibility(View.VISIBLE);
            }
            else {
                holder.extraPlayersText.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Same slot mapping as PastMatchAdapter.getThumbnailView, for the ongoing holder.
         */
        private static ImageView getThumbnailView(final OngoingViewHolder holder, final int index) {

            final ImageView toReturn;

            switch (index) {

                case 0:
                    toReturn = holder.firstPlayerThumb;
                    break;
                case 1:
                    toReturn = holder.secondPlayerThumb;
                    break;
                case 2:
                    toReturn = holder.thirdPlayerThumb;
                    break;

                default: toReturn = null;
            }

            return toReturn;
        }
    }

    /**
     * Implemented by the host and given through setListener; receives the tapped match from either
     * list.
     */
    interface MatchSelectListener extends Callback {

        public void onMatchSelected(TournamentMatch match);
    }

    /**
     * Made once in onCreate and refilled in each onStart, so both tabs keep the same adapter
     * objects across restarts.
     */
    private OngoingMatchAdapter ongoingAdapter;
    private PastMatchAdapter pastAdapter;
    /**
     * Null until setListener runs and again after clearListener; taps while it is null are only
     * logged.
     */
    private MatchSelectListener listener = null;

    private ListView listView;
    private Button ongoingActiveButton;
    private Button ongoingInactiveButton;
    private TextView emptyTitle;
    private View emptyView;
    private Button pastInactiveButton;
    private Button pastActiveButton;

    /**
     * Both adapters start empty here and get their matches in onStart.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final FragmentActivity context = this.getActivity();

        this.ongoingAdapter = new OngoingMatchAdapter(context, new ArrayList<TournamentMatch>());
        this.pastAdapter = new PastMatchAdapter(context, new ArrayList<TournamentMatch>());
    }

/**
 * Refills both lists from the profile every time the fragment starts, so changes to the session
 * show on return. Matches with the open status go to the ongoing list and every other status to
 * the past list. The ongoing tab is shown unless it has no matches; then the past tab is shown,
 * even if it too is empty.
 */
@Override
public final void onStart() {

    super.onStart();

    this.getActivity().setTitle(R.string.np__current_matches_title);

    final PlayerSession session = EntrypointManager.getInstance().getProfile();

    // Cleared first, otherwise each restart would add the same matches again.
    this.ongoingAdapter.clear();
    this.pastAdapter.clear();

    for (final TournamentMatch currentMatch : session.matches) {
        if (currentMatch.getStatus() == TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen) {
            this.ongoingAdapter.add(currentMatch);
        }
        else {
            this.pastAdapter.add(currentMatch);
        }
    }

    if (this.ongoingAdapter.isEmpty()) {
        this.showPastMatches();
    }
    else {
        this.showOngoingMatches();
    }
}

/**
 * Finds the list, empty view and both buttons of each tab. Only the inactive buttons get click
 * handlers, since the show methods always display the selected tab's active button and the other
 * tab's inactive one.
 */
@Override
public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {

    final View rootView = inflater.inflate(R.layout.np__fragment_current_matches, container, false);

    this.listView = (ListView)rootView.findViewById(R.id.np__current_matches_list_view);
    this.emptyView = rootView.findViewById(R.id.np__current_matches_empty_view);
    this.emptyTitle = (TextView)rootView.findViewById(R.id.np__current_matches_empty_view_title);
    // Stays hidden until a show method finds the chosen list empty.
    this.emptyView.setVisibility(View.GONE);
    this.pastActiveButton = (Button)rootView.findViewById(R.id.np__current_matches_filter_past_button_active);
    this.pastInactiveButton = (Button)rootView.findViewById(R.id.np__current_matches_filter_past_button_deactive);
    this.pastInactiveButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            Analytics.logEvent("NPA_CURRENT_MATCHES_FILTER_PAST_DISPLAY");
            CurrentMatchesFragment.this.showPastMatches();
        }
    });
    this.ongoingActiveButton = (Button)rootView.findViewById(R.id.np__current_matches_filter_ongoing_button_active);
    this.ongoingInactiveButton = (Button)rootView.findViewById(R.id.np__current_matches_filter_ongoing_button_deactive);
    this.ongoingInactiveButton.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Analytics.logEvent("NPA_CURRENT_MATCHES_FILTER_ON_GOING_DISPLAY");
            CurrentMatchesFragment.this.showOngoingMatches();
        }
    });

    return rootView;
}

    @Override
    final ScreenType getTrackingType() {

        return ScreenType.CurrentMatches;
    }

    @Override
    final void logDisplay() {

        Analytics.logEvent("NPA_CURRENT_MATCHES_DISPLAY");
    }

    @Override
    final void handleBackPressed() {

        Analytics.logEvent("NPA_CURRENT_MATCHES_CANCELLED");
    }

    @Override
    protected final boolean isBackAllowed() {

        return true;
    }

    /**
     * The cast throws ClassCastException unless the callback also implements MatchSelectListener,
     * so hosts must implement it.
     */
    @Override
    protected final void setListener(final Callback listener) {

        this.listener = (MatchSelectListener)listener;
    }

    @Override
    protected final void clearListener() {

        this.listener = null;
    }

    /**
     * Makes the ongoing tab current by showing its active button and the past tab's inactive one.
     * With no ongoing matches the list loses its adapter and click handler and shows the empty
     * view with the ongoing text; otherwise it gets the ongoing adapter and a handler that logs
     * the tap and forwards the match.
     */
    private void showOngoingMatches() {

        this.ongoingActiveButton.setVisibility(View.VISIBLE);
        this.ongoingInactiveButton.setVisibility(View.GONE);

        this.pastActiveButton.setVisibility(View.GONE);
        this.pastInactiveButton.setVisibility(View.VISIBLE);

        if (this.ongoingAdapter.isEmpty()) {
            this.emptyTitle.setText(R.string.np__current_matches_on_going_not_available);
            this.emptyView.setVisibility(View.VISIBLE);
            // The adapter is removed so the other tab's rows do not stay in the list, and the
            // empty view is also made visible directly.
            this.listView.setEmptyView(this.emptyView);
            this.listView.setAdapter(null);
            this.listView.setOnItemClickListener(null);
        }
        else {
            this.emptyView.setVisibility(View.GONE);
            this.listView.setEmptyView(null);
            this.listView.setAdapter(this.ongoingAdapter);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    // Reads the match from whatever adapter the list holds at tap time, which is
                    // the adapter set just below.
                    @SuppressWarnings("unchecked")
                    final ArrayAdapter<TournamentMatch> innerAdapter =
                            (ArrayAdapter<TournamentMatch>)parent.getAdapter();
                    Analytics.logEvent("NPA_CURRENT_MATCHES_TAPPED_ACTIVE_MATCH");
                    final TournamentMatch selectedMatch = innerAdapter.getItem(position);

                    // Without a listener the tap is logged and nothing else happens.
                    if (CurrentMatchesFragment.this.listener != null) {
                        CurrentMatchesFragment.this.listener.onMatchSelected(selectedMatch);
                    }
                }
            });
        }
    }

    /**
     * Same steps as showOngoingMatches, but for the past list, with its own empty text and
     * analytics event.
     */
    private void showPastMatches() {

        this.pastActiveButton.setVisibility(View.VISIBLE);
        this.pastInactiveButton.setVisibility(View.GONE);

        this.ongoingActiveButton.setVisibility(View.GONE);
        this.ongoingInactiveButton.setVisibility(View.VISIBLE);

        if (this.pastAdapter.isEmpty()) {
            this.emptyTitle.setText(R.string.np__current_matches_past_not_available);
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView.setEmptyView(this.emptyView);
            this.listView.setAdapter(null);
            this.listView.setOnItemClickListener(null);
        }
        else {
            this.emptyView.setVisibility(View.GONE);
            this.listView.setEmptyView(null);
            this.listView.setAdapter(this.pastAdapter);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

                    @SuppressWarnings("unchecked")
                    final ArrayAdapter<TournamentMatch> innerAdapter =
                            (ArrayAdapter<TournamentMatch>)parent.getAdapter();
                    Analytics.logEvent("NPA_CURRENT_MATCHES_TAPPED_PAST_MATCH");
                    final TournamentMatch selectedMatch = innerAdapter.getItem(position);

                    if (CurrentMatchesFragment.this.listener != null) {
                        CurrentMatchesFragment.this.listener.onMatchSelected(selectedMatch);
                    }
                }
            });
        }
    }

}
