/*
 * Robolectric tests that drive the dashboard UI end to end. Nextpeer.launch() records an activity
 * intent, opened() builds NextpeerActivity from it, and the helpers wait on the fragment tagged
 * NPRootFragment to tell which screen is current. The tests play a random tournament to its
 * results and use the settings menu for rename, avatar, support and customize. They also invite
 * Facebook friends into a match and follow the customize page's npauth links, checking each effect
 * on StubServer. Shared state is the server, the controller and activity of the latest opened
 * dashboard, and heard, which the listener appends to on every tournament start.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.pelverix.android.facebook.LoginActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard screens and dialogs, from launch() against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private StubServer server;
	/**
	 * Replaced each time opened() runs, because the library starts a new dashboard activity, for
	 * example after the tournaments end.
	 */
	private ActivityController<NextpeerActivity> controller;
	private NextpeerActivity activity;
	/**
	 * Tests wait for "start;" in it and clear it before they expect a second start.
	 */
	private final StringBuilder heard = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The static tournament extras are cleared along with the rest of the reset, before the
		// library is initialized.
		TournamentArgs.clearExtras();
		server = StubServer.start();
		TestSupport.initialize(server, new NextpeerListener() {
			@Override
			public void onTournamentStart(NextpeerTournamentStartData data) { heard.append("start;"); }
		});
		// With home hidden, launch lands on the tournament selection;
		// ongoingMatchesShowTheirRankTimeLeftAndExtraPlayers turns it back on to reach
		// HomeFragment.
		Nextpeer.getNextpeerSettings().showHome = false;
	}

	@After
	public void tearDown() {
		// The service may not exist if a test never reached it, hence the null check. Any sign-in
		// still in progress is cancelled before the server stops.
		if (TournamentService.getInstance() != null) {
			TournamentService.getInstance().cancelSignIn(true);
		}
		server.stop();
		TestSupport.reset();
	}

	/** Opens the activity the library last asked for. */
	private void opened() {
		// getNextStartedActivity consumes the intent, so each opened() takes the next launch, and
		// a null means the library started nothing.
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// setup() drives create, start, post-create, resume and visible, so fragments are attached
		// when the helpers look them up.
		controller = Robolectric.buildActivity(NextpeerActivity.class, intent).setup();
		activity = controller.get();
	}

	private Fragment find(String tag) {
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private <T> T root(Class<T> screen) {
		// Waits until the root slot holds the expected screen class and that fragment has created
		// its view, because screens are swapped after work the test cannot step through directly.
		TestSupport.await(() -> screen.isInstance(find("NPRootFragment")) && find("NPRootFragment").getView() != null);
		return screen.cast(find("NPRootFragment"));
	}

	private View view(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}

	private void click(String tag, int id) {
		// Waits for the tagged fragment and its view first, so a click on a dialog that appears
		// only after a request does not hit null.
		TestSupport.await(() -> find(tag) != null && find(tag).getView() != null);
		view(find(tag), id).performClick();
		TestSupport.await(() -> true);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String userId() {
		return SessionManager.getInstance().getUserId();
	}

	/** Launch: login, the selection lists the profile's tournaments; picking the first opens the random loading room. */
	private TournamentLoadingRandomFragment openRandomLoading() {
		Nextpeer.launch();
		opened();
		// The selection screen's first child is its ListView, and its row count must match the
		// profile's tournament list.
		final ListView tournaments = (ListView) ((ViewGroup) root(TournamentSelectionFragment.class).getView()).getChildAt(0);
		final PlayerSession profile = EntrypointManager.getInstance().getProfile();
		assertEquals(profile.tournaments.size(), tournaments.getAdapter().getCount());
		// A null view at position 0 is enough for the list's item-click listener to pick the first
		// tournament.
		tournaments.performItemClick(null, 0, 0);
		return root(TournamentLoadingRandomFragment.class);
	}

	/** Plays a random tournament to its end: the dashboard comes back with the random results. */
	private TournamentResultsRandomFragment playToResults() {
		openRandomLoading();
		// The score is reported only after the start callback has run, and the tournaments are
		// ended only once the stub server holds 30 for this user.
		TestSupport.await(() -> heard.toString().contains("start;"));
		Nextpeer.reportScoreForCurrentTournament(30);
		TestSupport.await(() -> Integer.valueOf(30).equals(server.lastScore(userId())));
		// endTournaments makes the library reopen the dashboard. peekNextStartedActivity waits for
		// that intent without consuming it, which leaves it for opened().
		server.endTournaments();
		TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		opened();
		return root(TournamentResultsRandomFragment.class);
	}

	/** The rows of the results list, once both players are in it. */
	private ListView results(TournamentResultsRandomFragment fragment) {
		final ListView list = (ListView) view(fragment, R.id.np__tournament_results_random_list_peers);
		TestSupport.await(() -> list.getAdapter().getCount() == 2);
		// Measuring and laying out at 480 by 800 makes the ListView build its row views, so
		// getChildAt returns rows that can be read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Opens the settings menu and taps the item with the given title. */
	private void menu(String title) {
		activity.findViewById(R.id.np__activity_settings_button).performClick();
		// The latest popup window is the menu the settings button just showed. Its items sit in
		// np__popup_vertical_tracks, each with a tv_title text that is matched against the title.
		final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		final ViewGroup tracks = (ViewGroup) popup.getContentView().findViewById(R.id.np__popup_vertical_tracks);
		for (int i = 0; i < tracks.getChildCount(); i++) {
			if (text(tracks.getChildAt(i), R.id.tv_title).equals(title)) {
				tracks.getChildAt(i).performClick();
				TestSupport.await(() -> true);
				return;
			}
		}
		// Failing when no title matches keeps a renamed or missing menu item from passing
		// unnoticed.
		throw new AssertionError("no menu item " + title);
	}

	/** Makes the Facebook sign-in available: the Facebook app is on the device. */
	private static void installFacebook() {
		final PackageInfo facebook = new PackageInfo();
		// Only a PackageInfo with this package name is installed in the shadow package manager,
		// with no activities or other data.
		facebook.packageName = "com.facebook.katana";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
	}

	/** Runs the sign-in activity the screen started and hands its result back to the dashboard. */
	private void signInWithFacebook() {
		// The for-result intent is consumed here, so each call completes the one sign-in started
		// since the previous call.
		final ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		final Activity login = Robolectric.buildActivity(LoginActivity.class, signIn.intent).setup().get();
		shadowOf(activity).receiveResult(signIn.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	private static WebView webView(View view) {
		// Depth-first search of the view tree that returns the first WebView found, or null when
		// the tree holds none.
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void selectionOpensTheRandomRoomAndTheStartClosesTheDashboard() {
		Nextpeer.onStart();
		final TournamentLoadingRandomFragment loading = openRandomLoading();
		final PlayerSession profile = EntrypointManager.getInstance().getProfile();
		assertEquals(profile.profileInfo.getName(), text(loading.getView(), R.id.np__tournament_loading_random_player_bar_text_name));
		final ListView peers = (ListView) view(loading, R.id.np__tournament_loading_random_list_peers);
		TestSupport.await(() -> peers.getAdapter().getCount() == 1);
		assertEquals(server.opponentId(), ((NPTournamentPlayer) peers.getAdapter().getItem(0)).getUserId());

		TestSupport.await(() -> heard.toString().contains("start;"));
		TestSupport.await(activity::isFinishing);
	}

	@Test
	public void randomResultsRankThePlayersAndTheirMenuReachesTheServer() {
		Nextpeer.onStart();
		final TournamentResultsRandomFragment fragment = playToResults();
		// A pause and resume cycle runs before the list is read, so every later check covers a
		// results screen that has been through it.
		controller.pause().resume();
		final ListView list = results(fragment);
		final View first = list.getChildAt(0);
		final View second = list.getChildAt(1);
		// Rank 1 goes to the local player with the reported 30, and rank 2 to the opponent, whose
		// 15 comes from the stub server.
		assertEquals("1", text(first, R.id.np__tournament_results_random_peer_ribbon_flag));
		assertEquals("2", text(second, R.id.np__tournament_results_random_peer_ribbon_flag));
		assertEquals(EntrypointManager.getInstance().getProfile().profileInfo.getName(), text(first, R.id.np__tournament_results_random_peer_text_name));
		assertEquals("30", text(first, R.id.np__tournament_results_random_peer_text_score));
		assertEquals(server.nameOf(server.opponentId()), text(second, R.id.np__tournament_results_random_peer_text_name));
		assertEquals("15", text(second, R.id.np__tournament_results_random_peer_text_score));
		assertEquals(View.GONE, view(fragment, R.id.np__tournament_results_random_empty_view).getVisibility());

		// The rename is checked twice: first the server must store the new name, then the first
		// row of the results still on screen must show it.
		menu(RuntimeEnvironment.getApplication().getString(R.string.np__menu_action_change_name));
		TestSupport.await(() -> find("NPChangeNameDialogFragment") != null && find("NPChangeNameDialogFragment").getView() != null);
		((EditText) view(find("NPChangeNameDialogFragment"), R.id.np__dialog_change_player_text)).setText("Renamed");
		click("NPChangeNameDialogFragment", R.id.np__dialog_change_player_positive);
		TestSupport.await(() -> "Renamed".equals(server.nameOf(userId())));
		TestSupport.await(() -> "Renamed".equals(text(results(fragment).getChildAt(0), R.id.np__tournament_results_random_peer_text_name)));

		menu(RuntimeEnvironment.getApplication().getString(R.string.np__menu_action_change_avatar));
		TestSupport.await(() -> find("NPUIChangeAvatarDialogFragment") != null && find("NPUIChangeAvatarDialogFragment").getView() != null);
		((EditText) view(find("NPUIChangeAvatarDialogFragment"), R.id.np__dialog_change_player_text)).setText(server.getBaseUrl() + "img/new.png");
		// The new avatar URL points under the stub server's base URL. The test waits for the
		// server to store it, then for a profile that carries it.
		click("NPUIChangeAvatarDialogFragment", R.id.np__dialog_change_player_positive);
		TestSupport.await(() -> (server.getBaseUrl() + "img/new.png").equals(server.avatarOf(userId())));
		// The profile can be null while it is fetched again, so this waits for it before reading
		// its image URL.
		TestSupport.await(() -> EntrypointManager.getInstance().getProfile() != null);
		assertEquals(server.getBaseUrl() + "img/new.png", EntrypointManager.getInstance().getProfile().profileInfo.getImageUrl());

		menu(RuntimeEnvironment.getApplication().getString(R.string.np__menu_action_report_to_support));
		// Support goes through a chooser: the started intent wraps the ACTION_SEND intent in
		// EXTRA_INTENT.
		final Intent support = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) support.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// Customize is matched by its literal title rather than a string resource.
		menu("Customize");
		final Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof WebAuthDialog && page.isShowing());
		// The page URL must be the customize path under the stub server's base URL, followed by a
		// query.
		assertTrue(shadowOf(webView(page.getWindow().getDecorView())).getLastLoadedUrl().startsWith(server.getBaseUrl() + "ui/customize/customize?"));
		page.dismiss();

		// Replay from the results reopens the random loading room for the profile's first
		// tournament, which is the one just played.
		click("NPRootFragment", R.id.np__tournament_results_random_bar_button_replay);
		final Tournament replayed = TournamentArgs.getTournament(root(TournamentLoadingRandomFragment.class).getArguments());
		assertEquals(EntrypointManager.getInstance().getProfile().tournaments.get(0).getPublicId(), replayed.getPublicId());
		// Leaving the results, after they paused and resumed, removed their listener from the service.
		for (int i = TournamentService.getInstance().listeners.size() - 1; i >= 0; i--) {
			assertNotEquals(TournamentResultsRandomFragment.class, TournamentService.getInstance().listeners.get(i).getClass().getEnclosingClass());
		}
	}

	@Test
	public void aNameChangeTheServerDoesNotTakeShowsTheConnectivityAlert() {
		Nextpeer.onStart();
		playToResults();
		// A tap while the profile is fetched again (no session yet) opens the menu all the same.
		EntrypointManager.getInstance().fetchProfile(true);
		// The popup is checked right after the tap, before the refetched profile is back.
		activity.findViewById(R.id.np__activity_settings_button).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		TestSupport.await(() -> EntrypointManager.getInstance().getProfile() != null);
		menu(RuntimeEnvironment.getApplication().getString(R.string.np__menu_action_change_name));
		TestSupport.await(() -> find("NPChangeNameDialogFragment") != null && find("NPChangeNameDialogFragment").getView() != null);
		((EditText) view(find("NPChangeNameDialogFragment"), R.id.np__dialog_change_player_text)).setText("Renamed");
		// Stopping the server before the confirm makes the rename request fail. The library must
		// then show NPUIAlertDialogFragment with dialogTag 2.
		server.stop();
		click("NPChangeNameDialogFragment", R.id.np__dialog_change_player_positive);
		TestSupport.await(() -> find("NPUIAlertDialogFragment") != null);
		assertEquals(2, ((BaseDialogFragment) find("NPUIAlertDialogFragment")).dialogTag);
	}

	@Test
	public void playWithFriendsSignsInThroughFacebookInvitesCreatesTheMatchAndPlaysNow() {
		installFacebook();
		Nextpeer.onStart();
		playToResults();
		// After the results, the test waits for the play-with-Facebook-friends dialog and accepts
		// it. That starts the sign-in which signInWithFacebook completes.
		click("NPUITryToPlayWithFBFriendsDialogFragment", R.id.np__dialog__try_play_with_fb_friends_positive);
		signInWithFacebook();

		final ListView friends = (ListView) view(root(InviteFriendsFragment.class), R.id.np__invite_friends_list);
		// The account is now a Facebook one, and its social id is LoginActivity.LOCAL_USER_ID.
		assertEquals(SessionManager.AccountType.UserAccountTypeFacebook, SessionManager.getInstance().getAccountType());
		assertEquals(LoginActivity.LOCAL_USER_ID, SessionManager.getInstance().getSocialId());
		TestSupport.await(() -> friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
		final String friend = (String) friends.getAdapter().getItem(0);
		// Checking row 0 selects that friend. Invite then returns to the tournament selection,
		// where the first tournament is picked and the friends loading room opens.
		friends.setItemChecked(0, true);
		click("NPRootFragment", R.id.np__invite_friends_button_invite);
		((ListView) ((ViewGroup) root(TournamentSelectionFragment.class).getView()).getChildAt(0)).performItemClick(null, 0, 0);

		final TournamentLoadingFriendsFragment loading = root(TournamentLoadingFriendsFragment.class);
		final ListView peers = (ListView) view(loading, R.id.np__tournament_loading_friends_list_peers);
		// The invited friend's name is the first peer of the friends loading room.
		assertEquals(friend, ((NPTournamentPlayer) peers.getAdapter().getItem(0)).name);
		final View playNow = view(loading, R.id.np__tournament_loading_friends_loading_bar_play_now);
		TestSupport.await(() -> playNow.getVisibility() == View.VISIBLE);
		// heard is cleared so the wait below needs a start caused by play now, not the earlier
		// random tournament's.
		heard.setLength(0);
		playNow.performClick();
		TestSupport.await(() -> heard.toString().contains("start;"));
		// The tournament start finishes the dashboard activity.
		TestSupport.await(activity::isFinishing);

		// At the end the dashboard reopens on the match's results, with the scores the server holds.
		Nextpeer.reportScoreForCurrentTournament(37);
		TestSupport.await(() -> Integer.valueOf(37).equals(server.lastScore(userId())));
		// Earlier started intents are cleared so the peek below sees only the intent that reopens
		// the dashboard.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		server.endTournaments();
		TestSupport.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		opened();
		final ListView rows = (ListView) view(root(TournamentResultsFriendsFragment.class), R.id.np__tournament_results_friends_list_peers);
		// The first results row's string form must end with ": 37", the score reported above. The
		// row itself is the failure message.
		assertTrue(String.valueOf(rows.getAdapter().getItem(0)), String.valueOf(rows.getAdapter().getItem(0)).endsWith(": 37"));
	}

	@Test
	public void customizePageOpensWithItsParametersAndItsLinksAreHandled() throws Exception {
		final Dialog page = openCustomize();
		final WebView web = webView(page.getWindow().getDecorView());
		final Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertEquals(server.getBaseUrl() + "ui/customize/customize", url.buildUpon().clearQuery().build().toString());
		// The page query carries the user id as i and the first-interaction value as cdl.
		assertEquals(userId(), url.getQueryParameter("i"));
		assertEquals(String.valueOf(InteractionState.FIRST_INTERACTION.getValue()), url.getQueryParameter("cdl"));
		final String html;
		// The test downloads the page from the stub server to read its npauth links. It then
		// passes them to the WebViewClient as a tap on them would.
		try (InputStream in = new URL(url.toString()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		final WebViewClient client = shadowOf(web).getWebViewClient();

		client.shouldOverrideUrlLoading(web, link(html, "login"));
		// The login link answers by loading a URL that contains login({"result":1}) into the page,
		// and the link's own userId parameter must equal the current user.
		TestSupport.await(() -> shadowOf(web).getLastLoadedUrl().contains("login({\"result\":1})"));
		assertEquals(Uri.parse(link(html, "login")).getQueryParameter("userId"), userId());

		// socialSignIn starts the Facebook sign-in. Once its result is handed back, the page gets
		// a socialSignIn( callback with result 1, and the social id is set.
		client.shouldOverrideUrlLoading(web, link(html, "socialSignIn"));
		signInWithFacebook();
		TestSupport.await(() -> shadowOf(web).getLastLoadedUrl().contains("socialSignIn("));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"result\":1"));
		assertEquals(LoginActivity.LOCAL_USER_ID, SessionManager.getInstance().getSocialId());

		// launchDashboard brings up the tournament selection and dismisses the page.
		client.shouldOverrideUrlLoading(web, link(html, "launchDashboard"));
		root(TournamentSelectionFragment.class);
		assertTrue(!page.isShowing());
	}

	@Test
	public void customizeReportsACancelledFacebookSignInAndItsCloseLinkLeavesTheScreen() throws Exception {
		final Dialog page = openCustomize();
		final WebView web = webView(page.getWindow().getDecorView());
		final WebViewClient client = shadowOf(web).getWebViewClient();
		// The socialSignIn link here is written out directly rather than read from the page.
		client.shouldOverrideUrlLoading(web, "npauth://socialSignIn?network=1");
		final ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		// The sign-in activity covers the dashboard, which stops; the page comes back with it.
		controller.pause().stop().start();
		// A cancelled result with no data makes the page get result 3, and the account stays a
		// guest.
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		assertTrue(page.isShowing());
		TestSupport.await(() -> shadowOf(web).getLastLoadedUrl().contains("socialSignIn("));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"result\":3"));
		assertEquals(SessionManager.AccountType.UserAccountTypeGuest, SessionManager.getInstance().getAccountType());

		// close leaves the customize screen for the tournament selection and dismisses the page.
		client.shouldOverrideUrlLoading(web, "npauth://close");
		root(TournamentSelectionFragment.class);
		assertTrue(!page.isShowing());
	}

	@Test
	public void ongoingMatchesShowTheirRankTimeLeftAndExtraPlayers() {
		// Home is turned back on so launch shows HomeFragment with its current-matches button.
		Nextpeer.getNextpeerSettings().showHome = true;
		Nextpeer.onStart();
		Nextpeer.launch();
		opened();
		root(HomeFragment.class);
		final List<TournamentMatch> matches = EntrypointManager.getInstance().getProfile().matches;
		// The profile's match list is emptied and refilled in place with two built matches before
		// the list screen opens.
		matches.clear();
		// 90000 seconds (25 hours) must read "1 day left". Only 60 beats the player's 50, giving
		// rank 2, and with four opponents the extra-players label reads "+1".
		matches.add(match(1, 90000, 50, 60, 40, 30, 20));
		// 150 seconds must read "2 minutes left". 70 beats the lone 10, giving rank 1, and with
		// one opponent the extra-players label is hidden.
		matches.add(match(2, 150, 70, 10));
		click("NPRootFragment", R.id.np__home_button_current_matches);
		final ListView list = (ListView) view(root(CurrentMatchesFragment.class), R.id.np__current_matches_list_view);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		final View days = list.getChildAt(0);
		assertEquals("2", text(days, R.id.np__current_matches_on_going_your_rank_text));
		assertEquals("1 day left", text(days, R.id.np__current_matches_on_going_tournament_time_variable));
		assertEquals("+1", text(days, R.id.np__current_matches_on_going_additional_players));
		final View minutes = list.getChildAt(1);
		assertEquals("1", text(minutes, R.id.np__current_matches_on_going_your_rank_text));
		assertEquals("2 minutes left", text(minutes, R.id.np__current_matches_on_going_tournament_time_variable));
		assertEquals(View.GONE, minutes.findViewById(R.id.np__current_matches_on_going_additional_players).getVisibility());
	}

	/** An open match as the server sends it: the player with myScore, then one played opponent per score. */
	private TournamentMatch match(int matchId, int secondsLeft, int myScore, int... scores) {
		// The local player comes first with status 4 and myScore. Each opponent's id is "p" plus
		// its score, so scores must be distinct to keep ids unique.
		final StringBuilder players = new StringBuilder("{\"id\":\"" + userId() + "\",\"status\":4,\"score\":" + myScore + "}");
		for (int score : scores) {
			players.append(",{\"id\":\"p").append(score).append("\",\"status\":4,\"score\":").append(score).append('}');
		}
		// Parsed with the library's MatchPlayerDeserializer, with the current user as creator,
		// status 1, limit 5 and tournamentId "t".
		return new GsonBuilder().registerTypeAdapter(NPTournamentMatchPlayer.class, new NPTournamentMatchPlayer.MatchPlayerDeserializer()).create()
				.fromJson("{\"creator\":\"" + userId() + "\",\"matchId\":" + matchId + ",\"secondsLeft\":" + secondsLeft
						+ ",\"status\":1,\"tournamentId\":\"t\",\"limit\":5,\"players\":[" + players + "]}", TournamentMatch.class);
	}

	/** The server asks for the first-interaction customize: it opens over the first screen, with its page. */
	private Dialog openCustomize() {
		installFacebook();
		// The interaction value is set before onStart and launch so the first screen is
		// UserCustomizeFragment. It is set back to NONE once that screen shows.
		server.nextInteraction(InteractionState.FIRST_INTERACTION.getValue());
		Nextpeer.onStart();
		Nextpeer.launch();
		opened();
		root(UserCustomizeFragment.class);
		server.nextInteraction(InteractionState.NONE.getValue());
		final Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof WebAuthDialog && page.isShowing());
		return page;
	}

	private static String link(String html, String id) {
		// Matches the first anchor whose id attribute is directly followed by href, and returns
		// the href. A missing link fails with the id as the message.
		final Matcher matcher = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(html);
		assertTrue(id, matcher.find());
		return matcher.group(1);
	}
}
