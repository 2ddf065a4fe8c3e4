/*
 * Drives the UI's navigation inside one container: screens are swapped by loadRootFragment, which
 * replaces the fragment tagged NPRootFragment and adds the change to the back stack, so
 * findRootFragment reads whichever screen is on top. Flows that need a fresh profile store their
 * goal in TournamentArgs extras and show login; onUserLoaded then pops login and resumes from
 * those extras. Create, forfeit and archive requests are held in two pending fields, so a newer
 * request or resetState cancels the older one. Closing the whole UI goes through dismissRoot or
 * resetState to the DismissListener.
 */
package com.pelverix.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every screen's listener interface is implemented here, so each fragment reports its user actions
 * to this one object; getSupportedDelegate hands out this same instance for all known screen
 * types.
 */
final class MainFragmentController implements
    BaseFragment.Listener,
    AlertDialogFragment.AlertDialogListener,
    CurrentMatchesFragment.MatchSelectListener,
    HomeFragment.HomeListener,
    InviteFriendsFragment.InviteFriendsListener,
    MatchNotFoundFragment.MatchNotFoundListener,
    TournamentDisconnectFragment.DisconnectListener,
    TournamentLoadingFriendsFragment.TournamentLoadingListener,
    TournamentLoadingRandomFragment.TournamentLoadingListener,
    TournamentResultsFriendsFragment.TournamentResultsFriendsListener,
    TournamentResultsRandomFragment.TournamentResultsRandomListener,
    TournamentSelectionFragment.TournamentSelectionListener,
    UserCustomizeFragment.UserCustomizeListener,
    UserProfileFragment.UserProfileListener {

    /**
     * Receives the request to close the whole UI. dismissRoot passes false when a tournament is
     * starting or cannot be started from extras, and true for user closes and errors; resetState
     * passes true.
     */
    interface DismissListener {
        public void onShouldDismiss(boolean shouldAnimate);
    }

    private DismissListener dismissListener = null;

    /**
     * Hosts the back stack that findRootFragment, loadRootFragment and the pop helpers all read
     * and change.
     */
    private FragmentManager fragmentManager = null;
    /**
     * Built lazily by createFriendsMatch from the root fragment's activity and reused while
     * non-null; each create, forfeit and archive callback dismisses it and sets it back to null.
     */
    private ProgressDialog loadingDialog = null;
    /**
     * Create-match request in flight: cancelled before a new one is sent and by resetState, and
     * cleared in both of its callbacks.
     */
    private PendingRequest pendingCreateRequest = null;
    /**
     * Forfeit or archive request in flight; only one is held, so starting either cancels the one
     * before.
     */
    private PendingRequest pendingMatchRequest = null;

    public MainFragmentController(FragmentManager fragmentManager, DismissListener listener) {
        this.fragmentManager = fragmentManager;
        this.dismissListener = listener;
    }

    /**
     * Acts only when the container has no root screen, so an open UI is not restarted;
     * notifyAppear runs after the login screen is queued.
     */
    public final void showLoginIfNeeded() {
        final BaseFragment root = this.findRootFragment();
        if (root == null) {
            this.showLogin();
            Nextpeer.getInstance().notifyAppear();
        }
    }

    /**
     * Passes true so an unknown match is sent through login to fetch the profile again, rather
     * than straight to the not-found screen.
     */
    public final void openMatch(int matchId) {
        Nextpeer.getInstance().notifyAppear();
        this.openMatchById(matchId, true);
    }

    /**
     * Loads only into an empty container and, like showLoginIfNeeded, reports the appearance after
     * queuing the screen.
     */
    public final void showDisconnectIfNeeded() {
        final BaseFragment root = this.findRootFragment();
        if (root == null) {
            this.loadRootFragment(ScreenType.TournamentDisconnect, null);
            Nextpeer.getInstance().notifyAppear();
        }
    }

    /**
     * NONE is ignored; any other state travels in the args to UserCustomizeFragment, which is
     * pushed over whatever screen is on top.
     */
    public final void showCustomize(InteractionState interactionState) {
        if (interactionState == InteractionState.NONE) {
            return;
        }
        Bundle args = TournamentArgs.addInteractionState(interactionState, new Bundle());
        this.loadRootFragment(ScreenType.UserCustomize, args);
    }

    /**
     * Runs only when no root screen exists yet. A random tournament opens its results, with Home
     * first when TournamentArgs asks for it and customize after when the stored next interaction
     * is TOURNAMENT_RESULTS; a friends tournament with a match id goes through login so
     * onUserLoaded shows that match. Every other case, including a missing type or a friends type
     * without a match id, ends in showDisconnectIfNeeded.
     */
    public final void handleLaunchExtras() {
        final BaseFragment root = this.findRootFragment();
        if (root != null) {
            return;
        }
        boolean didStart = false;
        if (TournamentArgs.hasExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE")) {
            Nextpeer.getInstance().notifyAppear();

            final String tournamentType = (String) TournamentArgs.getExtraValue("EXTRA_INFO_KEY_TOURNAMENT_TYPE");
            // Home is pushed before the results so it sits beneath them on the back stack.
            if (TournamentArgs.shouldShowHome()) {
                this.loadRootFragment(ScreenType.Home, null);
            }
            if (tournamentType != null) {
                if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM")) {
                    this.loadRootFragment(ScreenType.TournamentResultsRandom, null);
                    // Show tournament results
                    if (PreferenceStore.loadNextInteractionState() == InteractionState.TOURNAMENT_RESULTS) {
                        this.showCustomize(InteractionState.TOURNAMENT_RESULTS);
                    }
                    didStart = true;
                }
                else if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS")) {
                    if (TournamentArgs.hasExtra("EXTRA_INFO_KEY_MATCH_ID")) {
                        // The tournament's end left the profile stale: login fetches it, then
                        // onUserLoaded shows the match's results
                        TournamentArgs.putExtra("EXTRA_INFO_KEY_SHOW_MATCH_DETAILS", TournamentArgs.getExtraValue("EXTRA_INFO_KEY_MATCH_ID"));
                        this.showLogin();
                        didStart = true;
                    }
                }
            }
        }

        // didStart is set only by the two handled branches above, so every other path falls back
        // here.
        if (!didStart) {
            this.showDisconnectIfNeeded();
        }
    }

    /**
     * Cancels and clears both pending requests, lets the root screen prepare its removal, and
     * closes the UI only when one back-stack entry is left. The loading dialog's cancel listener
     * also calls this.
     */
    public final void resetState() {
        if (this.pendingCreateRequest != null) {
            RequestManager.getInstance().cancel(this.pendingCreateRequest);
            this.pendingCreateRequest = null;
        }
        if (this.pendingMatchRequest != null) {
            RequestManager.getInstance().cancel(this.pendingMatchRequest);
            this.pendingMatchRequest = null;
        }
        final BaseFragment root = this.findRootFragment();
        if (root != null) {
            root.prepareRemoval();
        }
        // With a single entry the root is the only pushed screen, so an animated close is
        // requested; with more entries, or a null listener, the stack is left as it is.
        if (this.fragmentManager.getBackStackEntryCount() == 1 && this.dismissListener != null) {
            this.dismissListener.onShouldDismiss(true);
        }
    }

    /**
     * Forwards a pause to the top screen; does nothing with an empty container.
     */
    public final void pauseRootFragment() {
        final BaseFragment root = this.findRootFragment();
        if (root != null) {
            root.pause();
        }
    }

    /**
     * Returns true when there is no root screen; otherwise the top screen decides through
     * allowsBackPress.
     */
    public final boolean handleBackPressed() {
        final BaseFragment root = this.findRootFragment();
        if (root == null) {
            return true;
        }
        return root.allowsBackPress();
    }

    /**
     * Releases the top screen's resources before notifying the listener. TournamentArgs extras are
     * wiped only on an animated close; a non-animated close, used when a tournament starts, keeps
     * them.
     */
    private void dismissRoot(final boolean shouldAnimate) {
        final BaseFragment root = this.findRootFragment();
        if (root != null) {
            root.clearResources();
        }
        if (shouldAnimate) {
            TournamentArgs.clearExtras();
        }
        if (this.dismissListener != null) {
            this.dismissListener.onShouldDismiss(shouldAnimate);
        }
    }

    /**
     * Every screen is added under the same tag, so this returns the one on top; a missing fragment
     * or one that is not a BaseFragment gives null, which callers treat as an empty container.
     */
    private BaseFragment findRootFragment() {
        final Fragment fragment = this.fragmentManager.findFragmentByTag("NPRootFragment");
        if (fragment == null || !(fragment instanceof BaseFragment)) {
            return null;
        }
        return (BaseFragment) fragment;
    }

    /**
     * Builds the fragment for the screen type, releases the outgoing root's resources, then
     * replaces the container's content under the shared tag and records the transaction on the
     * back stack, so a pop brings the previous screen back.
     */
    private void loadRootFragment(final ScreenType screenType, final Bundle args) {
        Logger.logDebug("loadRootFragment " + screenType);

        BaseFragment fragment = null;

        switch (screenType) {
        case Home:
            fragment = new HomeFragment();
            break;
        case TournamentSelection:
            fragment = new TournamentSelectionFragment();
            break;
        case TournamentLoadingRandom:
            fragment = new TournamentLoadingRandomFragment();
            break;
        case TournamentLoadingFriends:
            fragment = new TournamentLoadingFriendsFragment();
            break;
        case TournamentResultsRandom:
            fragment = new TournamentResultsRandomFragment();
            break;
        case TournamentResultsFriends:
            fragment = new TournamentResultsFriendsFragment();
            break;
        case UserLogin:
            fragment = new UserProfileFragment();
            break;
        case InviteFBFriends:
            fragment = new InviteFriendsFragment();
            break;
        case TournamentDisconnect:
            fragment = new TournamentDisconnectFragment();
            break;
        case CurrentMatches:
            fragment = new CurrentMatchesFragment();
            break;
        case MatchNotFound:
            fragment = new MatchNotFoundFragment();
            break;
        case UserCustomize:
            fragment = new UserCustomizeFragment();
            break;
        // Unknown, or any type without a case, leaves fragment null and ends in the exception
        // below.
        default:
            break;
        }

        if (fragment == null) {
            throw new IllegalArgumentException("loadRootFragmentType doesn't support fragment type " + screenType.name());
        }

        // Resources are released even though the outgoing screen stays on the back stack and can
        // be shown again by a pop.
        final BaseFragment root = this.findRootFragment();
        if (root != null) {
            root.clearResources();
        }

        // With null args no bundle is set, so getArguments on that screen returns null.
        if (args != null) {
            fragment.setArguments(args);
        }

        final FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        // Enter and exit slide left when pushing; the last two slide right when the back stack is
        // popped.
        transaction.setCustomAnimations(
            R.anim.np__slide_in_left,
            R.anim.np__slide_out_left,
            R.anim.np__slide_in_right,
            R.anim.np__slide_out_right);
        transaction.replace(R.id.np__main_fragment_container, fragment, "NPRootFragment");
        // A null name means entries are removed one at a time, as popRootFragment and
        // clearBackStackToRoot do.
        transaction.addToBackStack(null);
        // commit only schedules the transaction; two loads in a row, such as Home then results,
        // run in the order queued.
        transaction.commit();

        // Logged as displayed once the transaction is queued, not when it has run.
        fragment.logDisplay();
    }

    /**
     * Pops only when a root screen exists, releasing its resources first; popBackStack is queued
     * rather than run at once, unlike the loop in clearBackStackToRoot.
     */
    private void popRootFragment() {
        final BaseFragment root = this.findRootFragment();
        if (root != null) {
            root.clearResources();
            this.fragmentManager.popBackStack();
        }
    }

    /**
     * Without a current tournament the picker is shown with the random type stored, and
     * onTournamentSelected continues through startTournamentFromExtras; otherwise loading starts
     * directly.
     */
    private void startRandomTournament() {
        final Tournament tournament = TournamentArgs.getTournament();
        if (tournament == null) {
            TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
            this.loadRootFragment(ScreenType.TournamentSelection, null);
        }
        else {
            this.loadRandomTournament(tournament);
        }
    }

    private void showInviteFriends() {
        this.loadRootFragment(ScreenType.InviteFBFriends, null);
    }

    /**
     * Chooses how to start the picked tournament from the stored extras. Example: type
     * WITH_FRIENDS and MATCH_ID 42 loads the friends tournament for match 42; WITH_FRIENDS with
     * only MATCH_FRIENDS creates a new match for those friends; WITH_RANDOM starts random loading.
     * Any other combination logs and closes the UI without animation, so the extras are not
     * cleared.
     */
    private void startTournamentFromExtras(Tournament tournament) {
        boolean didStart = false;
        if (TournamentArgs.hasExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE")) {
            // Get the tournament type
            final String tournamentType = (String) TournamentArgs.getExtraValue("EXTRA_INFO_KEY_TOURNAMENT_TYPE");
            if (tournamentType != null) {
                if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM")) {
                    this.loadRandomTournament(tournament);
                    didStart = true;
                }
                else if (tournamentType.equals("EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS")) {
                    // MATCH_ID is checked before MATCH_FRIENDS, so a stored match id wins;
                    // onFriendsSelected removes it before storing friends, which lets the
                    // friends-list branch be reached.
                    if (TournamentArgs.hasExtra("EXTRA_INFO_KEY_MATCH_ID")) {
                        // Load the tournament fragment with the relevent data
                        this.loadFriendsTournament(tournament, (Integer) TournamentArgs.getExtraValue("EXTRA_INFO_KEY_MATCH_ID"));
                        didStart = true;
                    }
                    else if (TournamentArgs.hasExtra("EXTRA_INFO_KEY_MATCH_FRIENDS")) {
                        // The cast is unchecked; the value is the collection that
                        // onFriendsSelected stored.
                        this.createFriendsMatch((Collection<FriendList.Friend>) TournamentArgs.getExtraValue("EXTRA_INFO_KEY_MATCH_FRIENDS"), tournament);
                        didStart = true;
                    }
                    else {
                        Logger.logError("startTournamentByExtraInfo could not find the match id or friends list");
                    }
                }
            }
        }
        if (!didStart) {
            Logger.logError("startTournamentByExtraInfo could not find the relevent data to load the selected tournament item. Dismiss UI");
            this.dismissRoot(false);
        }
    }

    /**
     * A login screen still on top is popped first, so the loading screen replaces the screen
     * beneath it instead of stacking above login.
     */
    private void loadRandomTournament(Tournament tournament) {
        // Pop from back stack
        final BaseFragment root = this.findRootFragment();
        if (root != null && root instanceof UserProfileFragment) {
            this.popRootFragment();
        }

        // Stored so later readers of the extras, such as startTournamentFromExtras, see a random
        // tournament.
        TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");

        Bundle args = TournamentArgs.addTournament(tournament, new Bundle());
        this.loadRootFragment(ScreenType.TournamentLoadingRandom, args);
    }

    /**
     * Shows the not-found screen unless the session profile holds the match. The extras are
     * rewritten so MATCH_ID replaces MATCH_FRIENDS; a later startTournamentFromExtras then takes
     * the match-id branch instead of creating another match.
     */
    private void loadFriendsTournament(Tournament tournament, final int matchId) {
        if (!MainFragmentController.isMatchAvailable(matchId)) {
            this.showMatchNotFound();
            return;
        }
        // Pop from back stack
        final BaseFragment root = this.findRootFragment();
        if (root != null && root instanceof UserProfileFragment) {
            this.popRootFragment();
        }

        TournamentArgs.removeExtra("EXTRA_INFO_KEY_MATCH_FRIENDS");
        TournamentArgs.putExtra("EXTRA_INFO_KEY_MATCH_ID", matchId);
        TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS");

        Bundle args = TournamentArgs.addTournament(tournament, new Bundle());
        TournamentArgs.addMatchId(matchId, args);

        this.loadRootFragment(ScreenType.TournamentLoadingFriends, args);
    }

    /**
     * The login screen is UserProfileFragment; onUserLoaded pops it once the user is loaded.
     */
    private void showLogin() {
        this.loadRootFragment(ScreenType.UserLogin, null);
    }

    /**
     * Loads results for the id, then pushes customize above them when the next stored interaction
     * is TOURNAMENT_RESULTS, so customize is what shows first.
     */
    private void showFriendsResults(final int matchId) {
        Bundle args = TournamentArgs.addMatchId(matchId, new Bundle());
        this.loadRootFragment(ScreenType.TournamentResultsFriends, args);
        if (PreferenceStore.loadNextInteractionState() == InteractionState.TOURNAMENT_RESULTS) {
            this.showCustomize(InteractionState.TOURNAMENT_RESULTS);
        }
    }

    /**
     * Shows a progress dialog, replaces any pending create request, and sends the friends' ids
     * with the tournament. A success with a non-zero matchId makes sure the profile holds the
     * match, pops the picker if it is on top, and loads the friends tournament; any other result
     * shows the error dialog with this controller as its listener.
     */
    private void createFriendsMatch(final Collection<FriendList.Friend> friends, final Tournament tournament) {
        final String text = Nextpeer.getInstance().getContext().getString(R.string.np__invite_fb_friends_creating_match);
        // The dialog is built once and reused; without an activity on the root screen none is
        // made, and the request is still sent with no dialog.
        if (this.loadingDialog == null) {
            BaseFragment fragment = this.findRootFragment();
            FragmentActivity activity = null;
            if (fragment != null) {
                activity = fragment.getActivity();
            }
            if (activity != null) {
                this.loadingDialog = new ProgressDialog(fragment.getActivity());
                this.loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable by the user, so the cancel listener runs only if cancel() is
                // called in code.
                this.loadingDialog.setCancelable(false);
                this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MainFragmentController.this.resetState();
                    }
                });
            }
            else {
                Logger.logError("showLoading failed - Could not extract the activity from the current fragment, could not create the dialog");
            }
        }
        if (this.loadingDialog != null) {
            this.loadingDialog.setMessage(text);
            this.loadingDialog.show();
        }

        // Only one create request is tracked; a newer one cancels the older.
        if (this.pendingCreateRequest != null) {
            RequestManager.getInstance().cancel(this.pendingCreateRequest);
            this.pendingCreateRequest = null;
        }

        List<String> playerIds = new ArrayList<String>();
        for (FriendList.Friend player: friends) {
            playerIds.add(player.id);
        }

        this.pendingCreateRequest = RequestManager
            .getInstance()
            .createMatch(playerIds, tournament, new RequestCallback() {

            @Override
            public void onSuccess(final String result) {
                try {
                    JsonElement element = new JsonParser().parse(result);
                    if (element instanceof JsonObject) {
                        final JsonObject innerObject = element.getAsJsonObject();
                        // 0 stands for a missing id: a response with no matchId key, or with 0 as
                        // its value, gets the error dialog.
                        int matchId = 0;
                        if (innerObject.has("matchId")) {
                            matchId = innerObject.get("matchId").getAsInt();
                        }

                        if (matchId == 0) {
                            Logger.logError("Create match failed - could not extract matchId from valid request");
                            final AlertDialogFragment dialog = AlertDialogFragment.create(R.drawable.np__ic_dialog_error, R.string.np__dialog__failed_to_create_match_title, R.string.np__dialog_alert_error_connectivity_description);
                            dialog.setListener(MainFragmentController.this);
                            dialog.show(MainFragmentController.this.fragmentManager, "NPUIAlertDialogFragment");
                        }
                        else {
                            final PlayerSession profile = EntrypointManager.getInstance().getProfile();
                            TournamentMatch match = profile.findMatch(matchId);
                            // A match not yet in the profile is built locally, so isMatchAvailable
                            // in loadFriendsTournament finds it and the loading screen is reached
                            // rather than not-found.
                            if (match == null) {
                                ArrayList<NPTournamentMatchPlayer> matchPlayers = new ArrayList<NPTournamentMatchPlayer>();
                                for (FriendList.Friend player: friends) {
                                    matchPlayers.add(new NPTournamentMatchPlayer(
                                        -999,
                                        -999,
                                        NPTournamentMatchPlayer.NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeInvited,
                                        player.name,
                                        player.id,
                                        player.imageUrl,
                                        false));
                                }
                                // The current user is added last with Created status, after every
                                // invited friend.
                                matchPlayers.add(new NPTournamentMatchPlayer(
                                    -999,
                                    -999,
                                    NPTournamentMatchPlayer.NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeCreated,
                                    profile.profileInfo.getName(),
                                    profile.profileInfo.userId,
                                    profile.profileInfo.getImageUrl(),
                                    false));
                                // Takes its limit and public id from the tournament and starts in
                                // the Open status.
                                match = new TournamentMatch(
                                    profile.profileInfo.userId,
                                    matchId,
                                    tournament.getLimit(),
                                    TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen.getValue(),
                                    matchPlayers,
                                    tournament.getPublicId());
                                profile.addMatch(match);
                            }

                            // Pop from back stack
                            final BaseFragment root = MainFragmentController.this.findRootFragment();
                            // The tournament picker is popped when it is on top, so loading
                            // replaces the screen beneath it.
                            if (root != null && root instanceof TournamentSelectionFragment) {
                                MainFragmentController.this.popRootFragment();
                            }

                            MainFragmentController.this.loadFriendsTournament(tournament, matchId);
                        }
                    }
                    else {
                        Logger.logError("Create match failed - could not parse the JSON request");
                        final AlertDialogFragment dialog = AlertDialogFragment.create(R.drawable.np__ic_dialog_error, R.string.np__dialog__failed_to_create_match_title, R.string.np__dialog_alert_error_connectivity_description);
                        dialog.setListener(MainFragmentController.this);
                        dialog.show(MainFragmentController.this.fragmentManager, "NPUIAlertDialogFragment");
                    }
                }
                catch (Exception exception) {
                    Logger.logError("Create match failed parsing with error: " + exception);
                    final AlertDialogFragment dialog = AlertDialogFragment.create(R.drawable.np__ic_dialog_error, R.string.np__dialog__failed_to_create_match_title, R.string.np__dialog_alert_error_connectivity_description);
                    dialog.setListener(MainFragmentController.this);
                    dialog.show(MainFragmentController.this.fragmentManager, "NPUIAlertDialogFragment");
                }

                // Reached after every branch above, so the dialog is closed and the pending field
                // cleared whatever the response held.
                if (MainFragmentController.this.loadingDialog != null) {
                    MainFragmentController.this.loadingDialog.dismiss();
                    MainFragmentController.this.loadingDialog = null;
                }
                MainFragmentController.this.pendingCreateRequest = null;
            }

            // The dialog and pending field are cleared before the same error dialog is shown.
            @Override
            public void onFailure(final Throwable exception, String result) {
                Logger.logError("Create match failed with error: " + exception);

                if (MainFragmentController.this.loadingDialog != null) {
                    MainFragmentController.this.loadingDialog.dismiss();
                    MainFragmentController.this.loadingDialog = null;
                }
                MainFragmentController.this.pendingCreateRequest = null;
                final AlertDialogFragment dialog = AlertDialogFragment.create(R.drawable.np__ic_dialog_error, R.string.np__dialog__failed_to_create_match_title, R.string.np__dialog_alert_error_connectivity_description);
                dialog.setListener(MainFragmentController.this);
                dialog.show(MainFragmentController.this.fragmentManager, "NPUIAlertDialogFragment");
            }
        });
    }

    /**
     * For a known match, results are shown, with Home beneath them only when they are the first
     * screen. For an unknown match, either login is shown with the id kept under
     * SHOW_MATCH_DETAILS, or the not-found screen is. onUserLoaded reads that id back with false,
     * so it cannot loop back to login.
     */
    private void openMatchById(final int matchId, boolean shouldShowLogin) {
        if (MainFragmentController.isMatchAvailable(matchId)) {
            BaseFragment root = this.findRootFragment();
            if (root == null && TournamentArgs.shouldShowHome()) {
                this.loadRootFragment(ScreenType.Home, null);
            }
            this.showFriendsResults(matchId);
            return;
        }

        if (shouldShowLogin) {
            // Keep the match id so its details can be shown after login
            if (EntrypointManager.getInstance() != null) {
                PlayerSession profile = EntrypointManager.getInstance().getProfile();
                if (profile != null) {
                    // Cleared only when the manager and profile exist; a null at either step skips
                    // the clearing, but login still follows.
                    profile.clearMatches();
                }
            }
            TournamentArgs.putExtra("EXTRA_INFO_KEY_SHOW_MATCH_DETAILS", matchId);
            this.showLogin();
        }
        else {
            this.showMatchNotFound();
        }
    }

    /**
     * Home is put beneath the not-found screen only when the container is empty and TournamentArgs
     * asks for Home.
     */
    private void showMatchNotFound() {
        BaseFragment root = this.findRootFragment();
        if (root == null && TournamentArgs.shouldShowHome()) {
            this.loadRootFragment(ScreenType.Home, null);
        }
        this.loadRootFragment(ScreenType.MatchNotFound, null);
    }

    /**
     * True only when a session exists and is not missing, a profile exists, and that profile holds
     * the match; a null at any step returns false instead of throwing.
     */
    private static boolean isMatchAvailable(final int matchId) {
        if (SessionManager.getInstance() != null && !SessionManager.getInstance().isSessionMissing()) {
            if (EntrypointManager.getInstance() != null) {
                PlayerSession profile = EntrypointManager.getInstance().getProfile();
                if (profile != null) {
                    TournamentMatch match = profile.findMatch(matchId);
                    if (match != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pops every entry synchronously, releasing each top screen's resources before its pop, so
     * findRootFragment sees each screen in turn; then login becomes the only screen.
     */
    private void clearBackStackToRoot() {
        // Pop all fragments from the back stack
        while (this.fragmentManager.getBackStackEntryCount() > 0) {
            final BaseFragment root = this.findRootFragment();
            if (root != null) {
                root.clearResources();
            }
            // popBackStackImmediate runs the pop now, so the count and the tagged fragment are
            // current on the next loop pass.
            this.fragmentManager.popBackStackImmediate();
        }

        // Load the root fragment as the login fragment
        this.showLogin();
    }

    /**
     * The random type is set before starting; if no tournament is chosen yet,
     * startRandomTournament stores it again and shows the picker.
     */
    @Override
    public void onRandomRequested() {
        TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
        this.startRandomTournament();
    }

    @Override
    public void onFriendsRequested() {
        this.showInviteFriends();
    }

    @Override
    public void showCurrentMatches() {
        this.loadRootFragment(ScreenType.CurrentMatches, null);
    }

    /**
     * Logs out first, then swaps the current screen for login by popping it and pushing the login
     * screen.
     */
    @Override
    public void onExitRequested() {
        Nextpeer.getInstance().logout();

        this.popRootFragment();
        this.showLogin();
    }

    /**
     * Pops login and resumes by priority: a stored play-again tournament, then a stored match to
     * show, then the default start. removeExtra returns the value and deletes the key, so each
     * stored request is resumed once.
     */
    @Override
    public void onUserLoaded() {
        this.popRootFragment();
        // Resume the request stored in the extras, if any
        if (TournamentArgs.hasExtra("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN")) {
            this.startTournamentFromExtras((Tournament) TournamentArgs.removeExtra("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN"));
        }
        else if (TournamentArgs.hasExtra("EXTRA_INFO_KEY_SHOW_MATCH_DETAILS")) {
            this.openMatchById((Integer) TournamentArgs.removeExtra("EXTRA_INFO_KEY_SHOW_MATCH_DETAILS"), false);
        }
        else {
            // Home when TournamentArgs asks for it, otherwise straight into a random tournament;
            // customize is then pushed over either on the first interaction.
            if (TournamentArgs.shouldShowHome()) {
                this.loadRootFragment(ScreenType.Home, null);
            }
            else {
                this.startRandomTournament();
            }

            if (PreferenceStore.loadNextInteractionState() == InteractionState.FIRST_INTERACTION) {
                this.showCustomize(InteractionState.FIRST_INTERACTION);
            }
        }
    }

    @Override
    public void onUserError() {
        // Closes the UI with animation, which also clears the extras.
        this.dismissRoot(true);
    }

    @Override
    public void onErrorDismissed() {
        this.dismissRoot(true);
    }

    /**
     * Closed without animation so the TournamentArgs extras stay in place.
     */
    @Override
    public void onTournamentStarted() {
        this.dismissRoot(false);
    }

    /**
     * The chosen tournament is started with whatever type, match id or friends the extras hold.
     */
    @Override
    public void onTournamentSelected(final Tournament tournament) {
        this.startTournamentFromExtras(tournament);
    }

    /**
     * An Open match is forfeited, any other status archived. Either way the single pending match
     * request is replaced; on success the match leaves the profile and navigation resets to login,
     * while on failure only the dialog and pending field are cleared.
     */
    @Override
    public void onMatchArchiveOrForfeit(final TournamentMatch match) {
        if (match == null) {
            return;
        }

        if (match.getStatus() == TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen) {
            // Forfeiting a match
            if (this.pendingMatchRequest != null) {
                RequestManager.getInstance().cancel(this.pendingMatchRequest);
                this.pendingMatchRequest = null;
            }

            if (match != null) {
                // Copied out so the callback can remove the match from the profile by id.
                final int matchId = match.matchId;
                this.pendingMatchRequest = RequestManager
                        .getInstance()
                        .forfeitMatch(match, new RequestCallback() {

                    @Override
                    public void onSuccess(String result) {
                        Logger.logDebug("Forfeit match successfully");

                        // Also closes a create-match progress dialog if one is still showing.
                        if (MainFragmentController.this.loadingDialog != null) {
                            MainFragmentController.this.loadingDialog.dismiss();
                            MainFragmentController.this.loadingDialog = null;
                        }
                        MainFragmentController.this.pendingMatchRequest = null;

                        final PlayerSession profile = EntrypointManager.getInstance().getProfile();
                        profile.removeMatch(matchId);

                        // The stack is rebuilt from login after the match is gone from the
                        // profile.
                        MainFragmentController.this.clearBackStackToRoot();
                    }

                    @Override
                    public void onFailure(Throwable throwable, String message) {
                        Logger.logError("Forfeit match failed with error: " + throwable);

                        if (MainFragmentController.this.loadingDialog != null) {
                            MainFragmentController.this.loadingDialog.dismiss();
                            MainFragmentController.this.loadingDialog = null;
                        }
                        MainFragmentController.this.pendingMatchRequest = null;
                    }
                });
            }
        }
        else {
            // Archiving a match
            if (this.pendingMatchRequest != null) {
                RequestManager.getInstance().cancel(this.pendingMatchRequest);
                this.pendingMatchRequest = null;
            }

            final int matchId = match.matchId;
            this.pendingMatchRequest = RequestManager
                    .getInstance()
                    .archiveMatch(match, new RequestCallback() {

                        @Override
                        public void onSuccess(String result) {
                            Logger.logError("Archive match successfully");

                            if (MainFragmentController.this.loadingDialog != null) {
                                MainFragmentController.this.loadingDialog.dismiss();
                                MainFragmentController.this.loadingDialog = null;
                            }
                            MainFragmentController.this.pendingMatchRequest = null;

                            final PlayerSession profile = EntrypointManager.getInstance().getProfile();
                            profile.removeMatch(matchId);

                            MainFragmentController.this.clearBackStackToRoot();
                        }

                        @Override
                        public void onFailure(Throwable throwable, String message) {
                            Logger.logError("Archive match failed with error: " + throwable);
                            if (MainFragmentController.this.loadingDialog != null) {
                                MainFragmentController.this.loadingDialog.dismiss();
                                MainFragmentController.this.loadingDialog = null;
                            }
                            MainFragmentController.this.pendingMatchRequest = null;
                        }
                    });
        }
    }

    @Override
    public void onFriendsTournamentStarted() {
        this.dismissRoot(false);
    }

    /**
     * Like the other close and error events, this ends in an animated close that clears the
     * extras.
     */
    @Override
    public void onFriendsErrorDismissed() {
        this.dismissRoot(true);
    }

    @Override
    public void onCloseRequested() {
        this.dismissRoot(true);
    }

    @Override
    public void onConfirmed() {
        this.dismissRoot(true);
    }

    /**
     * Drops every screen and starts again from login.
     */
    @Override
    public void onRootReset() {
        this.clearBackStackToRoot();
    }

    /**
     * Without a current tournament the friends are stored and the picker shown; MATCH_ID is
     * removed first, so startTournamentFromExtras takes the friends-list branch instead of an
     * older match id. With a tournament, the match is created now.
     */
    @Override
    public void onFriendsSelected(Collection<FriendList.Friend> friends) {
        // Make sure we have a tournament
        final Tournament tournament = TournamentArgs.getTournament();
        if (tournament == null) {
            // Load tournament selection
            TournamentArgs.removeExtra("EXTRA_INFO_KEY_MATCH_ID");
            TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS");
            TournamentArgs.putExtra("EXTRA_INFO_KEY_MATCH_FRIENDS", friends);
            this.loadRootFragment(ScreenType.TournamentSelection, null);
        }
        else {
            this.createFriendsMatch(friends, tournament);
        }
    }

    /**
     * Pops only when the invite-friends screen is on top; any other screen stays.
     */
    @Override
    public void onMatchesClosed() {
        BaseFragment fragment = this.findRootFragment();
        if (fragment != null && fragment instanceof InviteFriendsFragment) {
            this.popRootFragment();
        }
    }

    /**
     * The id is stored in the extras as well as passed in the results args.
     */
    @Override
    public void onMatchSelected(TournamentMatch match) {
        TournamentArgs.putExtra("EXTRA_INFO_KEY_MATCH_ID", match.matchId);
        this.showFriendsResults(match.matchId);
    }

    /**
     * Stores tournament, friends type and match id so onUserLoaded can resume after login. Does
     * nothing if no tournament has the match's key.
     */
    @Override
    public void onPlayAgainWithFriends(TournamentMatch match) {
        // Select a valid tournament for that match
        final PlayerSession profile = EntrypointManager.getInstance().getProfile();
        // Looks up the tournament by the match's tournamentId among the profile's tournaments.
        Tournament tournament = this.tournamentWithKey(profile, match.tournamentId);
        if (tournament == null) {
            Logger.logError("Could not find tournmanet with key " + match.tournamentId + " matchId: " + match.matchId);
            return;
        }

        // Remember the tournament and match to play again after login
        TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN", tournament);
        TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_FRIENDS");
        TournamentArgs.putExtra("EXTRA_INFO_KEY_MATCH_ID", match.matchId);
        // Cached matches are dropped before login, as openMatchById does for unknown matches.
        profile.clearMatches();
        this.showLogin();
    }

    /**
     * The current screen is swapped for invite-friends rather than left beneath it.
     */
    @Override
    public void onPlayWithFriendsRequested() {
        this.popRootFragment();
        this.showInviteFriends();
    }

    @Override
    public void onResultsErrorDismissed() {
        this.dismissRoot(true);
    }

    /**
     * Stores the current tournament as a random play-again for onUserLoaded after login.
     */
    @Override
    public void onReplayRequested() {
        // Remember the current tournament to replay it as a random tournament after login
        TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TO_PLAY_AGAIN", TournamentArgs.getCurrentTournament());
        TournamentArgs.putExtra("EXTRA_INFO_KEY_TOURNAMENT_TYPE", "EXTRA_INFO_VALUE_TOURNAMENT_IS_WITH_RANDOM");
        EntrypointManager.getInstance().getProfile().clearMatches();
        this.showLogin();
    }

    /**
     * Linear search returning the first tournament whose public id equals the key, or null when
     * the key is null or empty or nothing matches. Example: a null key skips the loop and returns
     * null.
     */
    private Tournament tournamentWithKey(final PlayerSession profile, final String tournamentKey) {
        Tournament tournament = null;
        if (!TextUtils.isEmpty(tournamentKey)) {
            for (Tournament t : profile.tournaments) {
                if (t.getPublicId().equals(tournamentKey)) {
                    tournament = t;
                    break;
                }
            }
        }
        return tournament;
    }

    /**
     * Finishing customize drops the whole stack and restarts from login.
     */
    @Override
    public void onCustomizeFinished() {
        this.clearBackStackToRoot();
    }

    /**
     * With one entry left, customize is the only screen, so the UI is closed with animation;
     * otherwise customize is popped to reveal the screen beneath.
     */
    @Override
    public void onCustomizeCancelled() {
        if (this.fragmentManager.getBackStackEntryCount() == 1) {
            this.dismissRoot(true);
        }
        else {
            this.popRootFragment();
        }
    }

    @Override
    public void onDialogDismissed(BaseDialogFragment dialog) {

    }

    /**
     * Every named screen type gets this controller; Unknown breaks out to the exception, as would
     * a ScreenType value without a case here.
     */
    @Override
    public final BaseFragment.Callback getSupportedDelegate(final ScreenType fragmentType) {
        switch (fragmentType) {
        case Home:
        case TournamentSelection:
        case TournamentLoadingRandom:
        case TournamentLoadingFriends:
        case TournamentResultsRandom:
        case TournamentResultsFriends:
        case InviteFBFriends:
        case TournamentDisconnect:
        case CurrentMatches:
        case MatchNotFound:
        case UserLogin:
        case UserCustomize:
            return this;
        case Unknown:
            break;
        }

        throw new IllegalArgumentException("The given fragmentType has not any supported delegate - " + fragmentType.toString());
    }
}
