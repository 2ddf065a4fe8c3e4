/*
 * start() builds the server, then starts the HTTP server and two daemon threads: one accepts room
 * connections and serves each with a StubRoom on its own thread, and the other reads UDP. A
 * single-thread timer runs the rooms' delayed events. The shared state (users, matches, rooms,
 * recorded scores and buffers) is guarded by this object's monitor, and the getters the tests read
 * return copies. stop() closes the sockets, stops the timer and resets every open room.
 */
package com.pelverix.android;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A stand-in for the game's server, for the tests and the example; it is not the real service.
 * Everything runs on 127.0.0.1 and free ports, answered from this object's own state:
 * HTTP for RequestManager's requests and the two pages the web dialog opens, the room protocol
 * over TCP (see {@link StubRoom}) and UDP on the same port number as the room's TCP.
 * Tournaments come from stub-tournaments.json. One simulated opponent joins each room.
 */
public final class StubServer {

	private static final String HOST = "127.0.0.1";
	private static final String OPPONENT_ID = "stub-opponent";

	// TournamentMatch and NPTournamentMatchPlayer status codes
	private static final int MATCH_OPEN = 1, MATCH_CLOSED = 2, MATCH_EXPIRED = 3, MATCH_ARCHIVED = 5;
	private static final int PLAYER_CREATED = 1, PLAYER_INVITED = 2, PLAYER_PLAYED = 4, PLAYER_QUIT = 5, PLAYER_ARCHIVED = 7;
	private static final int MATCH_SECONDS = 24 * 60 * 60;

	private static final class User {
		final String id;
		String token;
		String name;
		String imageUrl;
		String socialId;

		User(String id, String name, String imageUrl) {
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
		}
	}

	private static final class Match {
		final int id;
		final String tournamentId;
		final String creator;
		final long created = System.currentTimeMillis();
		int status = MATCH_OPEN;
		final Map<String, int[]> players = new LinkedHashMap<String, int[]>(); // user id -> {status, score}

		Match(int id, String tournamentId, String creator) {
			this.id = id;
			this.tournamentId = tournamentId;
			this.creator = creator;
		}

		int secondsLeft() {
			return (int) Math.max(0, MATCH_SECONDS - (System.currentTimeMillis() - created) / 1000);
		}

		int status() {
			return status == MATCH_OPEN && secondsLeft() == 0 ? MATCH_EXPIRED : status;
		}
	}

	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		final Thread t = new Thread(r, "StubServer-timer");
		t.setDaemon(true);
		return t;
	});
	private final Gson gson = new Gson();
	private final JsonArray tournaments;
	private final HttpServer http;
	private final ServerSocket roomSocket;
	private final DatagramSocket udp;
	private final String sharedKey = UUID.randomUUID().toString();

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<Integer, Match> matches = new LinkedHashMap<Integer, Match>();
	private final List<StubRoom> rooms = new ArrayList<StubRoom>();
	private final List<String> analytics = new ArrayList<String>();
	private final Map<String, List<Integer>> scores = new HashMap<String, List<Integer>>();
	private final Map<String, Integer> finalScores = new HashMap<String, Integer>();
	private final List<byte[]> customData = new ArrayList<byte[]>();
	private final List<byte[]> udpData = new ArrayList<byte[]>();
	private final List<Map<String, Object>> recordingControls = new ArrayList<Map<String, Object>>();
	private int nextUser = 1;
	private int nextMatch = 1;
	private int nextRoom = 1;
	private int opponentSeq;
	private final Random random = new Random();
	private Integer seed;
	private int nextInteractionState;

	private StubServer() throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("/stub-tournaments.json")) {
			tournaments = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("tournaments");
		}
		final InetAddress host = InetAddress.getByName(HOST);
		http = HttpServer.create(new InetSocketAddress(host, 0), 0);
		http.createContext("/", this::handle);
		// the room's TCP and UDP share one port number
		ServerSocket tcp;
		DatagramSocket datagrams;
		while (true) {
			tcp = new ServerSocket(0, 50, host);
			try {
				datagrams = new DatagramSocket(new InetSocketAddress(host, tcp.getLocalPort()));
				break;
			} catch (SocketException e) {
				tcp.close();
			}
		}
		roomSocket = tcp;
		udp = datagrams;
		// the opponent is the first user
		users.put(OPPONENT_ID, new User(OPPONENT_ID, "Opponent", image(OPPONENT_ID)));
	}

	public static StubServer start() throws IOException {
		final StubServer server = new StubServer();
		server.http.start();
		daemon(server::acceptRooms, "StubServer-tcp");
		daemon(server::receiveUdp, "StubServer-udp");
		return server;
	}

	private static void daemon(Runnable r, String name) {
		final Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public String getBaseUrl() {
		return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		udp.close();
		try {
			roomSocket.close();
		} catch (IOException e) {
			// already closed
		}
		timer.shutdownNow();
		for (StubRoom room : rooms()) {
			room.close(true);
		}
	}

	// ---- what the tests read

	public synchronized String nameOf(String userId) {
		final User user = users.get(userId);
		return user == null ? null : user.name;
	}

	public synchronized String avatarOf(String userId) {
		final User user = users.get(userId);
		return user == null ? null : user.imageUrl;
	}

	public synchronized int matchStatus(int matchId) {
		final Match match = matches.get(matchId);
		return match == null ? 0 : match.status();
	}

	public synchronized List<String> analyticsEvents() {
		return new ArrayList<String>(analytics);
	}

	public synchronized Integer lastScore(String userId) {
		final List<Integer> list = scores.get(userId);
		return list == null ? null : list.get(list.size() - 1);
	}

	/** Every UpdateScore value the user sent, in order. */
	public synchronized List<Integer> scores(String userId) {
		return new ArrayList<Integer>(scores.getOrDefault(userId, List.of()));
	}

	public synchronized Integer finalScore(String userId) {
		return finalScores.get(userId);
	}

	public synchronized List<byte[]> customData() {
		return new ArrayList<byte[]>(customData);
	}

	public synchronized List<byte[]> udpData() {
		return new ArrayList<byte[]>(udpData);
	}

	public synchronized List<Map<String, Object>> recordingControls() {
		return new ArrayList<Map<String, Object>>(recordingControls);
	}

	// ---- what the tests cause

	/** Sends TournamentOverWithRanks in every room; FinalRanks follow the client's final score. */
	public void endTournaments() {
		for (StubRoom room : rooms()) {
			room.end();
		}
	}

	/** Resets every room connection: the client sees a read error. */
	public void breakConnections() {
		for (StubRoom room : rooms()) {
			room.close(true);
		}
	}

	/** Closes every room connection cleanly: the client sees the disconnect. */
	public void closeConnections() {
		for (StubRoom room : rooms()) {
			room.close(false);
		}
	}

	public String opponentId() {
		return OPPONENT_ID;
	}

	/** Later profile replies carry this controller.nextInteractionState (0 until set). */
	public synchronized void nextInteraction(int state) {
		nextInteractionState = state;
	}

	/** The seed of the last start the server sent (null before the first). */
	public synchronized Integer seed() {
		return seed;
	}

	synchronized int newSeed() {
		seed = random.nextInt();
		return seed;
	}

	// ---- state the rooms use

	synchronized List<StubRoom> rooms() {
		return new ArrayList<StubRoom>(rooms);
	}

	synchronized void removeRoom(StubRoom room) {
		rooms.remove(room);
	}

	/** The room's entry for a player: id, name, image, not recording. */
	synchronized Map<String, Object> player(String userId) {
		final User user = users.get(userId);
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", userId);
		map.put("name", user == null ? userId : user.name);
		map.put("imageUrl", user == null ? image(userId) : user.imageUrl);
		map.put("recording", 0);
		return map;
	}

	/** The tournament a room plays: by public id, or the one of the match. Null if unknown. */
	synchronized JsonObject tournamentOf(String publicId, int matchId) {
		if (matchId != 0) {
			final Match match = matches.get(matchId);
			return match == null ? null : tournament(match.tournamentId);
		}
		return tournament(publicId);
	}

	synchronized int roomNumber() {
		return nextRoom++;
	}

	synchronized int secondsLeft(int matchId) {
		final Match match = matches.get(matchId);
		return match == null ? 0 : match.secondsLeft();
	}

	/** Whether a player of the match other than the client and the opponent has yet to play. */
	synchronized boolean waitsForFriends(int matchId, String userId) {
		for (Map.Entry<String, int[]> player : matches.get(matchId).players.entrySet()) {
			if (!player.getKey().equals(userId) && !player.getKey().equals(OPPONENT_ID) && player.getValue()[0] < PLAYER_PLAYED) {
				return true;
			}
		}
		return false;
	}

	synchronized void score(String userId, int score, boolean isFinal) {
		scores.computeIfAbsent(userId, key -> new ArrayList<Integer>()).add(score);
		if (isFinal) {
			finalScores.put(userId, score);
		}
	}

	synchronized void died(String userId, int finalScore) {
		finalScores.put(userId, finalScore);
	}

	synchronized void customMessage(byte[] data) {
		customData.add(data);
	}

	synchronized void recordingControl(Map<String, Object> control) {
		recordingControls.add(control);
	}

	/** Records a played match room: each player of the match who was in the room has played. */
	synchronized void played(int matchId, Map<String, Integer> scores) {
		final Match match = matches.get(matchId);
		if (match == null) {
			return;
		}
		boolean pending = false;
		for (Map.Entry<String, int[]> player : match.players.entrySet()) {
			final Integer score = scores.get(player.getKey());
			if (score != null) {
				player.getValue()[0] = PLAYER_PLAYED;
				player.getValue()[1] = score;
			}
			pending |= player.getValue()[0] < PLAYER_PLAYED;
		}
		if (!pending && match.status == MATCH_OPEN) {
			match.status = MATCH_CLOSED;
		}
	}

	private void acceptRooms() {
		try {
			while (true) {
				final Socket socket = roomSocket.accept();
				final StubRoom room = new StubRoom(this, socket);
				synchronized (this) {
					rooms.add(room);
				}
				daemon(room, "StubServer-room");
			}
		} catch (IOException | RuntimeException e) {
			// stopped
		}
	}

	/** DeveloperBuffers are recorded, then mirrored by the opponent of the sender's room. */
	@SuppressWarnings("unchecked")
	private void receiveUdp() {
		final byte[] buffer = new byte[1500];
		while (!udp.isClosed()) {
			try {
				final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				final Object value = ObjectSerializer.deserialize(ByteBuffer.wrap(buffer, 0, packet.getLength()));
				if (!(value instanceof Map)) {
					continue;
				}
				final Map<String, Object> map = (Map<String, Object>) value;
				final Object content = map.get("content");
				if (!Integer.valueOf(UdpMessage.MessageType.DeveloperBuffer.getCode()).equals(map.get("type"))
						|| !(content instanceof byte[])) {
					continue;
				}
				synchronized (this) {
					udpData.add((byte[]) content);
				}
				for (StubRoom room : rooms()) {
					if (room.isOf((String) map.get("user"))) {
						room.mirrorUdp((byte[]) content, packet.getSocketAddress());
					}
				}
			} catch (IOException | RuntimeException e) {
				// a closed socket ends the loop, a bad packet is skipped
			}
		}
	}

	/** The opponent's UDP sequence, rising across rooms. */
	synchronized int nextOpponentSeq() {
		return ++opponentSeq;
	}

	void sendUdp(byte[] data, SocketAddress to) throws IOException {
		udp.send(new DatagramPacket(data, data.length, to));
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		String type = "application/json; charset=utf-8";
		String reply;
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				reply = page(path, query(exchange.getRequestURI().getRawQuery()));
				type = "text/html; charset=utf-8";
			} else {
				final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				final Object result = post(path, JsonParser.parseString(body).getAsJsonObject());
				reply = result == null ? "{}" : gson.toJson(result);
				status = result == null ? 401 : 200;
			}
		} catch (RuntimeException e) {
			reply = "{\"error\":" + gson.toJson(String.valueOf(e.getMessage())) + "}";
			status = 404;
		}
		final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The reply of a POST, null for an unknown user or token (401). */
	private synchronized Object post(String path, JsonObject in) {
		if (path.equals("register/guest")) {
			final User user = register(null);
			return Map.of("isNew", 1, "userUuid", user.id, "sessionToken", user.token);
		}
		if (path.equals("register/facebook")) {
			final User user = register(string(in, "socialId"));
			return Map.of("userUuid", user.id, "sessionToken", user.token);
		}
		final User user = users.get(string(in, "userId"));
		if (user == null || user.token == null || !user.token.equals(string(in, "sessionToken"))) {
			return null;
		}
		switch (path) {
			case "entrypoint":
				if (string(in, "playerName") != null) {
					user.name = string(in, "playerName");
				}
				if (string(in, "avatarUrl") != null) {
					user.imageUrl = string(in, "avatarUrl");
				}
				return profile(user);
			case "match/create": {
				final String tournamentId = string(in, "tournamentId");
				found(tournament(tournamentId), "tournament " + tournamentId);
				final Match match = new Match(nextMatch++, tournamentId, user.id);
				match.players.put(user.id, new int[] {PLAYER_CREATED, -999});
				for (JsonElement friend : in.getAsJsonArray("friendIds")) {
					match.players.put(found(users.get(friend.getAsString()), "user " + friend).id, new int[] {PLAYER_INVITED, -999});
				}
				matches.put(match.id, match);
				return Map.of("matchId", match.id);
			}
			case "match/forfeit": {
				final Match match = match(in, user);
				match.players.get(user.id)[0] = PLAYER_QUIT;
				match.status = MATCH_CLOSED;
				return Map.of();
			}
			case "match/archive": {
				final Match match = match(in, user);
				match.players.get(user.id)[0] = PLAYER_ARCHIVED;
				match.status = MATCH_ARCHIVED;
				return Map.of();
			}
			case "tournament/signin":
				found(tournament(string(in, "tournamentId")), "tournament " + string(in, "tournamentId"));
				return signIn();
			case "match/signin":
				match(in, user);
				return signIn();
			case "friends": {
				// the other users, the opponent last
				final List<Map<String, String>> friends = new ArrayList<Map<String, String>>();
				final List<User> others = new ArrayList<User>(users.values());
				others.add(others.remove(0));
				for (User friend : others) {
					if (friend != user) {
						friends.add(Map.of("id", friend.id, "name", friend.name, "imageUrl", friend.imageUrl));
					}
				}
				return Map.of("friends", friends);
			}
			case "analytics":
				for (JsonElement event : in.getAsJsonArray("events")) {
					analytics.add(event.getAsString());
				}
				return Map.of();
			default:
				throw new IllegalArgumentException(path + " not found");
		}
	}

	private User register(String socialId) {
		User user = null;
		for (User known : users.values()) {
			if (socialId != null && socialId.equals(known.socialId)) {
				user = known;
			}
		}
		if (user == null) {
			final String id = "user-" + nextUser++;
			user = new User(id, "Player " + id.substring(5), image(id));
			user.socialId = socialId;
			users.put(id, user);
		}
		user.token = UUID.randomUUID().toString();
		return user;
	}

	private Map<String, Object> signIn() {
		return Map.of("result", Map.of("address", HOST, "port", roomSocket.getLocalPort()));
	}

	private Match match(JsonObject in, User user) {
		final Match match = found(matches.get(in.get("matchId").getAsInt()), "match " + in.get("matchId"));
		found(match.players.get(user.id), "player " + user.id + " of match " + match.id);
		return match;
	}

	private static <T> T found(T value, String what) {
		if (value == null) {
			throw new IllegalArgumentException(what + " not found");
		}
		return value;
	}

	/** The PlayerSession JSON of a user. */
	private Map<String, Object> profile(User user) {
		final Map<String, Object> profile = new HashMap<String, Object>();
		profile.put("profileInfo", Map.of("userId", user.id, "name", user.name, "imageUrl", user.imageUrl));
		final JsonArray list = tournaments.deepCopy();
		for (JsonElement tournament : list) {
			final JsonObject t = tournament.getAsJsonObject();
			t.addProperty("imageUrl", getBaseUrl() + t.get("imageUrl").getAsString());
		}
		profile.put("tournaments", list);
		final List<Map<String, Object>> own = new ArrayList<Map<String, Object>>();
		for (Match match : matches.values()) {
			final int[] self = match.players.get(user.id);
			if (self != null && self[0] != PLAYER_ARCHIVED) {
				own.add(matchJson(match));
			}
		}
		profile.put("matches", own);
		final Map<String, Object> controller = new HashMap<String, Object>();
		controller.put("gameId", 1);
		controller.put("loggingEnabled", false);
		controller.put("nextInteractionState", nextInteractionState);
		controller.put("players", List.of(Map.of("rank", 1)));
		controller.put("opponents", List.of(Map.of("rank", 2)));
		controller.put("canPlayWithFriends", true);
		controller.put("needsNameChange", false);
		controller.put("actions", List.of(Map.of("position", 5, "title", "Customize",
				"subtitle", getBaseUrl() + "ui/customize/customize", "actionType", "NPA_SERVER_ACTION_CUSTOMIZE")));
		profile.put("controller", controller);
		profile.put("settings", Map.of("cookies", "", "sharedKey", sharedKey, "aiPercentage", 0));
		profile.put("tablerConfig", Map.of("scoreIntervalMs", 500, "packetsPerSecond", 20, "maxPacketSize", 1024,
				"unreliablePacketsPerSecond", 30));
		return profile;
	}

	private Map<String, Object> matchJson(Match match) {
		final List<Map<String, Object>> players = new ArrayList<Map<String, Object>>();
		for (Map.Entry<String, int[]> entry : match.players.entrySet()) {
			final Map<String, Object> player = player(entry.getKey());
			player.put("status", entry.getValue()[0]);
			player.put("score", entry.getValue()[1]);
			players.add(player);
		}
		final Map<String, Object> json = new HashMap<String, Object>();
		json.put("creator", match.creator);
		json.put("matchId", match.id);
		json.put("secondsLeft", match.secondsLeft());
		json.put("status", match.status());
		json.put("tournamentId", match.tournamentId);
		json.put("limit", tournament(match.tournamentId).get("limit").getAsInt());
		json.put("players", players);
		return json;
	}

	private JsonObject tournament(String publicId) {
		for (JsonElement tournament : tournaments) {
			if (tournament.getAsJsonObject().get("publicId").getAsString().equals(publicId)) {
				return tournament.getAsJsonObject();
			}
		}
		return null;
	}

	private String image(String name) {
		return getBaseUrl() + "img/" + name + ".png";
	}

	private static String string(JsonObject in, String key) {
		final JsonElement value = in.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	// ---- the pages the web dialog opens

	private String page(String path, Map<String, String> query) throws IOException {
		final String file;
		final Map<String, String> values = new HashMap<String, String>();
		if (path.equals("ui/customize/customize")) {
			file = "/stub-customize.html";
			User user;
			synchronized (this) {
				// the user the dialog sent, or a new guest to log in as
				user = users.get(query.get("i"));
				if (user == null || user.token == null || !user.token.equals(query.get("s"))) {
					user = register(null);
				}
			}
			values.put("userId", user.id);
			values.put("sessionToken", user.token);
		} else if (path.equals("fb/feed")) {
			file = "/stub-feed.html";
			values.put("message", String.valueOf(query.get("fm")));
			values.put("story", query.get("fn") + " (" + query.get("ft") + ")");
		} else {
			throw new IllegalArgumentException(path + " not found");
		}
		String html;
		try (InputStream in = StubServer.class.getResourceAsStream(file)) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (Map.Entry<String, String> value : values.entrySet()) {
			html = html.replace("{" + value.getKey() + "}", escape(value.getValue()));
		}
		return html;
	}

	private static Map<String, String> query(String raw) {
		final Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
