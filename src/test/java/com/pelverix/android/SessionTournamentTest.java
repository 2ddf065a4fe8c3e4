/*
 * Checks tournament sign-in and room connections against a StubServer, with a fresh library for
 * each test. setUp clears the library's static state, starts the server, initializes Nextpeer and
 * registers a tournament listener whose callbacks write "failed" or "entered" into event. Each
 * test then starts a sign-in, or builds a TournamentConnection directly, and polls with
 * TestSupport.await until event or the server's records change. tearDown cancels any sign-in
 * before it stops the server, then clears the static state again so the next test starts empty.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTournamentTest {

	private StubServer server;
	/**
	 * Holds only the latest listener callback, so a test sets it back to null before it waits for
	 * a new one.
	 */
	private final String[] event = new String[1];

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
		TestSupport.initialize(server, new NextpeerListener() { });
		Nextpeer.onStart();
		TournamentService.getInstance().addListener(new TournamentListener() {
			@Override
			public void onTournamentFailedToSignIn() {
				event[0] = "failed";
			}

			@Override
			public void onEnterRoom(Collection<NPTournamentPlayer> players) {
				event[0] = "entered";
			}
		});
	}

	@After
	public void tearDown() {
		TournamentService.getInstance().cancelSignIn(true);
		server.stop();
		TestSupport.reset();
	}

	@Test
	public void tournamentAndMatchSignInReachTheServersRoom() {
		TestSupport.login();
		// The first login's user is kept as the friend; the second login registers another guest,
		// whose profile is used for signing in.
		final String friendId = SessionManager.getInstance().getUserId();
		final PlayerSession profile = TestSupport.login();
		TournamentService.getInstance().signIn(profile.tournaments.get(0));
		TestSupport.await(() -> event[0] != null);
		assertEquals("entered", event[0]);
		TournamentService.getInstance().cancelSignIn(true);

		final SessionTest.RequestCallbackProbe probe = new SessionTest.RequestCallbackProbe();
		RequestManager.getInstance().createMatch(Collections.singletonList(friendId), profile.tournaments.get(0), probe);
		TestSupport.await(() -> probe.result != null);
		// Cleared so the next await waits for the match sign-in's own callback and not the earlier
		// "entered".
		event[0] = null;
		// The match id is read from the JSON that the createMatch callback returned.
		TournamentService.getInstance().signInToMatch(profile.tournaments.get(0),
				JsonParser.parseString(probe.result).getAsJsonObject().get("matchId").getAsInt());
		TestSupport.await(() -> event[0] != null);
		assertEquals("entered", event[0]);
	}

	@Test
	public void aConnectionMadeBeforeTheProfileSendsWithTheDefaults() throws Exception {
		// Built with no login or profile fetch first, pointing straight at the StubServer's room
		// port.
		final TournamentConnection connection = new TournamentConnection("127.0.0.1", TournamentPlayTest.roomPort(server),
				TestSupport.GAME_KEY, "player", "session", new ConnectionEventListener() {
					@Override
					public void onConnected() {
						event[0] = "connected";
					}
				});
		connection.startSession();
		TestSupport.await(() -> event[0] != null);
		connection.sendData(new byte[] { 5 });
		// A single entry in customData shows the byte left the connection.
		TestSupport.await(() -> server.customData().size() == 1);
		connection.stop(true);
	}

	@Test
	public void signInReplyWithoutAddressFails() {
		final PlayerSession profile = TestSupport.login();
		final NextpeerSettings settings = new NextpeerSettings();
		// Pointing serverUrl at the friends path makes the sign-in request get a reply without a
		// room address, which must end in onTournamentFailedToSignIn.
		settings.serverUrl = server.getBaseUrl() + "friends?";
		Nextpeer.setNextpeerSettings(settings);
		TournamentService.getInstance().signIn(profile.tournaments.get(0));
		TestSupport.await(() -> event[0] != null);
		assertEquals("failed", event[0]);
	}

	@Test
	public void rankingToastShowsWhileEnabledAndForfeitDismissesIt() {
		final PlayerSession profile = TestSupport.login();
		Nextpeer.enableRankingDisplay(true);
		TournamentService.getInstance().signIn(profile.tournaments.get(0));
		TestSupport.await(() -> ShadowToast.getLatestToast() != null);
		// The toast text starts with this player's rank in a room of two players.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("#1 of 2"));
		Nextpeer.enableRankingDisplay(false);
		// Turning the display off cancels the toast that is already showing.
		assertTrue(org.robolectric.Shadows.shadowOf(ShadowToast.getLatestToast()).isCancelled());
		final int shown = ShadowToast.shownToastCount();
		// The 1500 ms pause runs through await so the looper keeps running, and no new toast may
		// appear while the display is off.
		final long until = System.currentTimeMillis() + 1500;
		TestSupport.await(() -> System.currentTimeMillis() > until);
		assertEquals(shown, ShadowToast.shownToastCount());

		Nextpeer.enableRankingDisplay(true);
		TestSupport.await(() -> ShadowToast.shownToastCount() > shown);
		// Forfeiting cancels the ranking toast shown after the display was turned back on.
		Nextpeer.reportForfeitForCurrentTournament();
		assertTrue(org.robolectric.Shadows.shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}
}
