/*
 * Drives the dashboard activity end to end under Robolectric against a local stub server. Each
 * test calls the library as a game would, opens the activity the library asked for, then waits for
 * the expected root fragment and clicks through it. setUp resets shared state, starts the server,
 * initializes the library with a listener that appends start, disappear and return to heard, and
 * calls Nextpeer.onStart. tearDown cancels any sign-in before stopping the server. Screens are
 * found by the tag NPRootFragment and by the dialog tags, and every wait goes through a
 * TestSupport.await condition.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard frame, driven from the game's calls against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private StubServer server;
	private NextpeerActivity activity;
	/**
	 * Records the listener callbacks in order, so tests can assert on their sequence.
	 */
	private final StringBuilder heard = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The extras map is static and outlives each test, so it is cleared here as well.
		TournamentArgs.clearExtras();
		server = StubServer.start();
		TestSupport.initialize(server, new NextpeerListener() {
			@Override
			public void onTournamentStart(NextpeerTournamentStartData data) { heard.append("start;"); }
			@Override
			public void onNextpeerDisappear() { heard.append("disappear;"); }
			@Override
			public void onNextpeerReturnToGame() { heard.append("return;"); }
		});
		Nextpeer.onStart();
	}

	@After
	public void tearDown() {
		if (TournamentService.getInstance() != null) {
			// Cancels any sign-in a test left running before the server it talks to stops.
			TournamentService.getInstance().cancelSignIn(true);
		}
		server.stop();
		TestSupport.reset();
	}

	/** Opens the activity the library last asked for. */
	private void opened() {
		// Takes the next queued start intent, so each call consumes one activity request. It fails
		// if the library asked for none.
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		activity = Robolectric.buildActivity(NextpeerActivity.class, intent).setup().get();
	}

	private Fragment find(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void awaitRoot(Class<?> screen) {
		TestSupport.await(() -> screen.isInstance(find("NPRootFragment")));
	}

	private void click(String tag, int id) {
		// Waits until the fragment exists and has a view, because screens appear only after the
		// previous step's work has run.
		TestSupport.await(() -> find(tag) != null && find(tag).getView() != null);
		find(tag).getView().findViewById(id).performClick();
		TestSupport.await(() -> true);
	}

	private void back(Class<?> screen) {
		activity.onBackPressed();
		awaitRoot(screen);
	}

	private String userId() {
		return SessionManager.getInstance().getCredentials().get("userId");
	}

	/** Creates an open match with the player's first friend, as the server records it; returns its id. */
	private int createMatch() {
		// login returns the profile; the match is created in that profile's first tournament.
		final PlayerSession profile = TestSupport.login();
		final String[] reply = new String[1];
		final RequestCallback callback = new RequestCallback() {
			public void onSuccess(String response) { reply[0] = response; }
			public void onFailure(Throwable error, String content) { reply[0] = "failure"; }
		};
		// Both requests share one callback. reply is cleared between them so that the second wait
		// sees only the second reply.
		RequestManager.getInstance().fetchFriends(callback);
		TestSupport.await(() -> reply[0] != null);
		final String friendId = new Gson().fromJson(reply[0], FriendList.class).friends.get(0).id;
		reply[0] = null;
		RequestManager.getInstance().createMatch(Collections.singletonList(friendId), profile.tournaments.get(0), callback);
		TestSupport.await(() -> reply[0] != null);
		// Marked stale so that the next profile fetch asks the server again and can see the match
		// just created.
		profile.refresh();
		return JsonParser.parseString(reply[0]).getAsJsonObject().get("matchId").getAsInt();
	}

	/** The path a push takes: the push service's start intent carries the match id, and onStart opens it. */
	private void openMatch(int matchId) {
		final Intent push = new Intent(RuntimeEnvironment.getApplication(), NextpeerPushService.class);
		push.putExtras(TournamentArgs.addMatchId(matchId, new Bundle()));
		Robolectric.buildService(NextpeerPushService.class, push).create().startCommand(0, 1);
		Nextpeer.onStart();
		// Advances the main looper by 500 ms so that posted work, such as request callbacks, runs
		// before the activity is built.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		opened();
	}

	@Test
	public void launchLogsInAGuestThenOpensHomeOrTheSelection() {
		Nextpeer.launch();
		opened();
		awaitRoot(HomeFragment.class);
		// The profile's user must be the same user the session manager holds after launch.
		assertEquals(userId(), EntrypointManager.getInstance().getProfile().profileInfo.userId);
		// A single back-stack entry shows that Home is the first screen, not stacked on another.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

		activity.finish();
		// With showHome off, launch skips Home and opens the tournament selection instead.
		Nextpeer.getNextpeerSettings().showHome = false;
		Nextpeer.launch();
		opened();
		awaitRoot(TournamentSelectionFragment.class);
	}

	@Test
	public void tappingTheTitleShowsThePoweredByDialogAndOkClosesIt() {
		// The host game's icon; the dialog shows the game row only with one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(RuntimeEnvironment.getApplication().getPackageName(), new ColorDrawable());
		Nextpeer.launch();
		opened();
		activity.findViewById(R.id.np__activity_title).performClick();
		TestSupport.await(() -> find("NPUIPoweredByDialog") != null && find("NPUIPoweredByDialog").getView() != null);
		final CharSequence label = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo());
		// The dialog's game name must match the host application's label.
		assertEquals(label.toString(), ((TextView) find("NPUIPoweredByDialog").getView().findViewById(R.id.np__powered_by_dialog_game_name)).getText().toString());
		click("NPUIPoweredByDialog", R.id.np__powered_by_dialog_button_confirm);
		TestSupport.await(() -> find("NPUIPoweredByDialog") == null);
	}

	@Test
	public void launchWithTheServerDownShowsTheConnectivityAlertAndOkCloses() {
		// Stopping the server before launch makes the first request fail.
		server.stop();
		Nextpeer.launch();
		opened();
		click("NPUIAlertDialogFragment", R.id.np__dialog_question_button_positive);
		TestSupport.await(activity::isFinishing);
		// The listener must have heard that the dashboard disappeared and then that control
		// returned to the game, in that order and as the last two events.
		assertTrue(heard.toString(), heard.toString().endsWith("disappear;return;"));
	}

	@Test
	public void loginWithASessionTheServerRefusesRegistersANewGuest() {
		TestSupport.login();
		final String refused = userId();
		// The server refuses an expired token, so launch must register a different guest.
		SessionManager.getInstance().setSessionToken("expired");
		Nextpeer.launch();
		opened();
		awaitRoot(HomeFragment.class);
		assertNotEquals(refused, userId());
	}

	@Test
	public void friendsThatCannotBeFetchedAlertAndOkGoesBack() {
		Nextpeer.launch();
		opened();
		awaitRoot(HomeFragment.class);
		// Stopped only after Home is shown, so that only the friends fetch fails.
		server.stop();
		click("NPRootFragment", R.id.np__home_button_play_with_friends);
		awaitRoot(InviteFriendsFragment.class);
		click("NPUIAlertDialogFragment", R.id.np__dialog_question_button_positive);
		awaitRoot(HomeFragment.class);
	}

	@Test
	public void homeOpensEachOfItsScreensAndExitLogsInAgain() {
		Nextpeer.launch();
		opened();
		awaitRoot(HomeFragment.class);

		click("NPRootFragment", R.id.np__home_button_play_random);
		awaitRoot(TournamentSelectionFragment.class);
		back(HomeFragment.class);

		click("NPRootFragment", R.id.np__home_button_play_with_friends);
		awaitRoot(InviteFriendsFragment.class);
		final ListView friends = (ListView) find("NPRootFragment").getView().findViewById(R.id.np__invite_friends_list);
		// Waits for at least one friend row, which shows the friends request completed.
		TestSupport.await(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
		back(HomeFragment.class);

		click("NPRootFragment", R.id.np__home_button_current_matches);
		awaitRoot(CurrentMatchesFragment.class);
		back(HomeFragment.class);

		final String before = userId();
		click("NPRootFragment", R.id.np__home_button_exit);
		// Exit must log in again as a new user while staying on Home.
		TestSupport.await(() -> find("NPRootFragment") instanceof HomeFragment && userId() != null && !userId().equals(before));
	}

	@Test
	public void backLeavesTheLoadingRoomAndClosesFromTheFirstScreen() {
		Nextpeer.launch();
		opened();
		awaitRoot(HomeFragment.class);
		click("NPRootFragment", R.id.np__home_button_play_random);
		awaitRoot(TournamentSelectionFragment.class);
		TestSupport.await(() -> find("NPRootFragment").getView() != null);
		// The selection layout is a bare ListView, wrapped by the fragment manager.
		final ListView tournaments = (ListView) ((ViewGroup) find("NPRootFragment").getView()).getChildAt(0);
		// Picks the first tournament; the test then waits until the loading room lists two
		// players.
		tournaments.performItemClick(null, 0, 0);
		awaitRoot(TournamentLoadingRandomFragment.class);
		TestSupport.await(() -> TournamentService.getInstance().getPlayers().size() == 2);

		back(TournamentSelectionFragment.class);
		// Leaving the loading room must also leave the tournament service inactive.
		assertFalse(TournamentService.getInstance().isActive());
		back(HomeFragment.class);
		// Back from the first screen finishes the activity.
		activity.onBackPressed();
		TestSupport.await(activity::isFinishing);
	}

	@Test
	public void friendsResultsForfeitArchiveAndPlayAgain() {
		final int matchId = createMatch();
		openMatch(matchId);
		awaitRoot(TournamentResultsFriendsFragment.class);
		// The match is still open, so the end button forfeits it.
		click("NPRootFragment", R.id.np__tournament_results_friends_button_end);
		TestSupport.await(() -> server.matchStatus(matchId) != TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen.getValue());
		awaitRoot(HomeFragment.class);
		// After the end action the dashboard is back on Home, with a single back-stack entry.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		activity.finish();

		// The forfeited match is closed now: its results offer archive.
		openMatch(matchId);
		awaitRoot(TournamentResultsFriendsFragment.class);
		click("NPRootFragment", R.id.np__tournament_results_friends_button_end);
		TestSupport.await(() -> server.matchStatus(matchId) == TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeArchived.getValue());
		awaitRoot(HomeFragment.class);
		activity.finish();

		final int next = createMatch();
		openMatch(next);
		awaitRoot(TournamentResultsFriendsFragment.class);
		// Play again must open the friends loading screen for the same match id.
		click("NPRootFragment", R.id.np__tournament_results_friends_button_play_again);
		awaitRoot(TournamentLoadingFriendsFragment.class);
		assertEquals(next, TournamentArgs.getMatchId(find("NPRootFragment").getArguments()));
	}

	@Test
	public void currentMatchesOpenTheirResultsAndAnUnknownMatchIsNotFound() {
		final int matchId = createMatch();
		Nextpeer.launch();
		opened();
		awaitRoot(HomeFragment.class);
		click("NPRootFragment", R.id.np__home_button_current_matches);
		awaitRoot(CurrentMatchesFragment.class);
		TestSupport.await(() -> find("NPRootFragment").getView() != null);
		final ListView matches = (ListView) find("NPRootFragment").getView().findViewById(R.id.np__current_matches_list_view);
		// The match created above must be the only current match listed.
		TestSupport.await(() -> matches.getAdapter() != null && matches.getAdapter().getCount() == 1);
		matches.performItemClick(null, 0, 0);
		awaitRoot(TournamentResultsFriendsFragment.class);
		assertEquals(matchId, TournamentArgs.getMatchId(find("NPRootFragment").getArguments()));
		activity.finish();

		// An id 1000 above the created one names no match, so the not-found screen shows.
		openMatch(matchId + 1000);
		awaitRoot(MatchNotFoundFragment.class);
		click("NPRootFragment", R.id.np__match_not_found_button_ok);
		awaitRoot(HomeFragment.class);
	}

	@Test
	public void aTournamentErrorShowsTheDisconnectScreenAndConfirmCloses() {
		final PlayerSession profile = TestSupport.login();
		TournamentService.getInstance().signIn(profile.tournaments.get(0));
		// Waits until the game has been told the tournament started before breaking the
		// connections.
		TestSupport.await(() -> heard.toString().contains("start;"));
		server.breakConnections();
		// The disconnect screen arrives as a newly started activity, which opened then builds.
		TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		opened();
		awaitRoot(TournamentDisconnectFragment.class);
		click("NPUIQuestionDialog", R.id.np__dialog_question_button_positive);
		TestSupport.await(activity::isFinishing);
	}
}
