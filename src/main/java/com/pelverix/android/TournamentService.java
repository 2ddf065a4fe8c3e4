package com.pelverix.android;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tournament service to provide Tournament sessions.
 * The service offers functions to sign in to tournaments and matches, send updates and
 * responds to server events.
 */
final class TournamentService {
	// Invarients and local variables
	/** The single instance of TournamentService */
	private static TournamentService instance = null;
	/** Listeners of the service */
	volatile ListenerList<TournamentListener> listeners = new ListenerList<TournamentListener>();

	// Session objects and params
	/** Sign in status */
	private boolean connected = false;
	/** Was end reported for this tournament session */
	boolean endReported = false;
	/** Is connecting */
	private volatile boolean connecting = false;
	/** The internal state */
	TournamentServiceState state = TournamentServiceState.NPTournamentServiceState_Disconnected;
	/** The active pending sign in request */
	private PendingRequest signInRequest = null;
	/** The tournament for this session */
	Tournament tournament = null;
	/** Session type sent with the sign in request and when joining a room */
	int sessionType = 1;
	// Information from the sign in
	/** The seed for the tournament */
	int seed = 0;
	/** Time limit for this tournament */
	int timeLimit = 0;
	/** The starting time for this session */
	int startTime = 0;
	// Connection
	/** The server address to connect to */
	private String serverAddress;
	/** The server port to connect to */
	private int port;
	/** The connection object for the tabler protocol*/
	TournamentConnection connection = null;

	// Players
	/** Active players list.
	 * Associates between player user id to NPTournamentPlayer */
	Hashtable<String, NPTournamentPlayer> players = new Hashtable<String, NPTournamentPlayer>();
	/** Players that quit the tournament */
	Hashtable<String, NPTournamentPlayer> quitPlayers = new Hashtable<String, NPTournamentPlayer>();
	/** Last reported results */
	ArrayList<NPTournamentPlayerResult> results = null;
	
	// A-Synchronous Match support
	/** Active match id */
	int matchId = 0;
	/** Match seconds left */
	Integer secondsLeft = null;
	
	/** Tournament status timer */
	Timer statusTimer;
	
	boolean showPlayNow = false;
	
	/** Delegate for events from the server */
	private final ConnectionEventListener connectionListener = new ConnectionEventListener() {
		/** Determines if we already reported error during the session */
		private boolean errorReported = false;
		
		// Login is sent before the join. A nonzero matchId joins that match; zero joins the
		// tournament room using sessionType.
		@Override
		public final void onConnected() {
			Logger.logDebug("TournamentService - didConnectToServer");
			state = TournamentServiceState.NPTournamentServiceState_WaitingForRoom;
			// A new session starts here, so a later error or disconnect is reported to listeners
			// again.
			errorReported = false;			

			// login
			AppInfo appInfo = AppInfo.getInstance();
			SessionManager sessionManager = SessionManager.getInstance();
			connection.sendConnectMessage(sessionManager.getUserId(), appInfo.getAppKey(), "1.3.9",
					ClientType.CURRENT);
			
			// Enter rooms / play match
			if (matchId != 0) {
				connection.sendMatchJoin(matchId);				
			} else {
				connection.sendRoomJoin(sessionType, tournament.getLimit(), tournament.getPublicId());
			}
		}

		// errorReported is shared with onError, so only the first of a disconnect or an error per
		// session reaches listeners. disconnect(false) passes false on to connection.stop.
		@Override
		public final void onDisconnect() {
			Logger.logDebug("didDisconnectFromServer");
			if (errorReported) {
				Logger.logDebug("reported on error in this session, avoid reporting the callback");
				return;
			}
			errorReported = true;
			disconnect(false);
			// Listeners are walked from the last index down, and every size() is followed by
			// endIteration() once the loop ends. Each notify loop in this class keeps that
			// pairing.
			for (int i = listeners.size() - 1; i >= 0; --i) {
				listeners.get(i).onDisconnectFromServer();
			}
			listeners.endIteration();
		}

		@Override
		public final void onPlayerJoined(Map<String, Object> playerData) {
			NPTournamentPlayer player = new NPTournamentPlayer(playerData);
			// put replaces an entry with the same user id, so a repeated join never adds a second
			// player.
			players.put(player.getUserId(), player);
			// Report to clients
			for (int i = listeners.size() - 1; i >= 0; --i) {
				listeners.get(i).onPlayerEnteredRoom(player);
			}
			listeners.endIteration();
		}

		// The handling depends on the numeric order of the states. Up to EnteredRoom the player is
		// removed and reported. After the start the player stays in players and is copied to
		// quitPlayers, with no listener call. In any other state the event is ignored.
		@Override
		public final void onPlayerStatusChanged(Map<String, Object> playerData) {
			NPTournamentPlayer player = new NPTournamentPlayer(playerData);
			if (state.getValue() <= TournamentServiceState.NPTournamentServiceState_EnteredRoom.getValue()) {
				players.remove(player.getUserId());
				// Report to client
				for (int i = listeners.size() - 1; i >= 0; --i) {
					listeners.get(i).onPlayerLeftRoom(player);
				}
				listeners.endIteration();
			}
			// When player quits, but tournament started, this is communicated using pulse
			else if (state.getValue() == TournamentServiceState.NPTournamentServiceState_StartedTournament.getValue()) {
				// Add the user to a list of users that quit and requested to send pulse over the players
				NPTournamentPlayer activePlayer = findPlayer(player.getUserId());
				// Only a player already in the active table can be marked as quit.
				if (activePlayer == null) {
					Logger.logError("Couldn't locate player with ID " + player.getUserId()
							+ ", in order to mark him as quit.");
					return;
				}
				// Pulses, status updates and final rankings later read quitPlayers to report this
				// player as quit.
				quitPlayers.put(activePlayer.getUserId(), activePlayer);
			}
		}

		@Override
		public final void onRoomDetails(List<NPTournamentPlayer> players) {
			Logger.logDebug("didEnterRoom");
			state = TournamentServiceState.NPTournamentServiceState_EnteredRoom;
			errorReported = false;

			// The server may miss the local user here, so make sure the players list includes the local user.
			TournamentService.this.players.clear();
			for (NPTournamentPlayer player : players) {
				TournamentService.this.players.put(player.getUserId(), player);
			}
			
			PlayerSession.ProfileInfo localUser = EntrypointManager.getInstance().getProfile().profileInfo;

			if (findPlayer(localUser.userId) == null) {
				NPTournamentPlayer localPlayer = new NPTournamentPlayer(localUser.getName(), localUser.userId, localUser.getImageUrl(), false);
				TournamentService.this.players.put(localUser.userId, localPlayer);
			}
			
			
			// Report to client
			int count = TournamentService.this.listeners.size();
			if (count > 0) {
				// Every listener gets the same live values() view of the table, so later joins and
				// leaves show through it.
				Collection<NPTournamentPlayer> roomPlayers = TournamentService.this.players.values();
				for (int i = count - 1; i >= 0; --i) {
					TournamentService.this.listeners.get(i).onEnterRoom(roomPlayers);
				}
			}
			listeners.endIteration();
		};

		@Override
		public final void onStartTournament(int timeLimit, int seed) {
			Logger.logDebug("didTournamentStart with time[" + timeLimit + "] and seed [" + seed + "]");
			state = TournamentServiceState.NPTournamentServiceState_StartedTournament;
			TournamentService.this.timeLimit = timeLimit;
			TournamentService.this.seed = seed;
			TournamentService.this.endReported = false;
			errorReported = false;
			// Wall clock seconds at the start, which getRemainingTime measures from.
			TournamentService.this.startTime = (int) (System.currentTimeMillis() / 1000);

			// Initialize tournament timer
			if (statusTimer != null) {
				// A timer left from an earlier start is cancelled so that only one status poll
				// runs.
				statusTimer.cancel();
				statusTimer = null;
			}
			
			// Tournament status timer
			statusTimer = new Timer("tournament-status-request-timer");
			// Polls every second after a one second delay, on the timer's own thread. The task
			// stops itself once the state leaves StartedTournament, for example after a
			// disconnect.
			statusTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public final void run() {
					if (TournamentService.this.isStarted()) {
						connection.requestTournamentStatus();
					}
					else {
						statusTimer.cancel();
					}
				}
			}, 1000, 1000);

			// Report to client
			int count = listeners.size();
			for (int i = count - 1; i >= 0; --i) {
				listeners.get(i).onTournamentStart(TournamentService.this.timeLimit, TournamentService.this.seed);
			}
			listeners.endIteration();
		}

		@Override
		public final void onTournamentOver() {
			state = TournamentServiceState.NPTournamentServiceState_FinishedTournament;

			// The state always moves to finished, but listeners hear the end only once per start,
			// because onStartTournament clears endReported.
			if (!TournamentService.this.endReported) {
				Logger.logDebug("didReportedTournamentEnd");
				TournamentService.this.endReported = true;
				// Report to user
				int count = listeners.size();
				for (int i = count - 1; i >= 0; --i) {
					listeners.get(i).onReportedTournamentEnd();
				}
				listeners.endIteration();
			}

		}

		@Override
		public final void onCustomMessage(Map<String, Object> message) {
			// Custom messages are dropped unless the tournament is running.
			if (!isStarted()) {
				return;
			}
			
			int count = listeners.size();
			if (count > 0) {
				byte[] customBuffer = (byte[]) message.get("customBuffer");
				String playerName = (String) message.get("name");
				String profileImage = (String) message.get("profileImage");
				// A message without an id keeps this marker as its user id.
				String userId = "ERROR_NO_PLAYER_ID";
				if (message.containsKey("id")) {
					userId = (String) message.get("id");
				}
				boolean isBot = false;
				if (message.containsKey("bot")) {
					// Only a bot value of exactly 1 marks the sender as a bot.
					isBot = ((Integer)message.get("bot") == 1 ? true : false);
				}
				NextpeerTournamentCustomMessage msg = new NextpeerTournamentCustomMessage(userId, playerName, profileImage, customBuffer, isBot);
				for (int i = count - 1; i >= 0; --i) {
					listeners.get(i).onReceiveTournamentUpdate(msg);
				}
			}
			listeners.endIteration();
		}

		@Override
		public final void onTournamentStatusResponse(Map<String, Object> statusInfo) {
			// Report status update
			ArrayList<Map<String, Object>> players = (ArrayList<Map<String, Object>>)statusInfo.get("players");
			ArrayList<NextpeerTournamentPlayerResult> playersStatus = new ArrayList<NextpeerTournamentPlayerResult>();
			// Entries for quit players are skipped here and appended after the loop as not
			// playing, quit, with score 0. Ids missing from players are left out.
			for(Map<String, Object> map : players) {
				String userId = (String)map.get("playerId");
				// A player the user already reported as quit, should be a disconnect event
				if (quitPlayers.containsKey(userId)) {
					continue;
				}
				
				int score = (Integer)map.get("score");
				boolean stillPlaying = ((Integer)map.get("isStillPlaying") == 1);
				NPTournamentPlayer player = findPlayer(userId);
				if (player != null) {
					NextpeerTournamentPlayer statusPlayer = new NextpeerTournamentPlayer(userId, player.name, player.imageUrl, player.recording);
					NextpeerTournamentPlayerResult result = new NextpeerTournamentPlayerResult(statusPlayer, stillPlaying, false, score);
					playersStatus.add(result);
				}
			}
			if (quitPlayers != null && quitPlayers.size() > 0) {
				Collection<NPTournamentPlayer> qps = quitPlayers.values();
				for (NPTournamentPlayer p : qps) {
					NextpeerTournamentPlayer np = new NextpeerTournamentPlayer(p.getUserId(), p.name, p.imageUrl, p.recording);
					NextpeerTournamentPlayerResult result = new NextpeerTournamentPlayerResult(np, false, true, 0);
					playersStatus.add(result);
				}
			}
			NextpeerTournamentStatusInfo info = new NextpeerTournamentStatusInfo(playersStatus);
			int count = listeners.size();
			for (int i = count - 1; i >= 0; --i) {
				listeners.get(i).onReceiveTournamentStatus(info);
			}
			listeners.endIteration();
		}

		@Override
		public final void onPreTournamentTimer(int timeLimit) {
			Logger.logDebug("didNotifiedAboutPreTournamentTimeLimit " + timeLimit);
			// Notify that time limit for pre tournament was reported
			int count = listeners.size();
			for (int i = count - 1; i >= 0; --i) {
				listeners.get(i).onNotifiedAboutPreTournamentTimeLimit(timeLimit);
			}
			listeners.endIteration();
		}

		@Override
		public final void onTournamentPulse(Map<String, Object> pulse) {
			// Pulses only carry results for game controlled tournaments; other types get their
			// results through onFinalRanks.
			if (tournament == null
					|| tournament.getTypeId() != Tournament.TournamentItemType.NPTournamentItemTypeGameControlled.getValue()) {
				return;
			}
			ArrayList<Map<String, Object>> playersData = (ArrayList<Map<String, Object>>) pulse.get("users");
			Logger.logDebug("didReceiveTournamentPulse with " + playersData.size() + " players");
			ArrayList<NPTournamentPlayerResult> results = new ArrayList<NPTournamentPlayerResult>();
			// This starts true, so a pulse with no usable entries, including an empty list, counts
			// as all finished and disconnects.
			boolean allFinished = true;
			for (Map<String, Object> data : playersData) {
				String userId = (String) data.get("userId");
				Number score = (Number) data.get("score");
				Number dead = (Number) data.get("dead");
				// An entry missing any of the three fields is skipped rather than failing the
				// whole pulse.
				if (userId == null || score == null || dead == null) {
					Logger.logError("didReceiveTournamentPulse - Player info a tournament pulse is missing some fields, skipping. Original data is: "
							+ data);
					continue;
				}

				// First we try to find in active players, if needed we check in the players that quit the tournament
				NPTournamentPlayer player = findPlayer(userId);
				if (player == null) {
					player = quitPlayers.get(userId);
				}
				if (player == null) {
					Logger.logError("didReceiveTournamentPulse - Can't locate player with ID  " + userId
							+ ", skipping.");
					continue;
				}

				// Any dead value other than 1 counts as still playing.
				boolean stillPlaying = dead.intValue() == 1 ? false : true;
				if (stillPlaying) {
					allFinished = false;
				}

				results.add(new NPTournamentPlayerResult(player, score.intValue(), stillPlaying, false));
			}

			// Results are stored before notifying, so getResults works inside the callbacks.
			TournamentService.this.results = results;

			// Report to client
			int count = listeners.size();
			for (int i = count - 1; i >= 0; --i) {
				listeners.get(i).onReceiveResults(results, allFinished);
			}
			listeners.endIteration();

			// If this is a pulse, and no one is still playing, we disconnect from the server
			if (allFinished) {
				// The disconnect comes after the callbacks because it clears results and players,
				// and getResults then returns null.
				disconnect(true);
			}
		}

		@Override
		public final void onNotification(byte[] message, String userId) {
			if (!isStarted()) {
				return;
			}
			int count = listeners.size();
			if (count > 0) {
				// A player who quit can still have messages delivered, carrying the stored name
				// and image.
				NPTournamentPlayer player = findPlayer(userId);
				if (player == null) {
					player = quitPlayers.get(userId);	
				}
				
				if (player == null) {
					// endIteration is still called on this early return, to keep it paired with
					// size().
					listeners.endIteration();
					return;
				}
				NextpeerTournamentCustomMessage msg = new NextpeerTournamentCustomMessage(userId, player.name, player.imageUrl, message, player.recording);
				for (int i = count - 1; i >= 0; --i) {
					listeners.get(i).onReceiveUnreliableTournamentUpdate(msg);
				}
				listeners.endIteration();
			}
		}
		
		@Override
		public void onFinalRanks(ArrayList<String> rankedIds, Map<String, Integer> scores, Map<String, Object> matchData) {
			if (tournament == null) {
				return;
			}
			
			// Check if we have pulse for secondsLeft for a-sync tournaments
			if (matchData != null && matchData.containsKey("matchData")) {
				// secondsLeft is read from matchData.data and reported for every tournament type,
				// before the game controlled check below.
				Map<String, Object> map = (Map<String, Object>)matchData.get("matchData");
				Logger.logDebug("handleMatchOverData - " + map);
				if (map != null && map.containsKey("data")) {
					map = (Map<String, Object>)map.get("data");
					if (map.containsKey("secondsLeft")) {
						// Store seconds left and report to user
						int secondsLeftTmp = (Integer)map.get("secondsLeft");
						TournamentService.this.secondsLeft = secondsLeftTmp;
						int count = listeners.size();
						for (int i = count - 1; i >= 0; --i) {
							listeners.get(i).onReceiveMatchDetails(secondsLeftTmp);
						}
						listeners.endIteration();
					}
				}
			}

			// Game controlled tournaments get their results from pulses, so final rankings are not
			// built here.
			if (tournament.getTypeId() == Tournament.TournamentItemType.NPTournamentItemTypeGameControlled
					.getValue()) {
				return;
			}

			Logger.logDebug("didReceiveFinalRankings");
			ArrayList<NPTournamentPlayerResult> results = new ArrayList<NPTournamentPlayerResult>();

			// Results follow the rankedIds order. An id with no player or no score is left out, and
			// so is a player who quit, who is listed below.
			for (String userId : rankedIds) {
				if (quitPlayers.containsKey(userId)) {
					continue;
				}
				NPTournamentPlayer player = findPlayer(userId);
				if (player == null) {
					Logger.logError("didReceiveFinalRankings - Can't locate player with ID  " + userId
							+ ", skipping. Count of players " + players.size());
					continue;
				}

				Integer score = scores.get(userId);
				if (score == null) {
					Logger.logError("didReceiveFinalRankings - Couldn't restore a score for player with ID " + userId
							+ ", skipping.");
					continue;
				}

				results.add(new NPTournamentPlayerResult(player, score, false, false));
			}
			
			// Add all quit players results
			for (NPTournamentPlayer quitPlayer : quitPlayers.values()) {
				// Quit players follow the ranked ones, with score 0 and the quit flag set.
				NPTournamentPlayerResult res = new NPTournamentPlayerResult(quitPlayer, 0, false, true);
				results.add(res);
			}

			TournamentService.this.results = results;

			// Report to client
			int count = listeners.size();
			for (int i = count - 1; i >= 0; --i) {
				// Final rankings are always reported as finished, and the session then
				// disconnects.
				listeners.get(i).onReceiveResults(results, true);
			}
			listeners.endIteration();

			// Finished, disconnect
			disconnect(true);
		}

		@Override
		public void onError(String msg) {
			Logger.logError("didEncounterError: " + msg);
			if (errorReported) {
				Logger.logDebug("reported on error in this session, avoid reporting the callback");
				return;
			}
			// Local state is cleared before listeners are told, so they see a disconnected
			// service.
			errorReported = true;
			disconnect(false);
			for (int i = listeners.size() - 1; i >= 0; --i) {
				listeners.get(i).onEncounterError(msg);
			}
			listeners.endIteration();
		}

		@Override
		public void onShowPlayNow() {
			showPlayNow = true;
			// Report to user
			int count = listeners.size();
			for (int i = count - 1; i >= 0; --i) {
				listeners.get(i).onReceiveShowPlayNow();
			}
			listeners.endIteration();		
		}
	};

	/**
	 * Initializes the service.
	 * 
	 * This function must be called prior to any call to any function, and prior to reading the getInstance function.
	 */
	public static void initialize() {
		// The first call creates the instance and later calls keep it. getInstance returns null
		// until this runs.
		if (instance != null) {
			return;
		}
		instance = new TournamentService();
	}

	/**
	 * Get the single instance of this class
	 * @return TournamentService single instance
	 */
	public static TournamentService getInstance() {
		return instance;
	}

	/** Private constructor, for singleton */
	private TournamentService() {
	}

	/**
	 * Adds a listener to be reported about events related to a tournament.
	 * @param listener The listener to be added.
	 */
	public final void addListener(TournamentListener listener) {
		listeners.add(listener);
	}

	/**
	 * Remove a listener from the tournament service
	 * @param listener The listener to remove
	 */
	public final void removeListener(TournamentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * The tournament we are playing
	 * @return The tournament we playing, or null is none is playing.
	 */
	public final Tournament getTournament() {
		return tournament;
	}

	/**
	 * Provides the count of players in the tournament room.
	 * @return The number of player in room, zero when disconnected.
	 */
	public final int getPlayerCount() {
		if (state == TournamentServiceState.NPTournamentServiceState_Disconnected) {
			return 0;
		}
		return players.size();
	}

	/**
	 * Get the list of players in the game
	 * @return The list of players joined to the tournament
	 */
	public final Collection<NPTournamentPlayer> getPlayers() {
		// This returns the live values() view, not a copy, and null rather than an empty
		// collection while disconnected.
		return (state == TournamentServiceState.NPTournamentServiceState_Disconnected ? null : players.values());
	}

	/**
	 * Provides the last reported results along with the scores of each player,
	 * or null when disconnected
	 */
	public final ArrayList<NPTournamentPlayerResult> getResults() {
		return (state == TournamentServiceState.NPTournamentServiceState_Disconnected ? null : results);
	}

	/**
	 * Signs in to the tournament as a tournament session.
	 * 
	 * @param tournament The tournament item to be signed into
	 */
	public final void signIn(Tournament tournament) {
		// An existing session is closed first. A sign in already in flight makes this call do
		// nothing.
		if (connected) {
			disconnect(true);
		}
		// Cannot sign in while already signing in
		if (isSigningIn()) {
			return;
		}
		// This is set before the request, so a second call stops at isSigningIn until a callback
		// clears it.
		this.connecting = true;

		// Reset fields
		players.clear();
		quitPlayers.clear();

		this.tournament = tournament;
		// matchId zero marks a tournament session, so onConnected joins the room instead of a
		// match.
		this.matchId = 0;
		this.secondsLeft = null;
		showPlayNow = false;

		// Update state
		state = TournamentServiceState.NPTournamentServiceState_Connecting;

		// Clear results
		this.results = null;

		// Request server address and port for connection
		signInRequest = RequestManager.getInstance().signInToTournament(sessionType, this.tournament, new RequestCallback() {
			@Override
			public final void onSuccess(String response) {
				// A response without a usable address and port is handled like a network failure.
				if (parseSignInResponse(response)) {
					connected = true;
					signInRequest = null;
					connecting = false;
					showPlayNow = false;
					// Initialize the connections layer
					AppInfo appInfo = AppInfo.getInstance();
					SessionManager sessionManager = SessionManager.getInstance();
					// connectionListener receives every server event for this connection.
					// ConnectTask then connects it off the main thread.
					connection = new TournamentConnection(serverAddress, port, appInfo.getAppKey(),
							sessionManager.getUserId(), sessionManager.getSessionToken(), connectionListener);
					// Connect to server
					new ConnectTask().execute();
				}
				else {
					// The three failure paths here, in onFailure and in ConnectTask reset the same
					// fields and report onTournamentFailedToSignIn. Keep them matching.
					Logger.logError("didSignInFailed");
					connected = false;
					signInRequest = null;
					connecting = false;
					matchId = 0;
					secondsLeft = null;
					showPlayNow = false;
					// Notify tournament session is over
					int count = listeners.size();
					for (int i = count - 1; i >= 0; --i) {
						listeners.get(i).onTournamentFailedToSignIn();
					}
					listeners.endIteration();
				}
			}

			@Override
			public final void onFailure(Throwable error, String content) {
				Logger.logError("Tournament Sign In failed with error " + error);
				Logger.logError("didSignInFailed");
				connected = false;
				signInRequest = null;
				connecting = false;
				matchId = 0;
				secondsLeft = null;
				showPlayNow = false;
				// Notify listener that sign in process failed
				int count = listeners.size();
				for (int i = count - 1; i >= 0; --i) {
					listeners.get(i).onTournamentFailedToSignIn();
				}
				listeners.endIteration();
			}
		});
	}
	
	/**
	 * Signs in to a tournament as an a-synchronic match
	 * @param tournament The tournament object to be played
	 * @param matchId The match id for reference
	 */
	public final void signInToMatch(Tournament tournament, final int matchId) {
		// This follows the same flow as signIn, but the request is made by match id and matchId
		// stays nonzero, so onConnected joins the match.
		if (connected) {
			disconnect(true);
		}
		// Cannot sign in while already signing in
		if (isSigningIn()) {
			return;
		}
		this.connecting = true;

		// Reset fields
		players.clear();
		quitPlayers.clear();

		this.tournament = tournament;
		this.matchId = matchId;
		secondsLeft = null;
		showPlayNow = false;

		// Update state
		state = TournamentServiceState.NPTournamentServiceState_Connecting;

		// Clear results
		this.results = null;

		// Request server address and port for connection
		signInRequest = RequestManager.getInstance().signInToMatch(matchId, new RequestCallback() {
			@Override
			public final void onSuccess(String response) {
				if (parseSignInResponse(response)) {
					connected = true;
					signInRequest = null;
					connecting = false;
					showPlayNow = false;
					// Initialize the connections layer
					AppInfo appInfo = AppInfo.getInstance();
					SessionManager sessionManager = SessionManager.getInstance();
					connection = new TournamentConnection(serverAddress, port, appInfo.getAppKey(),
							sessionManager.getUserId(), sessionManager.getSessionToken(), connectionListener);
					// Connect to server
					new ConnectTask().execute();
				}
				else {
					Logger.logError("didSignInFailed");
					connected = false;
					signInRequest = null;
					connecting = false;
					// The field is qualified because the matchId parameter shadows it here.
					TournamentService.this.matchId = 0;
					secondsLeft = null;
					showPlayNow = false;
					// Notify tournament session is over
					int count = listeners.size();
					for (int i = count - 1; i >= 0; --i) {
						listeners.get(i).onTournamentFailedToSignIn();
					}
					listeners.endIteration();
				}
			}

			@Override
			public final void onFailure(Throwable error, String content) {
				Logger.logError("Match Sign In failed with error " + error);
				Logger.logError("didSignInFailed");
				connected = false;
				signInRequest = null;
				connecting = false;
				TournamentService.this.matchId = 0;
				secondsLeft = null;
				showPlayNow = false;
				// Notify listener that sign in process failed
				int count = listeners.size();
				for (int i = count - 1; i >= 0; --i) {
					listeners.get(i).onTournamentFailedToSignIn();
				}
				listeners.endIteration();
			}
		});
	}

	/** Cancel the current tournament sign in operation, and optionally disconnect from the current room.
	 * 
	 * @param leaveCurrentRoom If true will also disconnect from the server.
	 */
	public final void cancelSignIn(boolean leaveCurrentRoom) {
		// Cancel a pending sign in request
		if (state == TournamentServiceState.NPTournamentServiceState_Connecting) {
			// Only a sign in still in the Connecting state is cancelled. Otherwise only
			// leaveCurrentRoom has an effect.
			state = TournamentServiceState.NPTournamentServiceState_Disconnected;
			if (signInRequest != null) {
				RequestManager.getInstance().cancel(signInRequest);
			}
			signInRequest = null;
			connecting = false;
			matchId = 0;
			secondsLeft = null;
			results = null;
		}
		
		if (leaveCurrentRoom) {
			// disconnect returns at once when no session was established.
			disconnect(true);
		}
	}
	
	/** Clears the show play now flag and tells the server the match is ready.
	 */
	public final void sendMatchReady() {
		// The flag is cleared even when nothing is sent, as when there is no match or no
		// connection.
		showPlayNow = false;
		if (matchId == 0 || connection == null) {
			return;
		}
		connection.playNow();
	}	
	
	/** Sends a score modifier for a player's recording.
	 * @param userId The id of the recorded player
	 * @param score The score modifier
	 */
	public final void modifyRecordingScore(String userId, int score) {
		// The score modifier, pause, resume, stop, rewind and fast forward sends need only a connection and a
		// started tournament, not canSendMessages. Anything else is dropped silently.
		if (connection == null) {
			return;
		}
		if (state != TournamentServiceState.NPTournamentServiceState_StartedTournament) {
			return;
		}
		connection.modifyRecordingScore(userId, score);
	}

	/** Asks a player's recording to pause.
	 * @param userId The id of the recorded player
	 */
	public final void pauseRecording(String userId) {
		if (connection == null) {
			return;
		}
		if (state != TournamentServiceState.NPTournamentServiceState_StartedTournament) {
			return;
		}
		connection.pauseRecording(userId);
	}
	
	/** Asks a player's recording to resume.
	 * @param playerId The id of the recorded player
	 */
	public final void resumeRecording(String playerId) {
		if (connection == null) {
			return;
		}
		if (state != TournamentServiceState.NPTournamentServiceState_StartedTournament) {
			return;
		}
		connection.playRecording(playerId);
	}
	
	/** Asks a player's recording to stop.
	 * @param playerId The id of the recorded player
	 */
	public final void stopRecording(String playerId) {
		if (connection == null) {
			return;
		}
		if (state != TournamentServiceState.NPTournamentServiceState_StartedTournament) {
			return;
		}
		connection.stopRecording(playerId);
	}

	/** Asks a player's recording to rewind.
	 * @param userId The id of the recorded player
	 * @param timeDelta The time to rewind by
	 */
	public final void rewindRecording(String userId, int timeDelta) {
		if (connection == null) {
			return;
		}
		if (state != TournamentServiceState.NPTournamentServiceState_StartedTournament) {
			return;
		}
		connection.rewindRecording(userId, timeDelta);
	}
	
	/** Asks a player's recording to fast forward.
	 * @param userId The id of the recorded player
	 * @param timeDelta The time to fast forward by
	 */
	public final void fastForwardRecording(String userId, int timeDelta) {
		if (connection == null) {
			return;
		}
		if (state != TournamentServiceState.NPTournamentServiceState_StartedTournament) {
			return;
		}
		connection.fastForwardRecording(userId, timeDelta);		
	}

	/**
	 * Checks if the tournament sign is currently in process.
	 */
	private boolean isSigningIn() {
		// This stays true from signIn until a callback or a cancel clears both values.
		return (connecting || signInRequest != null);
	}

	/** Parses the sign in response may contain an error or contain the service address which needs to be connected to.
	 * @param response The response from the server
	 * @return True if everything is ok to continue
	 */
	private boolean parseSignInResponse(String response) {
		// Any exception, including a missing field, returns false, so the caller reports a failed
		// sign in. An empty address or a port of zero or below is rejected too.
		try {			
			JsonParser parser = new JsonParser();
			com.google.gson.JsonElement element = parser.parse(response);
			if (!(element instanceof JsonObject)) {
				Logger.logError("tryToParseTournamentSignInResponse failed to parse");
				return false;
			}
			
			JsonObject object = element.getAsJsonObject().getAsJsonObject("result");
			this.serverAddress = object.get("address").getAsString();
			this.port = object.get("port").getAsInt();
			Logger.logDebug("TournamentSignIn parsed serviceAddress = " + this.serverAddress + " | port = " + this.port);
			if (this.serverAddress == null || (this.serverAddress.length() <= 0) || (this.port <= 0)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Logger.logError("tryToParseTournamentSignInResponse failed to parse with error " + e);
			return false;
		}
	}

	/**
	 * Determines if we can send messages based on the current state.
	 * This is processed before any send messages to the server is done, and is used to prevent redundant messages to
	 * be sent.
	 * 
	 * @return True if we can send messages, false otherwise.
	 */
	private boolean canSendMessages() {
		// && stops at the first false, so connection.isRunning is reached only once connected is
		// true.
		return (connected && connection.isRunning() && isStarted());
	}

	/**
	 * Disconnects from the tournament, but will not notify about disconnect event as it is a deliberate disconnect.
	 * @param disconnectFromServer Do actual disconnect from the tournament server.
	 */
	private void disconnect(boolean disconnectFromServer) {
		// Returns at once when not connected, so repeated calls do nothing. Listeners are never
		// told from here.
		if (!connected) {
			return;
		}
		Logger.logDebug("Disconnecting from tabler..." + (disconnectFromServer ? "and connection" : "without connection"));
		// Reset state
		state = TournamentServiceState.NPTournamentServiceState_Disconnected;
		this.connected = false;
		this.signInRequest = null;
		this.connecting = false;

		// Clear results & players
		this.results = null;
		players.clear();
		quitPlayers.clear();
	
		// The connection field is not cleared; the flag is passed on to its stop.
		if (connection != null) {
			connection.stop(disconnectFromServer);
		}
	}

	/** Send message to the server to notify about the player's score.
	 * @param score The player's current score
	 */
	public final void sendScore(int score) {
		if (!canSendMessages()) {
			return;
		}
		connection.updateScore(score);
	}

	/**
	 * Send a custom reliable message to all the players in the room
	 * @param data Data to send
	 */
	public final void sendReliableBytes(byte[] data) {
		if (!canSendMessages()) {
			return;
		}
		connection.sendData(data);
	}

	/**
	 * Send a custom message to all the players in the room
	 * @param data Data to send
	 */
	public final void sendUnreliableBytes(byte[] data) {
		if (!canSendMessages()) {
			return;
		}
		connection.sendUnreliableData(data);
	}

	/** Sends the player's final score to the server and ends a game controlled tournament.
	 * @param finalScore The player's time or score.
	 * @return True if the request was sent, false otherwise.
	 */
	public final boolean reportControlledTournamentOver(int finalScore) {
		// Returns false without sending unless the tournament has started.
		if (!canSendMessages()) {
			return false;
		}
		// Only game controlled tournaments are handled here
		if (tournament != null && tournament.getTypeId() != Tournament.TournamentItemType.NPTournamentItemTypeGameControlled
				.getValue()) {
			return false;
		}
		
		connection.sendUserDied(finalScore);
		// Report the tournament end to the listeners
		connectionListener.onTournamentOver();
		
		return true;
	}

	/** Calculates the remaining time for the tournament played.
	 * @return The time left in seconds for the tournament, zero if tournament is none or did finished.
	 */
	public final int getRemainingTime() {
		// canSendMessages also ensures the tournament has started.
		if (!canSendMessages()) {
			return 0;
		}
		// Game controlled tournaments have no clock here and always report 0.
		if (tournament.getTypeId() == Tournament.TournamentItemType.NPTournamentItemTypeGameControlled.getValue()) {
			return 0;
		}
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		int delta = currentTime - startTime;
		// Example: startTime 1000, now 1030, timeLimit 120 gives delta 30 and 90 left. Past the
		// limit the result clamps to 0.
		int remainingTime = timeLimit - delta;
		if (remainingTime < 0) {
			return 0;
		}
		return remainingTime;
	}

	/**
	 * @return True or False: Tells if we are currently connecting to the server.
	 */
	public final boolean isConnecting() {
		return (state == TournamentServiceState.NPTournamentServiceState_Connecting);
	}

	/**
	 * @return True if the current tournament session started.
	 */
	public final boolean isStarted() {
		return (state == TournamentServiceState.NPTournamentServiceState_StartedTournament);
	}
	
	/** Determines if we reported to show play now for a match */
	public final boolean canShowPlayNow() {
		// A play now notice only counts inside a match, so a matchId of 0 always gives false.
		return (matchId != 0 && showPlayNow);
	}

	/**
	 * @return True if we are active, meaning - connecting / sign in / in game
	 */
	public final boolean isActive() {
		// FinishedTournament and Disconnected are the only states that count as inactive.
		return (state == TournamentServiceState.NPTournamentServiceState_Connecting
				|| state == TournamentServiceState.NPTournamentServiceState_WaitingForRoom
				|| state == TournamentServiceState.NPTournamentServiceState_EnteredRoom || state == TournamentServiceState.NPTournamentServiceState_StartedTournament);
	}
	
	/** If we're playing a match, and we're still dealing with the secondsLeft, get them now */
	public final Integer getSecondsLeft() {
		// This is null until match data with secondsLeft arrives. It is cleared on each sign in
		// and on failure.
		return (secondsLeft);
	}

	/** Task for connecting to the server, when we have port and address 
	 */
	private final class ConnectTask extends AsyncTask<Void, Void, Void> {
		/** Did connected to the server successfully */
		private boolean connected = false;
		
		@Override
		protected final Void doInBackground(Void... params) {
			// connect() may throw IOException and runs on a background thread. AsyncTask then runs
			// onPostExecute on the main thread.
			return connectToServer();
		}
		
		/**
		 * Connect to the server after we have the rest api reply, sync part
		 * @return No data
		 */
		private Void connectToServer() {
			try {
				connection.connect();
				// This connected field belongs to the task and only records whether connect()
				// returned without an IOException.
				connected = true;
			} catch (IOException e) {
				Logger.logError("Failed to connect to the server with the following error " + e);
				connected = false;
			}
			return null;
		}
		
		@Override
		public final void onPostExecute(Void result) {
			if (connected) {
				// startSession is called only after a successful connect, and not once the session
				// was left while the task ran.
				if (TournamentService.this.connected) {
					TournamentService.this.connection.startSession(); 
				}
				return;
			}
			Logger.logError("didSignInFailed");
			TournamentService.this.connected = false;
			TournamentService.this.signInRequest = null;
			TournamentService.this.connecting = false;
			TournamentService.this.matchId = 0;
			TournamentService.this.secondsLeft = null;
			TournamentService.this.showPlayNow = false;
			
			int count = TournamentService.this.listeners.size();
			for (int i = count - 1; i >= 0; --i) {
				TournamentService.this.listeners.get(i).onTournamentFailedToSignIn();
			}
			TournamentService.this.listeners.endIteration();
		}
	};	
	
	/** Finds a player in players list that matches the unique id.
	 * @param userId Unique id of the player to find
	 * @return The player, or null if not found
	 */
	final NPTournamentPlayer findPlayer(String userId) {
		// This looks only in the active players; callers fall back to quitPlayers where a player
		// who quit must be found.
		return (players.get(userId));
	}
}
