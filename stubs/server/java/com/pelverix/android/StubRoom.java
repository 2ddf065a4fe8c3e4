/*
 * run() reads each frame's fixed-size header, then exactly the body length that header names, and
 * dispatches the frame; frames of unknown type are skipped. A join sends RoomDetails and, half a
 * second later, either the start event or ShowPlayNow; start() is guarded so it runs only once. A
 * heartbeat event goes out every five seconds until close(), which also removes the room from the
 * server's list. Any read error or runtime failure ends the loop and closes the connection
 * cleanly.
 */
package com.pelverix.android;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in for the game's server ({@link StubServer}), for the tests and the example:
 * one client's room connection, speaking the room protocol (52-byte header frames, serialized
 * values). The client shares the room with the server's simulated opponent, which mirrors it:
 * its score is half the client's, it sends the client's custom messages and UDP buffers back as
 * its own, and it finishes when the client does.
 */
final class StubRoom implements Runnable {

	private static final int TIME_LIMIT = 1, GAME_CONTROLLED = 3;

	private final StubServer server;
	private final Socket socket;
	private final OutputStream out;
	private final ScheduledFuture<?> heartbeat;
	private String userId;
	private JsonObject tournament;
	private int matchId;
	private String roomName;
	private boolean started;
	private volatile boolean over;
	private volatile boolean dead;
	private volatile Integer lastScore;
	private volatile Integer finalScore;

	StubRoom(StubServer server, Socket socket) throws IOException {
		this.server = server;
		this.socket = socket;
		this.out = socket.getOutputStream();
		this.heartbeat = server.timer.scheduleAtFixedRate(
				() -> event(TournamentEvent.kNPTablerEventHeartbeat, null), 5, 5, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
			final byte[] head = new byte[MessageHeader.HEADER_SIZE];
			while (true) {
				in.readFully(head);
				final MessageHeader header = new MessageHeader(ByteBuffer.wrap(head));
				final byte[] body = new byte[header.getLength()];
				in.readFully(body);
				if (header.getType() != null) {
					receive(header.getType(), ByteBuffer.wrap(body));
				}
			}
		} catch (IOException | RuntimeException e) {
			// the client left, or the connection was closed here
		} finally {
			close(false);
		}
	}

	boolean isOf(String user) {
		return user != null && user.equals(userId) && roomName != null;
	}

	// ---- what the client sends

	private void receive(MessageType type, ByteBuffer body) {
		switch (type) {
			case Connect:
				userId = (String) map(body).get("userId");
				break;
			case RoomJoin:
				body.getInt(); // room type
				body.getInt(); // room limit
				join(ByteBufferUtils.readString(body), 0);
				break;
			case MatchJoin:
				join(null, (Integer) map(body).get("matchId"));
				break;
			case Event:
				receiveEvent(body.getInt(), body.hasRemaining() ? map(body) : null);
				break;
			case UpdateScore: {
				final int score = body.getInt();
				final boolean isFinal = body.get() == 1;
				server.score(userId, score, isFinal);
				lastScore = score;
				if (isFinal) {
					finalScore = score;
				}
				if (isFinal && over) {
					finalRanks();
				}
				break;
			}
			case TournamentCustomMessage: {
				final byte[] data = (byte[]) map(body).get("customBuffer");
				server.customMessage(data);
				final Map<String, Object> opponent = server.player(server.opponentId());
				final Map<String, Object> message = new HashMap<String, Object>();
				message.put("customBuffer", data);
				message.put("id", opponent.get("id"));
				message.put("name", opponent.get("name"));
				message.put("profileImage", opponent.get("imageUrl"));
				message.put("bot", 0);
				send(MessageType.TournamentCustomMessage, encode(message));
				break;
			}
			case RecordingControl: {
				final Map<String, Object> control = new HashMap<String, Object>();
				control.put("type", body.getInt());
				control.putAll(map(body));
				server.recordingControl(control);
				break;
			}
			default:
				break;
		}
	}

	private void receiveEvent(int code, Map<String, Object> extra) {
		if (code == TournamentEvent.kNPTablerEventTournamentStatusRequest.getValue()) {
			final ArrayList<Object> players = new ArrayList<Object>();
			for (Map.Entry<String, Integer> score : scores().entrySet()) {
				final Map<String, Object> player = new HashMap<String, Object>();
				player.put("playerId", score.getKey());
				player.put("score", score.getValue());
				player.put("isStillPlaying", over || dead ? 0 : 1);
				players.add(player);
			}
			event(TournamentEvent.kNPTablerEventTournamentStatusResponse, Map.of("players", players));
		} else if (code == TournamentEvent.kNPTablerEventPlayNow.getValue()) {
			start();
		} else if (code == TournamentEvent.kNPTablerEventAboutToDisconnect.getValue()) {
			close(false);
		} else if (code == TournamentEvent.kNPTablerEventUserDied.getValue()) {
			finalScore = (Integer) extra.get("finalScore");
			server.died(userId, finalScore);
			dead = true;
			if (tournament.get("typeId").getAsInt() == GAME_CONTROLLED) {
				// the opponent finishes half a second after the client
				pulse(false);
				server.timer.schedule(() -> pulse(true), 500, TimeUnit.MILLISECONDS);
			}
		}
	}

	// ---- what the room sends

	private void join(String tournamentId, int matchId) {
		this.matchId = matchId;
		tournament = server.tournamentOf(tournamentId, matchId);
		if (tournament == null) {
			close(false);
			return;
		}
		final int number = server.roomNumber();
		roomName = "room-" + number;
		final ArrayList<Object> users = new ArrayList<Object>();
		users.add(server.player(userId));
		users.add(server.player(server.opponentId()));
		final Map<String, Object> details = new HashMap<String, Object>();
		details.put("roomId", number);
		details.put("roomLimit", tournament.get("limit").getAsInt());
		details.put("roomType", 1);
		details.put("timeLimit", tournament.get("timeLimit").getAsInt());
		details.put("roomName", roomName);
		details.put("extraData", new HashMap<String, Object>());
		details.put("users", users);
		send(MessageType.RoomDetails, encode(details));
		if (matchId != 0 && server.waitsForFriends(matchId, userId)) {
			// friends of the match are not here: the client may start without them (PlayNow)
			server.timer.schedule(() -> event(TournamentEvent.kNPTablerEventShowPlayNow, Map.of()), 500, TimeUnit.MILLISECONDS);
		} else {
			server.timer.schedule(this::start, 500, TimeUnit.MILLISECONDS);
		}
	}

	private synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		final int timeLimit = tournament.get("timeLimit").getAsInt();
		event(TournamentEvent.kNPTablerEventStartTournament, Map.of("time", timeLimit, "seed", server.newSeed()));
		if (tournament.get("typeId").getAsInt() == TIME_LIMIT && timeLimit > 0) {
			server.timer.schedule(this::end, timeLimit, TimeUnit.SECONDS);
		}
	}

	/** TournamentOverWithRanks; FinalRanks follow the client's final score. */
	synchronized void end() {
		if (over || roomName == null) {
			return;
		}
		over = true;
		send(MessageType.TournamentOverWithRanks, encode(Map.of("scores", ranks())));
	}

	private void finalRanks() {
		final Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("scores", ranks());
		if (matchId != 0) {
			final Map<String, Object> data = Map.of("data", Map.of("secondsLeft", server.secondsLeft(matchId)));
			extra.put("matchData", Map.of("matchData", data));
			server.played(matchId, scores());
		}
		event(TournamentEvent.kNPTablerEventFinalRanks, extra);
	}

	private void pulse(boolean opponentDead) {
		final ArrayList<Object> users = new ArrayList<Object>();
		for (Map.Entry<String, Integer> score : scores().entrySet()) {
			final Map<String, Object> user = new HashMap<String, Object>();
			user.put("userId", score.getKey());
			user.put("score", score.getValue());
			user.put("dead", score.getKey().equals(userId) || opponentDead ? 1 : 0);
			users.add(user);
		}
		event(TournamentEvent.kNPTablerEventTournamentPulse, Map.of("users", users));
	}

	/** The opponent sends the client's buffer back as its own. */
	void mirrorUdp(byte[] content, SocketAddress to) {
		final Map<String, Object> packet = new HashMap<String, Object>();
		packet.put("type", UdpMessage.MessageType.DeveloperBuffer.getCode());
		packet.put("seq", server.nextOpponentSeq());
		packet.put("user", server.opponentId());
		packet.put("room", roomName);
		packet.put("content", content);
		try {
			server.sendUdp(encode(packet), to);
		} catch (IOException e) {
			// the client's socket is gone
		}
	}

	/** The client's score in this room (final, else last, else 0) and the opponent's, half of it. */
	private Map<String, Integer> scores() {
		final Integer score = finalScore != null ? finalScore : lastScore;
		final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
		scores.put(userId, score == null ? 0 : score);
		scores.put(server.opponentId(), scores.get(userId) / 2);
		return scores;
	}

	/** The players by score, highest first. */
	private ArrayList<Object> ranks() {
		final List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(scores().entrySet());
		sorted.sort((a, b) -> b.getValue() - a.getValue());
		final ArrayList<Object> ranks = new ArrayList<Object>();
		for (Map.Entry<String, Integer> entry : sorted) {
			ranks.add(Map.of("id", entry.getKey(), "score", entry.getValue()));
		}
		return ranks;
	}

	private void event(TournamentEvent event, Map<String, Object> extra) {
		final byte[] map = extra == null ? new byte[0] : encode(extra);
		send(MessageType.Event, ByteBuffer.allocate(4 + map.length).putInt(event.getValue()).put(map).array());
	}

	private synchronized void send(MessageType type, byte[] body) {
		if (socket.isClosed() || socket.isOutputShutdown()) {
			return;
		}
		final MessageHeader header = new MessageHeader();
		header.setMagic();
		header.setType(type);
		header.setSequence((int) (System.currentTimeMillis() / 1000));
		header.setVersion();
		header.setLength(body.length);
		try {
			final ByteBuffer head = header.getBody();
			final byte[] bytes = new byte[MessageHeader.HEADER_SIZE];
			head.get(bytes);
			out.write(bytes);
			out.write(body);
			out.flush();
		} catch (IOException e) {
			close(false);
		}
	}

	/** Closes the connection: with a reset, or cleanly (the client reads the end of the stream). */
	void close(boolean reset) {
		heartbeat.cancel(false);
		server.removeRoom(this);
		try {
			if (reset) {
				socket.setSoLinger(true, 0);
				socket.close();
			} else if (!socket.isClosed()) {
				socket.shutdownOutput();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(ByteBuffer body) {
		return (Map<String, Object>) ObjectSerializer.deserialize(body);
	}

	private static byte[] encode(Object value) {
		return ByteBufferUtils.concatBuffers(ObjectSerializer.serialize(value)).array();
	}
}
