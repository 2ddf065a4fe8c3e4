/*
 * Robolectric tests of the session and request layer against StubServer. They cover guest
 * registration and its stored credentials, profile fetching with tournament filtering, name and
 * avatar changes, the match lifecycle, logout, Facebook login, a refused token and request
 * callback threading. setUp initializes the library with a listener that refuses every tournament
 * id in unsupported, then calls onStart. fetch() and call() turn asynchronous listener and
 * RequestCallback replies into plain strings the tests compare.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private StubServer server;
	/**
	 * Tournament ids the listener reports as unsupported. Tests add to it to make the next profile
	 * fetch drop those tournaments.
	 */
	private final Set<String> unsupported = new HashSet<String>();
	/**
	 * One-slot array so the anonymous listener in fetch() can write a value the method then reads.
	 */
	private final String[] outcome = new String[1];

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
		TestSupport.initialize(server, new NextpeerListener() {
			@Override
			public boolean onSupportsTournament(String tournamentId) {
				return !unsupported.contains(tournamentId);
			}
		});
		Nextpeer.onStart();
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.reset();
	}

	/** Fetches the profile as the dashboard does; returns what the listeners heard. */
	private String fetch() {
		outcome[0] = null;
		final EntrypointManager em = EntrypointManager.getInstance();
		// A new ProfileListener is added on every call, and all of them write the same slot.
		// outcome is cleared first so the wait ends only on a reply to this fetch.
		em.addProfileListener(new ProfileListener() {
			public void onFetchUserProfileSuccessfully(PlayerSession profile) { outcome[0] = "fetched"; }
			public void onFetchUserProfileFailed() { outcome[0] = "failed"; }
			public void onShouldReauthenticate() { outcome[0] = "reauthenticate"; }
		});
		em.fetchProfile(true);
		TestSupport.await(() -> outcome[0] != null);
		return outcome[0];
	}

	private static String call(RequestCallbackProbe probe) {
		TestSupport.await(() -> probe.result != null);
		return probe.result;
	}

	/** Records the reply of a request */
	static class RequestCallbackProbe extends RequestCallback {
		/**
		 * volatile so a result written from the callback's thread is seen by the test thread
		 * polling in call().
		 */
		volatile String result;
		public void onSuccess(String response) { result = response; }
		public void onFailure(Throwable error, String content) { result = "failure"; }
	}

	@Test
	public void guestIsRegisteredStoredEncryptedAndProfileKeepsSupportedTournaments() throws Exception {
		final PlayerSession profile = TestSupport.login();
		final SessionManager sm = SessionManager.getInstance();
		final String userId = sm.getUserId();
		assertEquals(userId, profile.profileInfo.userId);
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NPPrefrences", 0);
		// The plain value is also the default, so a missing key fails these checks just as a
		// plainly stored value would.
		assertFalse(prefs.getString("npUserId", userId).contains(userId));
		assertFalse(prefs.getString("npUserToken", sm.getSessionToken()).contains(sm.getSessionToken()));
		// Clearing the static instance by reflection and initializing again shows the user id and
		// token are read back from storage.
		final Field instance = SessionManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SessionManager.initialize();
		assertEquals(userId, SessionManager.getInstance().getUserId());
		assertEquals(sm.getSessionToken(), SessionManager.getInstance().getSessionToken());

		final String dropped = profile.tournaments.get(0).getPublicId();
		final int count = profile.tournaments.size();
		// Marking the first tournament unsupported makes the next fetch drop exactly that one.
		// Marking all the rest then makes the fetch fail.
		unsupported.add(dropped);
		assertEquals("fetched", fetch());
		final PlayerSession filtered = EntrypointManager.getInstance().getProfile();
		assertEquals(count - 1, filtered.tournaments.size());
		for (Tournament tournament : filtered.tournaments) {
			assertNotEquals(dropped, tournament.getPublicId());
			unsupported.add(tournament.getPublicId());
		}
		assertEquals("failed", fetch());
	}

	@Test
	public void playerDetailsAndChangedNameAndAvatarReachTheServer() {
		TestSupport.login();
		final String userId = SessionManager.getInstance().getUserId();
		NextpeerTournamentPlayer player = Nextpeer.getCurrentPlayerDetails();
		assertEquals(userId, player.playerId);
		assertNotNull(player.playerName);

		Nextpeer.changeCurrentPlayerName(" Ann ");
		Nextpeer.changeCurrentPlayerAvatarUrl("http://127.0.0.1/ann.png");
		Nextpeer.changeCurrentPlayerName("   ");
		// " Ann " is trimmed to "Ann", and the all-blank name is not applied, so the name stays
		// "Ann".
		assertEquals("Ann", Nextpeer.getCurrentPlayerDetails().playerName);
		assertEquals("fetched", fetch());
		// Both changes are checked on the server only after a full profile fetch.
		assertEquals("Ann", server.nameOf(userId));
		assertEquals("http://127.0.0.1/ann.png", server.avatarOf(userId));
		player = Nextpeer.getCurrentPlayerDetails();
		assertEquals("Ann", player.playerName);
		assertEquals("http://127.0.0.1/ann.png", player.playerImageUrl);
	}

	@Test
	public void matchIsCreatedForfeitedAndArchived() {
		TestSupport.login();
		final String friendId = SessionManager.getInstance().getUserId();
		// The first login's user serves as the friend, and the second login's user must find that
		// id in its friends list.
		final PlayerSession profile = TestSupport.login();
		final RequestManager rm = RequestManager.getInstance();
		RequestCallbackProbe probe = new RequestCallbackProbe();
		rm.fetchFriends(probe);
		boolean listed = false;
		for (FriendList.Friend friend : new Gson().fromJson(call(probe), FriendList.class).friends) {
			listed |= friend.id.equals(friendId);
		}
		assertTrue(listed);

		probe = new RequestCallbackProbe();
		rm.createMatch(Collections.singletonList(friendId), profile.tournaments.get(0), probe);
		// The matchId from the create reply is used to look up the match both on the server and in
		// fetched profiles.
		final int matchId = JsonParser.parseString(call(probe)).getAsJsonObject().get("matchId").getAsInt();
		assertEquals(TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen.getValue(), server.matchStatus(matchId));
		assertEquals("fetched", fetch());
		TournamentMatch match = EntrypointManager.getInstance().getProfile().findMatch(matchId);
		assertEquals(TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeOpen, match.getStatus());

		probe = new RequestCallbackProbe();
		rm.forfeitMatch(match, probe);
		call(probe);
		assertEquals(TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeClosed.getValue(), server.matchStatus(matchId));
		assertEquals("fetched", fetch());
		match = EntrypointManager.getInstance().getProfile().findMatch(matchId);
		assertEquals(TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeClosed, match.getStatus());

		probe = new RequestCallbackProbe();
		rm.archiveMatch(match, probe);
		call(probe);
		assertEquals(TournamentMatch.MatchStatus.NPTournamentMatchInfoStatusTypeArchived.getValue(), server.matchStatus(matchId));
		assertEquals("fetched", fetch());
		// An archived match no longer appears in the fetched profile.
		assertNull(EntrypointManager.getInstance().getProfile().findMatch(matchId));
	}

	@Test
	public void logoutClearsCredentialsAndTheNextLaunchRegistersAgain() {
		Nextpeer.getInstance().logout();
		final String userId = TestSupport.login().profileInfo.userId;
		Nextpeer.getInstance().logout();
		assertTrue(SessionManager.getInstance().isSessionMissing());
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NPPrefrences", 0);
		// Logout removes both stored keys, not just their values.
		assertFalse(prefs.contains("npUserId"));
		assertFalse(prefs.contains("npUserToken"));
		Nextpeer.launch();
		// Building the dashboard activity from the launch intent leads to a new guest
		// registration, with a user id different from the one logged out.
		Robolectric.buildActivity(NextpeerActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		TestSupport.await(() -> !SessionManager.getInstance().isSessionMissing());
		assertNotEquals(userId, SessionManager.getInstance().getUserId());

		// A listener may start the next registration and add a listener that hears its outcome.
		final SessionManager sm = SessionManager.getInstance();
		final Boolean[] next = new Boolean[1];
		// The outer listener starts a second registration inside its success callback and only
		// then adds another listener. That inner listener must hear the second registration
		// succeed with newUser true.
		sm.addRegisterListener(new SessionManager.RegisterListener() {
			public void onRegisterUserSuccessfully(Boolean newUser) {
				sm.registerGuest();
				sm.addRegisterListener(new SessionManager.RegisterListener() {
					public void onRegisterUserSuccessfully(Boolean newUser) { next[0] = newUser; }
					public void onRegisterUserFailed() { next[0] = false; }
				});
			}
			public void onRegisterUserFailed() { }
		});
		sm.registerGuest();
		TestSupport.await(() -> next[0] != null);
		assertTrue(next[0]);
	}

	@Test
	public void facebookLoginRegistersTheSocialAccount() {
		final SessionManager sm = SessionManager.getInstance();
		sm.loginFacebook("fb-ann", "token-1");
		// isRegistering is polled to tell when the login request has finished.
		TestSupport.await(() -> !sm.isRegistering());
		final String userId = sm.getUserId();
		assertNotNull(userId);
		assertEquals(SessionManager.AccountType.UserAccountTypeFacebook, sm.getAccountType());
		sm.logout();
		// After logout, the same Facebook id with a new token must map back to the same user id.
		sm.loginFacebook("fb-ann", "token-2");
		TestSupport.await(() -> !sm.isRegistering());
		assertEquals(userId, sm.getUserId());
	}

	@Test
	public void refusedSessionAsksToReauthenticate() {
		TestSupport.login();
		// A token the stub server does not know makes the fetch end in onShouldReauthenticate
		// rather than in a plain failure.
		SessionManager.getInstance().setSessionToken("expired");
		assertEquals("reauthenticate", fetch());
	}

	@Test
	public void requestCallsBackLaterOnMainThreadAndNeverAfterCancel() throws Exception {
		TestSupport.login();
		final RequestManager rm = RequestManager.getInstance();
		final RequestCallbackProbe cancelled = new RequestCallbackProbe();
		// The request handle from fetchFriends is passed to cancel straight away. Its probe must
		// still be empty 300 ms after the second request has answered.
		rm.cancel(rm.fetchFriends(cancelled));
		final Thread[] thread = new Thread[1];
		final RequestCallbackProbe probe = new RequestCallbackProbe() {
			public void onSuccess(String response) { thread[0] = Thread.currentThread(); super.onSuccess(response); }
		};
		rm.fetchFriends(probe);
		// The result is still null right after fetchFriends returns, so the callback did not run
		// inside that call.
		assertNull(probe.result);
		call(probe);
		// The success callback must have run on the main looper's thread.
		assertEquals(android.os.Looper.getMainLooper().getThread(), thread[0]);
		final long until = System.currentTimeMillis() + 300;
		TestSupport.await(() -> System.currentTimeMillis() > until);
		assertNull(cancelled.result);
	}
}
