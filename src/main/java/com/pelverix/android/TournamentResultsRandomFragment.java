package com.pelverix.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.pelverix.android.ChangeAvatarDialogFragment.ChangeAvatarListener;
import com.pelverix.android.ChangeNameDialogFragment.ChangeNameListener;
import com.pelverix.android.PlayerSession.SessionController;
import com.pelverix.android.PlayerSession.SessionController.SessionAction;
import com.pelverix.android.TryPlayWithFriendsDialogFragment.TryPlayWithFriendsListener;

/**
 * A fragment that implements the tournament results dashboard for a Random type tournament.
 */
public final class TournamentResultsRandomFragment extends SessionAwareFragment implements ChangeAvatarListener, ChangeNameListener, TryPlayWithFriendsListener {

    // The listener of the fragment's events.
    interface TournamentResultsRandomListener extends Callback {

        /**
         * Called when the player clicked on the replay button.
         */
        void onReplayRequested();

        /**
         * Called after a dismissed dialog whose dialogTag is 1; results are unregistered
         * right after.
         */
        void onResultsErrorDismissed();

        /**
         * Called when the player session closes; results are unregistered right after.
         */
        void onPlayWithFriendsRequested();

    }

    /**
     * Holds the views of a peer's list item.
     */
    private static final class PeerViewHolder {

        // The ribbon line.
        View ribbonLine;

        // The flag.
        TextView ribbonFlag;

        // The peer's avatar thumbnail.
        ImageView thumbnail;

        // The peer's name.
        TextView nameText;

        // The peer's playing status.
        TextView playingText;

        // The peer's score.
        TextView scoreText;

    }

    /**
     * This adapter class is responsible for displaying the peer results in the list view.
     */
    private final class PeerAdapter extends ArrayAdapter<NPTournamentPlayerResult> {

        // The layout inflater we use to inflate the peers cell instances.
        private final LayoutInflater inflater;

        // The reference to the resources object.
        private final Resources resources;

        // The reference to the player's session.
        private final PlayerSession session;

        /**
         * The session is read once here, so a session opened or closed later isn't seen by rows
         * built through this adapter.
         */
        public PeerAdapter(final Context context, final List<NPTournamentPlayerResult> results) {
            super(context, R.layout.np__layout_listitem_tournament_results_random_peer, results);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            resources = getResources();
            session = EntrypointManager.getInstance().getProfile();
        }

        /**
         * Rows are recycled through the holder in the view's tag, so every field below is set on
         * each call; a field left unset would show the previous peer's value. Ribbon colour and
         * flag follow the rank: positions 0, 1 and 2 get orange, blue and purple, and every later
         * one gets grey. The flag text is position + 1, so position 0 shows "1". For the current
         * player, matched by comparing session.profileInfo.userId with the result's user id, the
         * session's icon and name replace the result's.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final PeerViewHolder holder;
            View result = convertView;

            // Check if the convert view is already existing
            if (null == convertView) {

                // Create the view holder
                holder = new PeerViewHolder();

                // Inflate the peer's view
                result = inflater.inflate(R.layout.np__layout_listitem_tournament_results_random_peer, parent, false);
                // Extract elements
                holder.ribbonLine = result.findViewById(R.id.np__tournament_results_random_peer_ribbon_line);
                holder.ribbonFlag = (TextView) result.findViewById(R.id.np__tournament_results_random_peer_ribbon_flag);
                holder.thumbnail = (ImageView) result.findViewById(R.id.np__tournament_results_random_peer_thumbnail);
                holder.nameText = (TextView) result.findViewById(R.id.np__tournament_results_random_peer_text_name);
                holder.playingText = (TextView) result.findViewById(R.id.np__tournament_results_random_peer_text_playing);
                holder.scoreText = (TextView) result.findViewById(R.id.np__tournament_results_random_peer_text_score);

                // Bind the holder
                result.setTag(holder);

            } else {
                // Retrieve the view holder
                holder = (PeerViewHolder) result.getTag();
            }

            // Retrieve the item
            final NPTournamentPlayerResult item = getItem(position);

            // Pick the color by the position
            final int backgroundColor = resources.getColor((0 == position) ? R.color.np__nextpeer_orange : (1 == position) ?
                R.color.np__blue : (2 == position) ? R.color.np__purple : R.color.np__grey);
            // And set it to the ribbon line
            holder.ribbonLine.setBackgroundColor(backgroundColor);

            // Pick the flag according to the peers position
            final int flagResourceId = (0 == position) ? R.drawable.np__tournament_results_peer_ribbon_flag_orange :
                (1 == position) ? R.drawable.np__tournament_results_peer_ribbon_flag_blue : (2 == position) ?
                    R.drawable.np__tournament_results_peer_ribbon_flag_purple : R.drawable.np__tournament_results_peer_ribbon_flag_grey;
            // Set the flag resource
            holder.ribbonFlag.setBackgroundResource(flagResourceId);
            // Set the ribbon position index
            holder.ribbonFlag.setText(Integer.toString(position + 1));

            // Check if this peer is the current player
            final boolean isMe = (null != session) && (TextUtils.equals(session.profileInfo.userId, item.player.getUserId()));
            // Set the thumbnail image
            final String thumbnailUrl = isMe ? session.profileInfo.getImageUrl() : item.player.imageUrl;
            // Check if an image was specified
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(holder.thumbnail, thumbnailUrl, R.drawable.np__ic_thumbnail_place_holder);
            } else {
                // Empty out the image, to avoid recycling
                holder.thumbnail.setImageResource(0);
            }

            // Check if the name should be replaced
            final String playerName = isMe ? session.profileInfo.getName() : item.player.name;
            // Update the name
            holder.nameText.setText(playerName);

            // Set if still playing or not
            final int stillPlayingVisibility = (item.isStillPlaying) ? View.VISIBLE : View.INVISIBLE;
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the peer
            // is still playing.
            holder.playingText.setVisibility(stillPlayingVisibility);

            // Set the score
            holder.scoreText.setText(Integer.toString(item.score));

            return result;
        }

    }

    // The listener of the fragment.
    private TournamentResultsRandomListener listener = null;

    // The list of peers.
    private ListView peerList;

    // The peer adapter.
    private PeerAdapter peerAdapter;

    // The settings menu dialog instance.
    private VerticalActionPopup settingsMenu = null;

    // The listener for the tournament results events.
    private TournamentListener resultsListener = new TournamentListener() {

        // Only two cases change the list. An empty adapter takes the whole batch, and a batch of
        // the same size is merged by index. A batch of any other size leaves the list as it is.
        // notifyDataSetChanged is called once at the end, and only if something changed.
        @Override
        public void onReceiveResults(final ArrayList<NPTournamentPlayerResult> results, final boolean isTournamentEnded) {
            boolean contentChanged = false;

            // Check if there are any peers on peer adapter yet
            final int count = peerAdapter.getCount();

            // Check if the adapter is currently empty
            if (0 == count) {

                // Append all the result instances to it
                for (final NPTournamentPlayerResult result : results) {

                    // Append the result to the adapter
                    peerAdapter.add(result);

                }

                // Indicate that the content has changed
                contentChanged = true;

            } else if (count == results.size()) {
                // The adapter is not empty, so we only need to update the items

                // Set the current index
                int index = 0;

                // Run on all the peers and update them on the adapter according to their index
                for (final NPTournamentPlayerResult result : results) {

                    // Check if the peer is properly placed
                    final String playerId = result.player.getUserId();
                    // Each result is first compared with the row at the same index; only a
                    // mismatch triggers the linear search below.
                    NPTournamentPlayerResult peerResult = peerAdapter.getItem(index);
                    final boolean isPeerSame = TextUtils.equals(playerId, peerResult.player.getUserId());
                    if (!isPeerSame) {

                        // Yes - we'll need to find this (changed) result in the adapter
                        boolean isFound = false;
                        // Example: rows [A, B, C] and results [B, A, C]. At index 0, B is found at
                        // 1, removed and inserted at 0, giving [B, A, C]. Index 1 then matches A
                        // directly.
                        for (int i = 0; i < peerAdapter.getCount(); ++i) {

                            // Retrieve the peer result
                            final NPTournamentPlayerResult itemToCompare = peerAdapter.getItem(i);

                            // Check if the ids are the same
                            if (TextUtils.equals(playerId, itemToCompare.player.getUserId())) {

                                // Keep the matching result
                                peerResult = itemToCompare;

                                // Mark the results as found
                                isFound = true;

                                // Break the loop
                                break;

                            }
                        }

                        // The new result replaces the old row, so its score and playing state move
                        // along with it. An id not in the adapter is only logged, and its slot is
                        // left as is.
                        if (isFound) {

                            // If found - we'll remove it and place it back at the correct index
                            peerAdapter.remove(peerResult);
                            peerAdapter.insert(result, index);

                            // Mark that the content has changed
                            contentChanged = true;

                        } else {

                            // Report an error
                            final StringBuilder sb = new StringBuilder();
                            sb.append("didReceiveResults: ERROR - Got result on an unknown player with id ");
                            sb.append(playerId);

                            // Report it
                            Logger.logError(sb.toString());

                        }

                    } else if ((result.score != peerResult.score) || (result.isStillPlaying != peerResult.isStillPlaying)) {

                        // Update the results for that player
                        peerAdapter.remove(peerResult);
                        // A row with the same id but a changed score or playing state is swapped
                        // for the new object at the same index.
                        peerAdapter.insert(result, index);

                        // Mark that the content has changed
                        contentChanged = true;

                    }

                    // Increment the current index
                    ++index;

                }
            }

            // Check if the content was changed
            if (contentChanged) {

                // Notify the adapter that the data has changed
                peerAdapter.notifyDataSetChanged();

            }
        }

        // Both connection failures show the same connectivity alert, with 1 as the last argument.
        @Override
        public void onEncounterError(final String errorDetails) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Random - onEncounterError with error ");
            sb.append(errorDetails);

            // Report an error
            Logger.logError(sb.toString());

            // Show the error alert dialog
            showErrorDialog(R.string.np__dialog_alert_error_connectivity_title,
                R.string.np__dialog_alert_error_connectivity_description, 1);

        }

        @Override
        public void onDisconnectFromServer() {
            Logger.logError("Random - onDisconnectFromServer");

            // Show the error alert dialog
            showErrorDialog(R.string.np__dialog_alert_error_connectivity_title,
                R.string.np__dialog_alert_error_connectivity_description, 1);
        }

    };

    // Indicates that the play with friends and change name prompts were already checked.
    private boolean triedPlayWithFriends = false;

    // Indicates that one of the dialogs is showing.
    private boolean dialogShowing = false;

    @Override
    void logDisplay() {
        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_RANDOM_DISPLAY");
    }

    @Override
    protected void clearResources() {
        Logger.logDebug("Random - onNextpeerFragmentShouldClearResources");
        unregisterResults();
    }

    @Override
    void handleBackPressed() {
        Logger.logDebug("Random - onNextpeerFragmentBackPressed");

        // Log the analytics event
        Analytics.logEvent("NPA_TOURNAMENT_RESULTS_RANDOM_CANCELLED");

        // Clear the listener
        unregisterResults();
    }

    @Override
    ScreenType getTrackingType() {
        return ScreenType.TournamentResultsRandom;
    }

    @Override
    protected boolean isBackAllowed() {
        return true;
    }

    /**
     * The callback must implement TournamentResultsRandomListener, or the cast throws
     * ClassCastException.
     */
    @Override
    protected void setListener(Callback callback) {
        listener = (TournamentResultsRandomListener) callback;

    }

    @Override
    protected void clearListener() {
        listener = null;
    }

    /**
     * The adapter and the results registration live as long as the fragment instance. With
     * setRetainInstance(true) set in onCreateView, they survive a view rebuild such as rotation
     * instead of being created again.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the peer adapter
        peerAdapter = new PeerAdapter(getActivity(), new ArrayList<NPTournamentPlayerResult>());

        // Register for results on the tournament service
        TournamentService.getInstance().addListener(resultsListener);

    }

    /**
     * The adapter is seeded from TournamentService only when it is empty, so a retained adapter
     * keeps its rows across view rebuilds. With no results yet the empty view is bound, and
     * the list hides it once the first batch arrives.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result;

        // Retain the fragment's instance (to avoid reloading of the data...)
        setRetainInstance(true);

        // Inflate the view
        result = inflater.inflate(R.layout.np__fragment_tournament_results_random, container, false);

        // Find the replay button
        final Button replayButton = (Button) result.findViewById(
                R.id.np__tournament_results_random_bar_button_replay);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // A click before a listener is attached does nothing, not even the analytics
                // event.
                if (null != listener) {
                    // Notify the listener that the replay button was clicked
                    listener.onReplayRequested();

                    // Log the analytics event
                    Analytics.logEvent("NPA_TOURNAMENT_RESULTS_RANDOM_PLAY_AGAIN");
                }

            }
        });

        // Find the list
        peerList = (ListView) result.findViewById(R.id.np__tournament_results_random_list_peers);

        // Check the peer adapter's current state
        final int count = peerAdapter.getCount();
        if (0 == count) {

            // Try to fetch the tournament results
            final List<NPTournamentPlayerResult> peers = TournamentService.getInstance().getResults();

            // Check if there was any no null list
            if (null != peers && peers.size() > 0) {
                // Yes - clear the empty view
                peerList.setEmptyView(null);
                // Add the items
                for (final NPTournamentPlayerResult peerResult : peers) {
                    // Append the result to the adapter
                    peerAdapter.add(peerResult);
                }
            } else {

                // Bind the empty view
                final View emptyView = result.findViewById(R.id.np__tournament_results_random_empty_view);

                // Update the list
                peerList.setEmptyView(emptyView);
            }

        }

        // Set the peer adapter to it
        peerList.setAdapter(peerAdapter);

        return result;

    }

    @Override
    public void onStart() {
        super.onStart();

        // Modify the title bar
        getActivity().setTitle(R.string.np__tournament_results_random_title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Show the setting button
        final Activity activity = getActivity();
        if (activity instanceof NextpeerActivity) {
            final NextpeerActivity nextpeerActivity = (NextpeerActivity) activity;
            // The menu is built on the first tap and then reused; a repeat tap dismisses it before
            // showing it again. Its items, including the session actions, are fixed at that first
            // build.
            nextpeerActivity.makeSettingButtonVisible(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Check if the dialog should be created
                    if (null == settingsMenu) {
                        settingsMenu = buildSettingsMenu(TournamentResultsRandomFragment.this);
                    } else {
                        settingsMenu.dismiss();
                    }

                    // First - display the popup quick-dialog
                    settingsMenu.show(view);
                }
            });
        }

        // Check if one of the prompts should be shown
        tryShowPlayWithFriends();

    }

    /**
     * Shows the play with friends or the change name dialog, if needed.
     *
     * @return Returns true if one of the prompts was handled.
     */
    private boolean tryShowPlayWithFriends() {

        // Check if the prompts were already checked
        if (!triedPlayWithFriends) {

            // Make sure there is an active session
            final PlayerSession activeSession = EntrypointManager.getInstance().getProfile();
            // triedPlayWithFriends is set only when neither prompt applies. Until then the check
            // runs again on every resume and after each dialog closes. Without a session nothing
            // is marked, and the next call checks again.
            if (null != activeSession) {

                // Grab a reference to the session controller
                final SessionController controller = activeSession.controller;

                // Check if the user should try to play with friends
                if (controller.canPlayWithFriends() && Nextpeer.getInstance().isFacebookLoginAvailable() &&
                    !TournamentArgs.isExcluded()) {

                    // Mark that the play with friends prompt was shown
                    controller.markPlayWithFriendsShown();

                    // Prompt it
                    if (!dialogShowing) {

                        // Mark that the dialog is showing
                        dialogShowing = true;

                        // Show now
                        final TryPlayWithFriendsDialogFragment dialog = new TryPlayWithFriendsDialogFragment();
                        // If another dialog is already up, the prompt is still marked as shown and
                        // true is returned, but no dialog appears.
                        dialog.setListener(this);
                        dialog.show(getFragmentManager(), "NPUITryToPlayWithFBFriendsDialogFragment");

                    }

                    // Indicate that the dialog was shown
                    return true;

                } else if (controller.needsNameChange()) {

                    // Mark the name change as requested
                    controller.markNameChangeRequested();

                    // Show the dialog
                    showChangeName();

                    // Indicate that the dialog was shown
                    return true;

                } else {

                    // Mark the request as attempted
                    triedPlayWithFriends = true;
                }
            }
        }

        return false;
    }

    @Override
    public void onPause() {
        // Hide the settings button
        final Activity activity = getActivity();
        if (activity instanceof NextpeerActivity) {
            final NextpeerActivity nextpeerActivity = (NextpeerActivity) activity;
            nextpeerActivity.makeSettingButtonGone();
        }

        super.onPause();
    }

    /**
     * This acts only when the dismissed dialog's dialogTag is 1 and a listener is attached.
     * Results are then unregistered, so nothing more arrives after this screen is left.
     */
    @Override
    public void onDialogDismissed(final BaseDialogFragment fragment) {
        if (null != fragment && 1 == fragment.dialogTag &&
            null != listener) {

            // Notify the listener on the action
            listener.onResultsErrorDismissed();

            // Unregister the results
            unregisterResults();

        }
    }

    /**
     * Shows the change name dialog.
     */
    private void showChangeName() {

        // Check if a dialog is showing, don't show yet
        if (dialogShowing) {
            return;
        }

        // Mark that the dialog is showing
        dialogShowing = true;

        // Show now
        final ChangeNameDialogFragment dialog = new ChangeNameDialogFragment();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "NPChangeNameDialogFragment");

    }

    /**
     * Update the name of the current player locally.
     */
    private void refreshPlayerName() {

        // Retrieve the singleton
        final EntrypointManager manager = EntrypointManager.getInstance();
        // The current player's row is found by comparing each result's user id with
        // activeSession.profileInfo.userId.
        final PlayerSession activeSession = manager.getProfile();
        if (null != activeSession) {

            // Try to find the current player on the players list
            final String playerId = activeSession.profileInfo.userId;

            // Search for it on the players list
            boolean isFound = false;
            NPTournamentPlayerResult peerResult = null;
            int index = 0;
            for (index = 0; index < peerAdapter.getCount(); ++index) {

                // Retrieve the peer result
                peerResult = peerAdapter.getItem(index);

                // Check if the ids are the same
                if (peerResult.player.getUserId().equals(playerId)) {

                    // Mark the results as found
                    isFound = true;

                    // Break the loop
                    break;

                }
            }

            // The row is rebuilt with the session's name and icon but keeps its score, playing
            // state, forfeit state and recording. It goes back at the same index, so the ranking
            // order is unchanged.
            if (isFound) {

                // Create the new peer result and append it at the proper location
                final NPTournamentPlayer player = new NPTournamentPlayer(activeSession.profileInfo.getName(), playerId,
                    activeSession.profileInfo.getImageUrl(), peerResult.player.recording);
                final NPTournamentPlayerResult newPeerResult = new NPTournamentPlayerResult(player, peerResult.score,
                    peerResult.isStillPlaying, peerResult.didForfeit);

                // Remove the old results and insert new one
                peerAdapter.remove(peerResult);
                peerAdapter.insert(newPeerResult, index);

                // Indicate that the content has changed
                peerAdapter.notifyDataSetChanged();

            } else {

                // Report an error
                final StringBuilder sb = new StringBuilder();
                sb.append("onChangeNameDialogOperationSucceed: ERROR - Could not find the current player id to refresh ");
                sb.append("its name post update ");
                sb.append(playerId);

                // Report it
                Logger.logError(sb.toString());
                
            }

        }
    }

    /**
     * Every name dialog outcome clears dialogShowing before tryShowPlayWithFriends runs. Otherwise
     * a pending play-with-friends prompt would be marked shown without ever appearing.
     */
    @Override
    public void onNameChangeSucceeded() {

        // Indicate that the dialog is no longer showing
        dialogShowing = false;

        // Update the player name
        refreshPlayerName();

        // Check if one of the prompts should be shown
        tryShowPlayWithFriends();

    }

    @Override
    public void onNameChangeFailed() {

        // Indicate that the dialog is no longer showing
        dialogShowing = false;

        // Show the error alert dialog
        showErrorDialog(R.string.np__dialog_alert_error_connectivity_title,
            R.string.np__dialog_alert_error_connectivity_description, 2);

        // Check if one of the prompts should be shown
        tryShowPlayWithFriends();

    }

    @Override
    public void onNameChangeCancelled() {

        // Indicate that the dialog is no longer showing
        dialogShowing = false;

        // Check if one of the prompts should be shown
        tryShowPlayWithFriends();

    }

    /**
     * The rebuilt row also takes the session icon, so refreshPlayerName covers avatar changes as
     * well.
     */
    @Override
    public void onAvatarChanged() {

        // Indicate that the dialog is no longer showing
        dialogShowing = false;

        // Refresh the player name
        refreshPlayerName();

    }

    @Override
    public void onAvatarChangeFailed() {

        // Indicate that the dialog is no longer showing
        dialogShowing = false;

        // Show an error dialog to the user
        showErrorDialog(R.string.np__dialog_alert_error_connectivity_title,
            R.string.np__dialog_alert_error_connectivity_description, 2);

    }

    @Override
    public void onAvatarChangeCancelled() {

        // Indicate that the dialog is no longer showing
        dialogShowing = false;

    }

    /**
     * dialogShowing stays set while the session binds; onSessionStateChanged clears it after a
     * cancelled sign-in.
     */
    @Override
    public void onApproved() {

        // Try and trigger the session
        bindSession();

    }

    @Override
    public void onCancelled() {

        // Indicate that the dialog is no longer showing
        dialogShowing = false;

        // Check if one of the prompts should be shown
        tryShowPlayWithFriends();

    }

    @Override
    protected void onSessionOpened() {

        // Show the loading indicator
        showLoadingIndicator(getActivity().getString(R.string.np__loading_indicator_title));

    }

    @Override
    protected void onSessionClosed() {

        // Check if a listener exists
        if (null != listener) {
            // Notify the listener
            listener.onPlayWithFriendsRequested();

            // Stop listening to the results
            unregisterResults();
        }

    }

    @Override
    protected void onSessionStateChanged(final boolean cancelled) {

        // Hide the loading indicator
        hideLoadingIndicator();

        // Only a cancelled sign-in clears dialogShowing and runs the prompt check again.
        if (cancelled) {

            // No longer showing any dialogs
            dialogShowing = false;

            // Check if one of the prompts should be shown
            tryShowPlayWithFriends();

        } else {

            // Show an error
            showAlertDialog(0, R.string.np__tournament_results_random_fb_log_in_failed_alert_error_description);
        }

    }

    /**
     * Unregister the results from the tournament service manager.
     */
    private void unregisterResults() {

        // Remove the listener from the tournament service
        TournamentService.getInstance().removeListener(resultsListener);
        // Terminate the sign in session
        TournamentService.getInstance().cancelSignIn(true);
        // And clear the listener's reference
        resultsListener = null;

    }

    /**
     * Creates the settings menu.
     */
    @SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
    private static VerticalActionPopup buildSettingsMenu(final TournamentResultsRandomFragment fragment) {

        // Create the list of items
        // Action ids: 1 change name, 2 change avatar, 3 play with friends, 4 report to support, 5 session action
        final List items = new ArrayList();

        // Add the change name option
        items.add(new PlayerProfile(1, fragment.getString(R.string.np__menu_action_change_name),
            fragment.getResources().getDrawable(R.drawable.np__ic_dialog_change_name)));

        // Add the change avatar option
        items.add(new PlayerProfile(2, fragment.getString(R.string.np__menu_action_change_avatar),
            fragment.getResources().getDrawable(R.drawable.np__ic_dialog_change_avatar)));

        // Check if can play with friends
        if (!TournamentArgs.isExcluded() && Nextpeer.getInstance().isFacebookLoginAvailable()) {

            // Add the play with friends option
            items.add(new PlayerProfile(3, fragment.getString(R.string.np__tournament_results_random_menu_action_play_with_friends),
                fragment.getResources().getDrawable(R.drawable.np__ic_play_with_fb_friends_accept)));

        }

        // Add the report to support option
        items.add(new PlayerProfile(4, fragment.getString(R.string.np__menu_action_report_to_support),
            fragment.getResources().getDrawable(R.drawable.np__ic_dialog_report_to_support)));

        // Retrieve the actions
        final PlayerSession session = EntrypointManager.getInstance().getProfile();
        // Session actions are placed among the fixed items by their 1-based position. With no
        // session (a profile fetch in progress) the menu has none.
        final Iterable<SessionAction> actions = (null != session) ? session.controller.getActions() : new ArrayList<SessionAction>();
        for (final SessionAction action : actions) {

            // Example: with 4 fixed items, position 2 gives index 1, between change name and
            // change avatar.
            final int position = action.getPosition() - 1;
            final TitledActionItem actionItem = new TitledActionItem(action.getTitle(),
                    fragment.getResources().getDrawable(R.drawable.np__ic_transparent_overflow),
                    action.getSubtitle(), action.getActionType());

            // Check the position
            if (position > items.size()) {
                // A position past the end appends; with 4 items, position 9 gives index 8 and the
                // action goes last.
                items.add(actionItem);
            } else {
                items.add(position, actionItem);
            }

        }
        // Create the popup
        final VerticalActionPopup popup = new VerticalActionPopup(Nextpeer.getInstance().getContext());

        // Add the items
        popup.addActionItems(items);

        // Register for clicks
        popup.setOnItemClickListener(new VerticalActionPopup.ItemClickListener() {
            // resourceId is the action id from the list above. For session actions, id is used to
            // index items, so it must follow the order in which the items were added.
            @Override
            public void onItemClick(final int id, final int resourceId) {
                if (1 == resourceId) {

                    // Handle the action
                    fragment.showChangeName();

                } else if (2 == resourceId) {

                    // Check if a dialog is showing, don't show yet
                    if (!fragment.dialogShowing) {

                        // Mark that the dialog is showing
                        fragment.dialogShowing = true;

                        // Show now
                        final ChangeAvatarDialogFragment dialog = new ChangeAvatarDialogFragment();
                        // The avatar dialog shares the dialogShowing guard with the name dialog,
                        // so only one of them is up at a time.
                        dialog.setListener(fragment);
                        dialog.show(fragment.getFragmentManager(), "NPUIChangeAvatarDialogFragment");

                    }

                } else if (4 == resourceId) {

                    // Open the support request
                    fragment.startActivity(SupportRequestIntent.create());

                } else if (3 == resourceId) {

                    // Log the analytics event
                    Analytics.logEvent("NPA_TOURNAMENT_RESULTS_RANDOM_ACTION_PLAY_WITH_FRIENDS");

                    // Try and trigger the session
                    fragment.bindSession();

                } else if (5 == resourceId) {

                    // Handle the action
                    final TitledActionItem item = (TitledActionItem) items.get(id);

                    // Log the event
                    Analytics.logEvent(item.subtitle);

                    // Show the dialog for the session action
                    new WebAuthDialog.GenericDialogBuilder(fragment.getActivity(), item.title).build().show();

                }
            }
        });

        return popup;
    }

}
