/*
 * Plays tournaments end to end through Nextpeer's public calls. setUp resets static state, starts
 * a StubServer, initializes Nextpeer with a Game listener and logs in a guest whose user id is
 * kept as me. play signs in to a tournament of one type and waits for onTournamentStart. A test
 * then drives scores, data pushes, recording controls, forfeits or server-side endings, and waits
 * for the Game's fields or the server's records to change. Some helpers read private fields by
 * reflection to inspect the live room connection.
 */
package com.pelverix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the game does in a tournament, from its own calls, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TournamentPlayTest {

	/** The game: keeps what the library calls back. */
	static final class Game extends NextpeerListener {
		/**
		 * The latest start data; play clears it so each await sees only the newest start.
		 */
		NextpeerTournamentStartData start;
		NextpeerTournamentEndData end;
		/**
		 * Only the latest status report is kept, so a test sets it to null to detect a later one.
		 */
		NextpeerTournamentStatusInfo status;
		/**
		 * Reliable and unreliable messages go into separate lists so each test counts one
		 * transport.
		 */
		final List<NextpeerTournamentCustomMessage> messages = new ArrayList<NextpeerTournamentCustomMessage>();
		final List<NextpeerTournamentCustomMessage> unreliableMessages = new ArrayList<NextpeerTournamentCustomMessage>();

		@Override
		public void onTournamentStart(NextpeerTournamentStartData startData) {
			start = startData;
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData endData) {
			end = endData;
		}

		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo statusInfo) {
			status = statusInfo;
		}

		@Override
		public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			messages.add(message);
		}

		@Override
		public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			unreliableMessages.add(message);
		}
	}

	StubServer server;
	final Game game = new Game();
	/**
	 * User id of the guest logged in by setUp, used to look up this player's scores and results.
	 */
	String me;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
		TestSupport.initialize(server, game);
		Nextpeer.onStart();
		TestSupport.login();
		me = SessionManager.getInstance().getUserId();
	}

	@After
	public void tearDown() {
		TournamentService.getInstance().cancelSignIn(true);
		server.stop();
		TestSupport.reset();
	}

	/** Signs in to the profile's tournament of the given type, as the selection screen does, until it starts. */
	Tournament play(int typeId) {
		// Cleared so the await below cannot pass on a start left over from an earlier play in the
		// same test.
		game.start = null;
		for (Tournament tournament : EntrypointManager.getInstance().getProfile().tournaments) {
			// Uses the first tournament of the matching type in the profile; if none matches, the
			// AssertionError fails the test.
			if (tournament.getTypeId() == typeId) {
				TournamentService.getInstance().signIn(tournament);
				TestSupport.await(() -> game.start != null);
				return tournament;
			}
		}
		throw new AssertionError("no tournament of type " + typeId);
	}

	static void idleFor(long millis) {
		final long until = System.currentTimeMillis() + millis;
		// Waiting through await keeps the main looper idling, so callbacks still run during the
		// pause; a pause longer than await's 10 s deadline fails.
		TestSupport.await(() -> System.currentTimeMillis() >= until);
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException,
		// and a repeated key keeps its last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** A private field's value. */
	static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField looks only at the runtime class itself, so a field inherited from a
		// superclass throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The port of the stand-in's room, TCP and UDP. */
	static int roomPort(StubServer server) throws ReflectiveOperationException {
		return ((ServerSocket) field(server, "roomSocket")).getLocalPort();
	}

	/** The TCP channel of the service's current room connection. */
	static SocketChannel channel() throws ReflectiveOperationException {
		// Follows the service's connection through two nested connection fields down to the socket
		// channel, so tests can check that the channel is closed after a failure.
		return (SocketChannel) field(field(field(TournamentService.getInstance().connection, "connection"), "connection"), "channel");
	}

	private static NextpeerTournamentPlayerResult resultOf(NextpeerTournamentStatusInfo status, String playerId) {
		// Returns null when the player is missing, which the awaits treat as not yet reported.
		for (NextpeerTournamentPlayerResult result : status.results) {
			if (result.player.playerId.equals(playerId)) {
				return result;
			}
		}
		return null;
	}

	@Test
	public void startGivesTheGameTheTournamentItsClockSeedAndPlayers() {
		Tournament tournament = play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		assertEquals(tournament.getPublicId(), game.start.tournamentId);
		assertEquals(tournament.getName(), game.start.tournamentName);
		// The 120 and the seed come from the StubServer's start of the time-limited tournament.
		assertEquals(120, game.start.timeLimit);
		assertEquals(server.seed().intValue(), game.start.seed);
		assertFalse(game.start.isGameControlled);
		assertEquals(me, game.start.currentPlayer.playerId);
		assertEquals(1, game.start.opponents.size());
		assertEquals(server.opponentId(), game.start.opponents.get(0).playerId);
		assertEquals(server.nameOf(server.opponentId()), game.start.opponents.get(0).playerName);
		// Two players: this guest and the single opponent.
		assertEquals(2, game.start.playerCount);
	}

	@Test
	public void scoresReachTheServerAndItsStatusComesBackWhileTheClockRuns() {
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		assertTrue(Nextpeer.isCurrentlyInTournament());
		final int timeLeft = Nextpeer.timeLeftForTournament();
		// A few seconds of slack cover the time spent between the start and this check.
		assertTrue(timeLeft > 115 && timeLeft <= 120);

		Nextpeer.reportScoreForCurrentTournament(40);
		TestSupport.await(() -> Integer.valueOf(40).equals(server.lastScore(me)));
		// Waits for a status that already carries 40 for this player, not just any status.
		TestSupport.await(() -> game.status != null && resultOf(game.status, me) != null && resultOf(game.status, me).score == 40);
		assertTrue(resultOf(game.status, me).isStillPlaying);
		// The opponent's 20 is a score the StubServer supplies.
		assertEquals(20, resultOf(game.status, server.opponentId()).score);
		// The time left must fall while the clock runs.
		TestSupport.await(() -> Nextpeer.timeLeftForTournament() < timeLeft);

		server.endTournaments();
		TestSupport.await(() -> game.end != null);
		assertFalse(Nextpeer.isCurrentlyInTournament());
	}

	@Test
	public void serverEndSendsTheFinalScoreAndEndsTheGamesTournament() {
		Tournament tournament = play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		Nextpeer.reportScoreForCurrentTournament(30);
		TestSupport.await(() -> Integer.valueOf(30).equals(server.lastScore(me)));

		server.endTournaments();
		TestSupport.await(() -> game.end != null);
		// The final score sent at the end is the last one reported, 30.
		TestSupport.await(() -> Integer.valueOf(30).equals(server.finalScore(me)));
		assertEquals(tournament.getPublicId(), game.end.tournamentId);
		assertEquals(me, game.end.currentPlayer.playerId);
		assertEquals(server.opponentId(), game.end.opponents.get(0).playerId);
		assertEquals(2, game.end.playerCount);
	}

	@Test
	public void pushedDataReachesTheServerAndTheOpponentsComesBackWithItsSender() {
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		try {
			// An empty buffer is rejected at once with IllegalArgumentException.
			Nextpeer.pushDataToOtherPlayers(new byte[0]);
			fail("empty data was accepted");
		} catch (IllegalArgumentException expected) {
		}
		// 1025 bytes is over the 1024-byte cap; the later check that customData holds one entry
		// shows this buffer never reached the server.
		Nextpeer.pushDataToOtherPlayers(new byte[1025]);
		Nextpeer.pushDataToOtherPlayers(new byte[] { 1, 2, 3 });

		// The StubServer sends the pushed bytes back as the opponent's message, which is why the
		// sender fields name the opponent.
		TestSupport.await(() -> game.messages.size() == 1);
		NextpeerTournamentCustomMessage message = game.messages.get(0);
		assertArrayEquals(new byte[] { 1, 2, 3 }, message.customMessage);
		assertEquals(server.opponentId(), message.playerId);
		assertEquals(server.nameOf(server.opponentId()), message.playerName);
		assertEquals(1, server.customData().size());
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.customData().get(0));
	}

	@Test
	public void unreliableDataGoesOverUdpAndTheOpponentsComesBack() {
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		Nextpeer.unreliablePushDataToOtherPlayers(new byte[] { 9, 8 });

		TestSupport.await(() -> game.unreliableMessages.size() == 1);
		// The datagram the server received shows the bytes went over UDP and not over the TCP
		// connection.
		assertArrayEquals(new byte[] { 9, 8 }, server.udpData().get(0));
		assertArrayEquals(new byte[] { 9, 8 }, game.unreliableMessages.get(0).customMessage);
		assertEquals(server.opponentId(), game.unreliableMessages.get(0).playerId);
		assertEquals(server.nameOf(server.opponentId()), game.unreliableMessages.get(0).playerName);
	}

	@Test
	public void recordingControlsReachTheServerWithUserAndAmount() {
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		final String opponent = server.opponentId();
		try {
			// A negative time delta is rejected before anything is sent, so the server records
			// exactly six controls.
			Nextpeer.requestRecordingControlRewindRecording(opponent, -1);
			fail("negative delta was accepted");
		} catch (IllegalArgumentException expected) {
		}
		Nextpeer.requestRecordingControlScoreModifier(opponent, -5);
		Nextpeer.requestRecordingControlPauseRecording(opponent);
		Nextpeer.requestRecordingControlResumeRecording(opponent);
		Nextpeer.requestRecordingControlStopRecording(opponent);
		Nextpeer.requestRecordingControlRewindRecording(opponent, 3);
		Nextpeer.requestRecordingControlFastForwardRecording(opponent, 4);

		TestSupport.await(() -> server.recordingControls().size() == 6);
		List<Map<String, Object>> controls = server.recordingControls();
		// Controls arrive in call order. A score modifier is type 1, with positive 0 for a
		// negative amount. Playback commands are type 2: pause 3, resume 1, stop 2, rewind 4 and
		// fast-forward 5, and only rewind and fast-forward carry a nonzero delta.
		assertEquals(map("type", 1, "userId", opponent, "modifier", -5, "positive", 0), controls.get(0));
		assertEquals(map("type", 2, "userId", opponent, "command", 3, "timeDelta", 0), controls.get(1));
		assertEquals(map("type", 2, "userId", opponent, "command", 1, "timeDelta", 0), controls.get(2));
		assertEquals(map("type", 2, "userId", opponent, "command", 2, "timeDelta", 0), controls.get(3));
		assertEquals(map("type", 2, "userId", opponent, "command", 4, "timeDelta", 3), controls.get(4));
		assertEquals(map("type", 2, "userId", opponent, "command", 5, "timeDelta", 4), controls.get(5));
	}

	@Test
	public void gameControlledTournamentEndsWithTheGamesFinalScore() {
		play(Tournament.TournamentItemType.NPTournamentItemTypeGameControlled.getValue());
		assertTrue(game.start.isGameControlled);
		// A game-controlled tournament has no clock, so the time left reads 0.
		assertEquals(0, Nextpeer.timeLeftForTournament());

		Nextpeer.reportControlledTournamentOverWithScore(77);
		// The tournament ends as soon as this call returns, while the end callback and the final
		// score reach the game and the server later.
		assertFalse(Nextpeer.isCurrentlyInTournament());
		TestSupport.await(() -> game.end != null);
		TestSupport.await(() -> Integer.valueOf(77).equals(server.finalScore(me)));
	}

	@Test
	public void forfeitLeavesTheRoomAndNoLaterUpdateReachesTheGame() throws Exception {
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		// Captured before the forfeit, so its socket can still be checked once the forfeit has
		// run.
		final UdpConnection udp = (UdpConnection) field(TournamentService.getInstance().connection, "udpConnection");
		Nextpeer.reportForfeitForCurrentTournament();
		TestSupport.await(() -> udp.mSocket.isClosed());
		assertFalse(Nextpeer.isCurrentlyInTournament());
		assertEquals(0, TournamentService.getInstance().getPlayerCount());
		TestSupport.await(() -> server.rooms().isEmpty());

		// Set to null so any status arriving after the forfeit would show in the checks below.
		game.status = null;
		Nextpeer.pushDataToOtherPlayers(new byte[] { 1 });
		server.endTournaments();
		// 1500 ms gives late traffic time to arrive, yet nothing may reach the game or the server.
		idleFor(1500);
		assertNull(game.end);
		assertNull(game.status);
		assertTrue(game.messages.isEmpty());
		assertTrue(server.customData().isEmpty());
	}

	@Test
	public void forfeitWhileConnectingKeepsTheClientOutOfTheRoom() {
		final TournamentService service = TournamentService.getInstance();
		for (Tournament tournament : EntrypointManager.getInstance().getProfile().tournaments) {
			if (tournament.getTypeId() == Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue()) {
				// Signs in without waiting for the start, so the forfeit below lands while the
				// room connection is still being set up.
				service.signIn(tournament);
				break;
			}
		}
		// A non-null connection means the sign-in has begun connecting.
		TestSupport.await(() -> service.connection != null);
		Nextpeer.reportForfeitForCurrentTournament();
		idleFor(1500);
		assertFalse(service.isActive());
		// No start is ever delivered to the game.
		assertNull(game.start);
	}

	/** Counts the error and disconnect reports a tournament listener gets. */
	static final class Reports extends TournamentListener {
		/**
		 * Each count must stay at one, which shows a failure is reported once and through one
		 * callback only.
		 */
		int errors;
		int disconnects;

		@Override
		public void onEncounterError(String reason) {
			errors++;
		}

		@Override
		public void onDisconnectFromServer() {
			disconnects++;
		}
	}

	@Test
	public void aBrokenOrClosedConnectionReachesTheListenersOnceAndIsClosed() throws Exception {
		Reports reports = new Reports();
		TournamentService.getInstance().addListener(reports);
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		final SocketChannel broken = channel();
		// A broken connection must report one error and no disconnect.
		server.breakConnections();
		TestSupport.await(() -> reports.errors > 0);
		TestSupport.await(() -> !broken.isOpen());
		// The extra 500 ms leaves room for a duplicate report that must not come.
		idleFor(500);
		assertEquals(1, reports.errors);
		assertEquals(0, reports.disconnects);
		assertFalse(Nextpeer.isCurrentlyInTournament());

		// A second tournament after the error shows that sign-in still works with the same
		// listener registered.
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		final SocketChannel closed = channel();
		// A closed connection reports a disconnect, while the error count stays at the one from
		// before.
		server.closeConnections();
		TestSupport.await(() -> reports.disconnects > 0);
		TestSupport.await(() -> !closed.isOpen());
		idleFor(500);
		assertEquals(1, reports.disconnects);
		assertEquals(1, reports.errors);
	}

	// The rules the sends rest on, with the stand-in's tablerConfig: scores at most every 500 ms,
	// 20 reliable packets a second of at most 1024 bytes, 30 unreliable packets a second.

	@Test
	public void scoresWithinTheIntervalAreHeldAndSentPeakFirstAndARepeatIsNotResent() {
		// The first score goes out at once. 50 and 20, reported inside the 500 ms interval, are
		// still missing after 600 ms and arrive only once the next score is reported, the peak 50
		// ahead of the latest 20.
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		Nextpeer.reportScoreForCurrentTournament(10);
		Nextpeer.reportScoreForCurrentTournament(50);
		Nextpeer.reportScoreForCurrentTournament(20);
		idleFor(600);
		assertEquals(Arrays.asList(10), server.scores(me));

		Nextpeer.reportScoreForCurrentTournament(15);
		idleFor(600);
		// Repeating 15 adds nothing because it equals the last score sent, so 16 becomes the fifth
		// entry.
		Nextpeer.reportScoreForCurrentTournament(15);
		Nextpeer.reportScoreForCurrentTournament(16);
		TestSupport.await(() -> server.scores(me).size() == 5);
		assertEquals(Arrays.asList(10, 50, 20, 15, 16), server.scores(me));

		// a held score reported again after the interval is sent
		Nextpeer.reportScoreForCurrentTournament(30);
		idleFor(600);
		Nextpeer.reportScoreForCurrentTournament(30);
		TestSupport.await(() -> server.scores(me).size() == 6);
		assertEquals(Integer.valueOf(30), server.lastScore(me));
	}

	@Test
	public void reliableDataIsCappedInSizeAndRate() {
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		// Exactly 1024 bytes is still accepted, as the first entry's length shows.
		Nextpeer.pushDataToOtherPlayers(new byte[1024]);
		// 25 sends in all, five more than the 20-per-second cap.
		for (int i = 1; i < 25; i++) {
			Nextpeer.pushDataToOtherPlayers(new byte[] { (byte) i });
		}
		TestSupport.await(() -> game.messages.size() == 20);
		assertEquals(1024, server.customData().get(0).length);
		// Another second adds nothing, so the excess sends were dropped rather than queued.
		idleFor(1000);
		assertEquals(20, server.customData().size());

		// Once the window has passed, a new push goes through.
		Nextpeer.pushDataToOtherPlayers(new byte[] { 99 });
		TestSupport.await(() -> server.customData().size() == 21);
	}

	@Test
	public void unreliableDataIsCappedInSizeAndRate() {
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		// 1301 bytes is over the UDP size cap and is dropped, while 1300 passes, as the first
		// entry's length shows.
		Nextpeer.unreliablePushDataToOtherPlayers(new byte[1301]);
		Nextpeer.unreliablePushDataToOtherPlayers(new byte[1300]);
		for (int i = 1; i < 35; i++) {
			Nextpeer.unreliablePushDataToOtherPlayers(new byte[] { (byte) i });
		}
		// Only 29 datagrams get through, and the count still holds after another 500 ms.
		TestSupport.await(() -> game.unreliableMessages.size() == 29);
		idleFor(500);
		assertEquals(1300, server.udpData().get(0).length);
		assertEquals(29, server.udpData().size());
	}

	@Test
	public void anOpponentWhoQuitAfterTheStartIsListedOnceInTheFinalResults() throws Exception {
		final List<NPTournamentPlayerResult> results = new ArrayList<NPTournamentPlayerResult>();
		TournamentService.getInstance().addListener(new TournamentListener() {
			@Override
			public void onReceiveResults(ArrayList<NPTournamentPlayerResult> received, boolean isFinished) {
				results.addAll(received);
			}
		});
		play(Tournament.TournamentItemType.NPTournamentItemTypeTimeLimit.getValue());
		// the room update the server sends when the opponent leaves
		((ConnectionEventListener) field(TournamentService.getInstance(), "connectionListener"))
				.onPlayerStatusChanged(server.player(server.opponentId()));
		// After the room update, the end results must still list the opponent.
		server.endTournaments();
		TestSupport.await(() -> !results.isEmpty());
		// Two entries, not three, show that the opponent who left is listed once, behind this
		// player and flagged as forfeited.
		assertEquals(2, results.size());
		assertEquals(me, results.get(0).player.getUserId());
		assertEquals(server.opponentId(), results.get(1).player.getUserId());
		assertTrue(results.get(1).didForfeit);
	}

	@Test
	public void udpFromAPeerKnownByItsPublicAddressIsDelivered() throws Exception {
		final List<String> received = new ArrayList<String>();
		// Uses the StubServer's room port as its server address, with me as the sender id.
		final UdpConnection udp = new UdpConnection("127.0.0.1", roomPort(server), me, new UdpListener() {
			@Override
			public void onDataReceived(byte[] data, String fromUserId, String topic) {
				received.add(fromUserId + " " + topic + " " + data[0]);
			}

			@Override
			public void onError(Exception e) {
			}
		});
		udp.open();
		// A non-null mSenderHandler is taken as the sign that open has finished.
		TestSupport.await(() -> udp.mSenderHandler != null);
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// The peer is registered by its public address only; the internal address is left
			// null.
			udp.setPlayerAddress("peer", PlayerIpContainer.fromAddresses("127.0.0.1", peer.getLocalPort(), null, null));
			final UdpMessage message = new UdpMessage(UdpMessage.MessageType.DeveloperBuffer, 1);
			message.setSenderUserId("peer");
			message.setRoomId("room-1");
			message.setContent(new byte[] { 7 });
			final DatagramPacket packet = message.toPacket();
			// Addressed to the connection's own socket, so the packet arrives from the peer's
			// registered address and port.
			packet.setSocketAddress(new InetSocketAddress("127.0.0.1", udp.mSocket.getLocalPort()));
			peer.send(packet);
			TestSupport.await(() -> received.size() == 1);
			// The listener gets the sender id, the room id as the topic, and the first content
			// byte.
			assertEquals("peer room-1 7", received.get(0));
		} finally {
			// Closed in finally so a failed assertion does not leave the socket open.
			udp.close();
		}
	}
}
