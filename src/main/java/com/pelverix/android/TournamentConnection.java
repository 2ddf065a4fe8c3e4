/*
 * Runs one tournament session over a TCP message connection and a UDP side channel. Outgoing calls
 * build message objects and enqueue them on a HandlerThread, whose MessageCallback hands each one
 * to ConnectionConfig.send, so socket writes leave the caller's thread and keep their order.
 * Socket callbacks come in through connectionListener and are posted to an EventHandler on the
 * Looper thread that called startSession, where handleTablerMessage turns them into
 * ConnectionEventListener calls. The expected order is: construct, startSession, then send calls,
 * and stop last. sendScore throttles score updates and merges them, and custom data is limited by
 * size and by rate.
 */
package com.pelverix.android;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

final class TournamentConnection
{
    /**
     * Volatile because it is read on the send thread and inside the posted stop runnable, not only
     * on the caller's thread.
     */
    private volatile ConnectionConfig connection = null;
    private volatile UdpConnection udpConnection = null;
    /**
     * Last score passed to sendScore, whether it was sent or held; used to skip repeats and as the
     * final score when the tournament ends.
     */
    private int lastScore = 0;
    private boolean tournamentOver = false;
    private boolean scoreSent = false;
    /**
     * Starts true, so enqueue and EventHandler drop everything until start clears it.
     */
    private boolean stopped = true;
    /**
     * One-shot flag: start sets it and the first onConnected clears it, so the Connected event and
     * the heartbeat schedule happen once per start.
     */
    private boolean connected = false;
    /**
     * Wall-clock time of the last throttled score send; 0 after a join, so the first update after
     * a join is never held.
     */
    private long lastScoreSentTime = 0;
    /**
     * Highest score held during the current throttle interval, so a peak between sends is not
     * lost.
     */
    private int maxPendingScore = 0;
    /**
     * Most recent score held during the interval, sent after the peak if the two differ.
     */
    private int pendingScore = 0;
    private ConnectionEventListener listener;
    
    /**
     * Defaults, overwritten from the profile's tablerConfig. Without an EntrypointManager or
     * profile the constructor returns early and these defaults stay.
     */
    private long minIntervalMs = 1;
    /**
     * Reliable sendData packets allowed per sliding second.
     */
    private int packetsPerSecondLimit = 20;
    /**
     * Largest sendData payload, in bytes, that is accepted.
     */
    private int maxPacketSize = 1024;
    /**
     * 0 means no limit, because isWithinRateLimit returns true at once for a rate of 0.
     */
    private int unreliablePacketsPerSecond = 0;

    /**
     * Sliding windows of send times, each holding at most its rate-limit number of entries, oldest
     * first.
     */
    private List<Long> reliableSendTimes = new ArrayList<Long>();
    private List<Long> unreliableSendTimes = new ArrayList<Long>();
    
    /**
     * The send thread and its handler serialize all TCP writes; the callback receives every queued
     * Message.
     */
    private HandlerThread sendThread;
    private Handler sendHandler;
    private MessageCallback callback = new MessageCallback();

    // Heartbeat
    private Timer heartbeatTimer;    
    /**
     * Room name taken from RoomDetails. It serves as the UDP topic filter and the target of
     * unreliable sends, and it stays null until the first RoomDetails arrives, so earlier UDP data
     * is discarded.
     */
    private String roomId;
    
    /**
     * Runs on the Timer's own thread; enqueue drops the heartbeat once the session is stopped.
     */
    private TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {
            final EventMessage heartbeatMsg = new EventMessage();
            heartbeatMsg.setEvent(TournamentEvent.kNPTablerEventHeartbeat.getValue());
            enqueue(heartbeatMsg);
        }
    };
    
    /**
     * Codes carried in Message.arg1 to tell EventHandler what kind of post it received.
     */
    public enum ControllerEvent {
        TablerMessage(1), Connected(2), Disconnect(3), ErrorMessage(4);

        private final int code;
        
        private
        ControllerEvent(final int code)
        {
            this.code = code;
        }
        
        public final int
        getValue()
        {
            return code;
        }
    }

    /**
     * Created by startSession; while it is null, postEvent and postTablerMessage drop what they
     * are given.
     */
    private EventHandler eventHandler = null;
    
    /**
     * Holds only a weak reference, so messages still queued on the Looper do not keep a discarded
     * controller alive. The no-argument Handler constructor binds it to the Looper of the creating
     * thread.
     */
    private static final
    class EventHandler extends Handler
    {
        private final WeakReference<TournamentConnection> connectionRef;

        EventHandler(final TournamentConnection reference) {
            connectionRef = new WeakReference<TournamentConnection>(reference);
        }
        
        @Override
        public final void
        handleMessage(final Message msg)
        {
            final TournamentConnection controller = connectionRef.get();
            if (msg == null) {
                return;
            }
            
            if (controller == null) {
                return;
            }
            
            // Events queued before stop but handled after it are dropped here, so the listener
            // hears nothing after stop.
            if (!controller.isRunning()) {
                return;
            }
            
            final int event = msg.arg1;
            if (event == ControllerEvent.TablerMessage.getValue()) {
                controller.handleTablerMessage((TablerMessage)msg.obj);
            } else if (event == ControllerEvent.Disconnect.getValue()) {
                controller.listener.onDisconnect();
            } else if (event == ControllerEvent.Connected.getValue()) {
                controller.listener.onConnected();
            } else if (event == ControllerEvent.ErrorMessage.getValue()) {
                // An ErrorMessage whose obj is missing or not a String reaches the listener as a
                // null error.
                String errorMsg = null;
                if ((msg.obj != null) && (msg.obj instanceof String))
                    errorMsg = (String)msg.obj;
                controller.listener.onError(errorMsg);
            }
        }
    }

    /**
     * Called from socket threads; each method only posts an event, so listener code never runs on
     * those threads.
     */
    private ConnectionListener connectionListener = new ConnectionListener()
    {
        @Override
        public final void onWriteError(final Exception e)
        {
            postEvent(ControllerEvent.ErrorMessage, "Failed to write data from the server with error " + e);
        }
        
        @Override
        public final void onReadError(final Exception e)
        {
            postEvent(ControllerEvent.ErrorMessage, "Failed to read data from the server with error " + e);
        }
    
        @Override
        public final void onMessage(final TablerMessage message)
        {
            postTablerMessage(message);
        }
    
        @Override
        public final void onAuthenticationError(final Exception error)
        {
            postEvent(ControllerEvent.ErrorMessage, "Failed to authenticate with the server with error " + error);
        }
    
        @Override
        public final void onDisconnected()
        {
            postEvent(ControllerEvent.Disconnect, null);
        }
    
        @Override
        public final void onConnected()
        {
            // start() sets connected to true and this clears it, so only the first onConnected
            // after start posts Connected and schedules the heartbeat; a TimerTask can be
            // scheduled only once. Synchronized with stop(), which cancels the timer.
            synchronized (TournamentConnection.this) {
                if (connected) {
                    connected = false;
                    postEvent(ControllerEvent.Connected, null);
                    heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 8 * 1000, 8 * 1000);
                }
            }
        }
    
        @Override
        public final void onConnectionError(final IOException ioe)
        {
            postEvent(ControllerEvent.ErrorMessage, "Connection failed with error " + ioe);
        }
    };
    
    private UdpListener udpListener = new UdpListener() {

        @Override
        public void onDataReceived(byte[] data, String fromUserId, String topic) {
            // equalsIgnoreCase returns false for a null roomId, so every packet is discarded until
            // RoomDetails sets the room.
            if (!topic.equalsIgnoreCase(roomId)) {
                Logger.logDebug("[NPTablerController] Notification arrived for room " + topic + " which is not the current room. Discarding");
                return;
            }
            listener.onNotification(data, fromUserId);
        }

        @Override
        public void onError(Exception e) {
            Logger.logError("[NPTablerController] Tabler UDP socket encountered an error: " + e);          
        }
    };
    
    /**
     * port is an Integer that is unboxed when ConnectionConfig is built, so it must not be null.
     * UDP opens here at once, but TCP waits for start.
     */
    public
    TournamentConnection(final String host, final Integer port, final String key, final String userToken, final String sessionToken, final ConnectionEventListener eventListener)
    {
        this.listener = eventListener;
        
        connection = new ConnectionConfig(host, port, key, userToken, sessionToken, connectionListener);
        udpConnection = new UdpConnection(host, port, userToken, udpListener);
        udpConnection.open();

        // The send thread runs from construction on, but enqueue drops messages until start clears
        // stopped.
        sendThread = new HandlerThread("MessageSendingHandlerThread");
        sendThread.start();
        sendHandler = new Handler(sendThread.getLooper(), callback);
        
        // Created here but scheduled only on the first onConnected after start.
        heartbeatTimer = new Timer("tabler-heartbeat-timer");
                                
        // Without a manager or profile the field defaults above stay in force.
        final EntrypointManager entrypointManager = EntrypointManager.getInstance();
        if (entrypointManager == null) {
            return;
        }
        
        final PlayerSession playerSession = entrypointManager.getProfile();
        if (playerSession == null) {
            return;
        }
        
        minIntervalMs = playerSession.tablerConfig.scoreIntervalMs;
        packetsPerSecondLimit = playerSession.tablerConfig.packetsPerSecond;
        maxPacketSize = playerSession.tablerConfig.maxPacketSize;
        unreliablePacketsPerSecond = playerSession.tablerConfig.unreliablePacketsPerSecond;
    }
    
    /**
     * Must be called on a thread that has a Looper. The event handler exists before TCP starts,
     * so the Connected event is never dropped.
     */
    public final void startSession() 
    {
        // Created once and reused across restarts, on the thread of the first startSession call.
        if (eventHandler == null) {
            eventHandler = new EventHandler(this);
        }
        start();
    }

    /**
     * Nothing to do off the main thread: TCP connects on its own thread from startSession.
     */
    public final void connect() throws IOException
    {
    }

    /**
     * Sliding one-second window. For a rate of 20, when the list holds 20 times and the oldest is
     * 400 ms old, the send is rejected and nothing is recorded; when the oldest is 1000 ms old or
     * more, it is removed and the current time is appended. The list starts with fewer entries and
     * only grows while it is under the rate.
     */
    private static boolean
    isWithinRateLimit(final int ratePerSecond, final List<Long> timesList)
    {
        if (ratePerSecond == 0)
            return true;
        
        final long time = System.currentTimeMillis();
        if (timesList.size() == ratePerSecond) {
            final long timeDiff = time - timesList.get(0);
            if (timeDiff < 1000) {
                return false;
            } else {
                timesList.remove(0); // Remove the old send time
            }
        }
        
        timesList.add(time);
        return true;
    }

    private void enqueue(final TablerMessage outgoing)
    {
        // Messages enqueued while stopped are dropped without any notice.
        if (!isRunning())
        {
            return;
        }
        
        final Message msg = new Message();
        msg.obj = outgoing;
        
        // Every queued Message goes to MessageCallback, which casts obj to TablerMessage and sends
        // it; what is left at 0.
        sendHandler.sendMessage(msg);
    }

    /**
     * Checks run in order (empty, size, rate), so an empty or oversized packet never takes a slot
     * in the rate window.
     */
    public final void 
    sendData(final byte[] data)
    {
        if (data == null || data.length == 0) { // nothing to send
            return;
        }

        // With the default limit of 1024, a 1024-byte packet passes and a 1025-byte packet is
        // dropped.
        if (data.length > maxPacketSize) {
            Logger.logDebug("NP[TablerController] Discarding packet due to oversize: " + data.length + " bytes");
            Log.d("Nextpeer", "pushDataToOtherPlayers will discard data packet! Size is too big " + data.length + " limit is " + maxPacketSize);
            return;
        }
        
        if (!isWithinRateLimit(packetsPerSecondLimit, reliableSendTimes)) {
            Logger.logDebug("NP[TablerController] Discarding packet due to flow overflow!");
            Log.d("Nextpeer", "pushDataToOtherPlayers will discard data packet! Packets sent too fast, limit is [" + packetsPerSecondLimit + "/sec]");
            return;
        }
        
        final TournamentCustomMessage customMessage = new TournamentCustomMessage();
        customMessage.setCustomBuffer(data);
        
        enqueue(customMessage);
    }

    /**
     * No size check. The data goes straight to UDP on the caller's thread, not through the send
     * queue, addressed to the current roomId.
     */
    public final void
    sendUnreliableData(final byte[] data)
    {
        if (data == null || data.length == 0) { // nothing to send
            return;
        }
        
        if (!isWithinRateLimit(unreliablePacketsPerSecond, unreliableSendTimes)) {
            Logger.logDebug("NP[TablerController] Discarding packet due to flow overflow!");
            Log.d("Nextpeer", "pushUnreliableTournamentDataToOtherPlayers will discard data packet! Packets sent too fast, limit is [" + unreliablePacketsPerSecond + "/sec]");
            return;
        }

        udpConnection.sendDeveloperBuffer(data, roomId);
    }
    
    /**
     * Sent as an event with finalScore in its extra data, bypassing the score throttling in
     * sendScore.
     */
    public final void
    sendUserDied(final int finalScore)
    {
        final Map<String, Object> extraData = new HashMap<String, Object>();
        extraData.put("finalScore", finalScore);
                
        final EventMessage eventMessage = new EventMessage();
        eventMessage.setEvent(TournamentEvent.kNPTablerEventUserDied.getValue());
        eventMessage.setExtraData(extraData);
        
        enqueue(eventMessage);
    }

    public final void
    sendConnectMessage(final String userId, final String packageName, final String sdkVersion, final int clientCapabilities)
    {
        final ConnectMessage connectMessage = new ConnectMessage();
        connectMessage.setPackageName(packageName);
        // Client type and flags are always 1.
        connectMessage.setClientType(1);
        connectMessage.setFlags(1);
        connectMessage.setClientCapabilities(clientCapabilities);
        connectMessage.setPlayerId(userId);
        connectMessage.setSdkVersion(sdkVersion);
        
        enqueue(connectMessage);
    }
    
    /**
     * The join is enqueued before the score state is reset, and the reset lets a later
     * TournamentOverWithRanks send a final score again. Only the reliable send window is cleared.
     */
    public final void
    sendRoomJoin(final int roomType, final int roomLimit, final String tournamentId)
    {
        final RoomJoinMessage joinMessage = new RoomJoinMessage();
        joinMessage.setRoomType(roomType);
        joinMessage.setRoomLimit(roomLimit);
        joinMessage.setTournament(tournamentId);
        
        enqueue(joinMessage);
        
        // reset status before a join
        this.tournamentOver = false;
        this.scoreSent = false;
        this.lastScoreSentTime = 0;
        this.maxPendingScore = 0;
        this.pendingScore = 0;
        
        // reset reliable send times
        reliableSendTimes.clear();
    }

    public final void
    requestTournamentStatus()
    {
        final EventMessage eventMessage = new EventMessage();
        eventMessage.setEvent(TournamentEvent.kNPTablerEventTournamentStatusRequest.getValue());
        
        enqueue(eventMessage);
    }
    
    /**
     * Same reset as sendRoomJoin, for joining a match by its id.
     */
    public final void
    sendMatchJoin(final int matchId)
    {
        final MatchJoinMessage joinMessage = new MatchJoinMessage();
        joinMessage.setMatchId(matchId);
        
        enqueue(joinMessage);
        
        // reset status before a join
        this.tournamentOver = false;
        this.scoreSent = false;
        this.lastScoreSentTime = 0;
        this.maxPendingScore = 0;
        this.pendingScore = 0;
        
        // reset reliable send things
        reliableSendTimes.clear();
    }
    
    /**
     * Goes through the throttled, non-final path of sendScore.
     */
    public final void
    updateScore(final int score)
    {
        sendScore(score, false);
    }
    
    /**
     * Synchronized with stop() state checks. The disconnect notice is queued before the send
     * thread is told to quit, and TCP closes after it; UDP closes at once.
     */
    public final synchronized void
    stop(final boolean notifyServer)
    {
        if (stopped) {
            return;
        }

        // Cleared so a late onConnected cannot schedule the heartbeat on the timer that is
        // cancelled below.
        this.connected = false;
        
        if (notifyServer) {
            final EventMessage stoppingMessage = new EventMessage();
            stoppingMessage.setEvent(TournamentEvent.kNPTablerEventAboutToDisconnect.getValue());
            
            enqueue(stoppingMessage);
        }

        // close TCP once the queued messages are sent, and allow send quitting
        sendHandler.post(new Runnable() {
            @Override
            public void run() {
                connection.stop();
            }
        });
        sendThread.quitSafely();

        // stop heartbeat with server
        heartbeatTimer.cancel();
        
        udpConnection.close();
        
        // Set last; messages enqueued during stop itself are still accepted.
        stopped = true;
    }
    
    public final boolean
    isRunning()
    {
        if (stopped) {
            return false;
        }
        return true;
    }
    
    public final void
    playNow()
    {
        final EventMessage message = new EventMessage();
        message.setEvent(TournamentEvent.kNPTablerEventPlayNow.getValue());
        
        enqueue(message);
    }
    
    /**
     * Throttled path, with minIntervalMs 1000: 10 is sent at t=0. At t=300, 50 is held (peak 50,
     * pending 50), and at t=600, 30 is held (peak 50, pending 30). At t=1200, 40 sends 50, then
     * 30, then 40. A final call skips the repeat check and the throttle but still sends any held
     * peak first.
     */
    private void
    sendScore(final int score, final Boolean isFinal)
    {
        if (!isFinal) {
            
            // Return if score wasn't changed.
            if (scoreSent && (lastScore == score)) {
                return;
            }
            
            final long now = System.currentTimeMillis();
            
            // Is it time to send score update?
            final long timeDiff = now - lastScoreSentTime;
            if (timeDiff < minIntervalMs) { // No
                
                if (score > maxPendingScore) {
                    maxPendingScore = score;
                }
                
                lastScore = score;
                pendingScore = score;
                // Held, not sent, so a repeat of it after the interval is not skipped.
                scoreSent = false;
                return;
            }
            
            lastScoreSentTime = now;
        }

        // The peak is sent only when it is above the current score, so a rising score does not
        // send stale held values; held values are cleared either way.
        if ((maxPendingScore > 0) && (maxPendingScore > score)) {
            sendScoreUpdate(maxPendingScore, false);
            if (maxPendingScore != pendingScore) {
                sendScoreUpdate(pendingScore, false);
            }
            pendingScore = 0;
            maxPendingScore = 0;
        }
       
        sendScoreUpdate(score, isFinal);
        
        lastScore = score;
        scoreSent = true;
    }
    
    private void
    sendScoreUpdate(final int score, final Boolean isFinal)
    {
        final UpdateScoreMessage scoreUpdate = new UpdateScoreMessage();
        scoreUpdate.setScore(score);
        // The server gets the final flag as a single byte, 1 or 0.
        scoreUpdate.setFinalFlag((byte)(isFinal ? 1 : 0));
        
        enqueue(scoreUpdate);
    }
    
    /**
     * Dropped silently until startSession has been called.
     */
    private void
    postEvent(final ControllerEvent event, final Object data)
    {
        if (eventHandler != null) {
            final Message msg = eventHandler.obtainMessage();
            msg.arg1 = event.getValue();
            if (data != null) {
                msg.obj = data;
            }
            eventHandler.sendMessage(msg);
        }
    }
    
    private void
    postTablerMessage(final TablerMessage message)
    {
        if (eventHandler != null) {
            final Message msg = eventHandler.obtainMessage();
            msg.obj = message;
            msg.arg1 = ControllerEvent.TablerMessage.getValue();
            eventHandler.sendMessage(msg);
        }
    }
    
    /**
     * Runs on EventHandler's Looper thread and dispatches first on the message header type, then,
     * for events, on the event id.
     */
    @SuppressWarnings("unchecked")
    private void
    handleTablerMessage(final TablerMessage message)
    {
        final MessageType type = message.getHeader();
        
        if (type == MessageType.Event) {
            
            final EventMessage eventMsg = (EventMessage) message;
            
            final int evt = eventMsg.getEvent();
            
            final Map<String, Object> extraData = eventMsg.getExtraData();
            
            // Heartbeats from the server are accepted and ignored.
            if (evt == TournamentEvent.kNPTablerEventHeartbeat.getValue()) {
                
            }
            else if (evt == TournamentEvent.kNPTablerEventUdpAddressUpdate.getValue()) {
                // An update without a userId is ignored, and when fromAddresses returns null the
                // player's known address stays unchanged.
                if (extraData != null) {
                    String userId = ByteBufferUtils.getString(extraData, "userId");
                    if (userId != null)
                    {
                        String publicHost = ByteBufferUtils.getString(extraData, "publicHost");
                        String privateHost = ByteBufferUtils.getString(extraData, "internalHost");
                        Number privatePort = ByteBufferUtils.getNumber(extraData, "internalPort");
                        Number publicPort = ByteBufferUtils.getNumber(extraData, "publicPort");
                        
                        final PlayerIpContainer addressContainer = PlayerIpContainer.fromAddresses(publicHost, publicPort, privateHost, privatePort);
                        
                        if (addressContainer != null) {
                            Logger.logDebug("got udp addr update for " + userId + " new address " + addressContainer);
                            udpConnection.setPlayerAddress(userId, addressContainer);
                        }
                    }
                }
            }
            else if (evt == TournamentEvent.kNPTablerEventStartTournament.getValue()) {
                // time and seed default to 0 when the server leaves them out.
                int time = 0, seed = 0;
                if (extraData.containsKey("time")) {
                    time = (Integer)extraData.get("time");
                }
                if (extraData.containsKey("seed")) {
                    seed = (Integer)extraData.get("seed");
                }
                
                listener.onStartTournament(time, seed);
            }
            else if (evt == TournamentEvent.kNPTablerEventPreTournamentTimerStarted.getValue()) {
                int time = 0;
                if (extraData.containsKey("time")) {
                    time = (Integer)extraData.get("time");
                }
                
                listener.onPreTournamentTimer(time);
            }
            else if (evt == TournamentEvent.kNPTablerEventTournamentStatusResponse.getValue()) {
                listener.onTournamentStatusResponse(extraData);
            }
            else if (evt == TournamentEvent.kNPTablerEventTournamentPulse.getValue()) {
                listener.onTournamentPulse(extraData);
            }
            else if (evt == TournamentEvent.kNPTablerEventShowPlayNow.getValue()) {
                listener.onShowPlayNow();
            }
            else if (evt == TournamentEvent.kNPTablerEventNotice.getValue()) {
            }
            else if (evt == TournamentEvent.kNPTablerEventBumpedToAnotherRoom.getValue()) {
                
                // Read but not passed on to the listener
                int limit = 0;
                if (extraData.containsKey("limit")) {
                    limit = (Integer)extraData.get("limit");
                }
            }
            else if (evt == TournamentEvent.kNPTablerEventFinalScore.getValue()) {
                
                // Read but not passed on to the listener
                Object userId = null;
                if (extraData.containsKey("userId")) {
                    userId = extraData.get("userId");
                }
                
                int finalScore = 0;
                if (extraData.containsKey("finalScore")) {
                    finalScore = (Integer)extraData.get("finalScore");
                }
            }
            else if (evt == TournamentEvent.kNPTablerEventFinalRanks.getValue()) {
              
                // currency, xp and potSize are parsed but not passed to onFinalRanks.
                int currency = 0;
                if (extraData.containsKey("currency")) {
                    currency = (Integer)extraData.get("currency");
                }
                
                int xp = 0;
                if (extraData.containsKey("xp")) {
                    Object xpobj = extraData.get("xp");
                    // xp may come as a decimal String or an Integer; any other type leaves it at
                    // 0.
                    if (xpobj instanceof String)
                    {
                        xp = Integer.valueOf((String)xpobj);
                    }
                    else if (xpobj instanceof Integer)
                    {                        
                        xp = (Integer)xpobj;
                    }
                }
                
                int potSize = 0;
                if (extraData.containsKey("potSize")) {
                    potSize = (Integer)extraData.get("potSize");
                }
                
                Map<String, Object> matchData = null;
                if (extraData.containsKey("matchData")) {
                    matchData = (Map<String, Object>)extraData.get("matchData");
                }
                
                final ArrayList<String> playersOrder = new ArrayList<String>();
                final Map<String, Integer> playersScores = new HashMap<String, Integer>();
                if (extraData.containsKey("scores")) {
                    final List<Map<String, Object>> scores = (List<Map<String, Object>>)extraData.get("scores");
                   
                    // Entries without an id or a score are skipped. A duplicate id is added to the
                    // order twice, while the score map keeps the later score.
                    for (final Map<String, Object> scoreEntry : scores) {
                        // Parse entry
                        if (!scoreEntry.containsKey("id")) {
                            continue;
                        }
                        
                        String userId = (String)scoreEntry.get("id");
                        Integer score = 0;
                        if (!scoreEntry.containsKey("score")) {
                            continue;
                        }
                        
                        score = (Integer)scoreEntry.get("score");
                        playersOrder.add(userId);
                        playersScores.put(userId, score);
                    }
                }
                
                listener.onFinalRanks(playersOrder, playersScores, matchData);
            }
            else if (evt == TournamentEvent.kNPTablerEventUserEarnedAchievement.getValue()) {

            }
            else if (evt == TournamentEvent.kNPTablerEventShowPopup.getValue()) {
                
                // Read but not passed on to the listener
                Object popupMessage = null;
                if (extraData.containsKey("text")) {
                    popupMessage = extraData.get("text");
                }
                
                Object title = null;
                if (extraData.containsKey("title")) {
                    title = extraData.get("title");
                }
                
                int popupType = 0;
                if (extraData.containsKey("type")) {
                    popupType = (Integer)extraData.get("type");
                }
            }
            else if (evt == TournamentEvent.kNPTablerEventChatEvent.getValue()) {

                // Read but not passed on to the listener
                int chatEventType = 0;
                if (extraData.containsKey("event")) {
                    chatEventType = (Integer)extraData.get("event");
                }              
                
                Object chatData = null;
                if (extraData.containsKey("data")) {
                    chatData = extraData.get("data");
                }
            }
            else if (evt == TournamentEvent.kNPTablerEventPlayerStatusChanged.getValue()) {
                
                // Read but not passed on to the listener
                Object userId = null;
                if (extraData.containsKey("userId")) {
                    userId = extraData.get("userId");
                }
                
                int status = 0;
                if (extraData.containsKey("status")) {
                    status = (Integer)extraData.get("status");
                }
            }
            else if (evt == TournamentEvent.kNPTablerEventCurrencyDelta.getValue()) {
                
                // Read but not passed on to the listener
                int sign = 0;
                if (extraData.containsKey("sign")) {
                    sign = (Integer)extraData.get("sign");
                }
                
                int delta = 0;
                if (extraData.containsKey("delta")) {
                    delta = (Integer)extraData.get("delta");
                }
            }
        }
        else if (type == MessageType.TournamentCustomMessage) {
            final TournamentCustomMessage customMessage = (TournamentCustomMessage)message;
            listener.onCustomMessage(customMessage.getMessageContent());
        }
        else if (type == MessageType.RoomUpdate) {
            final RoomUpdateMessage roomUpdateMessage = (RoomUpdateMessage)message;
            if (roomUpdateMessage != null) {
                if (roomUpdateMessage.getStatus() == RoomUpdateStatus.kNPTablerRoomUpdateStatusUserJoinedRoom.getValue()) {
                    listener.onPlayerJoined(roomUpdateMessage.getPlayer());
                }
                else {
                    listener.onPlayerStatusChanged(roomUpdateMessage.getPlayer());                    
                    udpConnection.removePlayer(roomUpdateMessage.getPlayerId());
                }
               
            }
        }
        else if (type == MessageType.RoomDetails) {
            final RoomDetailsMessage roomDetailsMessage = (RoomDetailsMessage)message;
            if (roomDetailsMessage != null) {
                
                final int roomId = roomDetailsMessage.getRoomId();
                final long roomType = roomDetailsMessage.getRoomType();
                final long roomLimit = roomDetailsMessage.getRoomLimit();
                final String roomName = roomDetailsMessage.getRoomName();
                List<NPTournamentPlayer> existingPlayers = roomDetailsMessage.getExistingPlayers();
                final Map<String, Object> extraData = roomDetailsMessage.getExtraData();
                
                // The listener runs before the room name and addresses below are updated, so
                // during the callback roomId still names the previous room.
                listener.onRoomDetails(existingPlayers);
                
                this.roomId = roomDetailsMessage.getRoomName(); // Get room name
                
                // Update udp addresses of room members
                List<NPTournamentPlayer> players = roomDetailsMessage.getExistingPlayers();
                // Players without address info are skipped. punchHoles runs only after every
                // known address is set.
                for (NPTournamentPlayer player : players) {
                    if (player.getPlayersIpContainer() != null) {
                        udpConnection.setPlayerAddress(player.getUserId(), player.getPlayersIpContainer());
                    }
                }
               
                // Runs once per RoomDetails, after all the known addresses are set, even if none
                // were.
                udpConnection.punchHoles();
            }
        }
        else if (type == MessageType.TournamentOverWithRanks) {
            // Only the first end-of-tournament message sends lastScore as the final score; later
            // ones only notify the listener again until a join resets the flag.
            if (!tournamentOver) {
                sendScore(lastScore, true);
                tournamentOver = true;
            }
            
            listener.onTournamentOver();
        }
    }

    public final void
    pauseRecording(final String streamId)
    {
        // Play, Pause and Stop pass an amount of 0. The score modifier uses its own constructor with a score.
        final RecordingControlMessage recordingControlMessage = new RecordingControlMessage(streamId, RecordingControlMessage.RecordingAction.Pause, 0);
        enqueue(recordingControlMessage);
    }
    
    public final void
    playRecording(final String streamId)
    {
        final RecordingControlMessage recordingControlMessage = new RecordingControlMessage(streamId, RecordingControlMessage.RecordingAction.Play, 0);
        enqueue(recordingControlMessage);
    }

    public final void             
    modifyRecordingScore(final String streamId, final int score)
    {
        final RecordingControlMessage recordingControlMessage = new RecordingControlMessage(streamId, score);
        enqueue(recordingControlMessage);
    }
    
    public final void
    stopRecording(final String streamId)
    {
        final RecordingControlMessage recordingControlMessage = new RecordingControlMessage(streamId, RecordingControlMessage.RecordingAction.Stop, 0);
        enqueue(recordingControlMessage);
    }

    public final void
    rewindRecording(final String streamId, final int amount)
    {
        final RecordingControlMessage recordingControlMessage = new RecordingControlMessage(streamId, RecordingControlMessage.RecordingAction.Rewind, amount);
        enqueue(recordingControlMessage);
    }

    public final void
    fastForwardRecording(final String streamId, final int amount)
    {
        final RecordingControlMessage recordingControlMessage = new RecordingControlMessage(streamId, RecordingControlMessage.RecordingAction.FastForward, amount);
        enqueue(recordingControlMessage);
    }

    /**
     * Runs on the send thread, so ConnectionConfig.send blocks that thread and not the caller's;
     * returning true marks the message as handled.
     */
    private final class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            final TablerMessage message = (TablerMessage)msg.obj;
            connection.send(message);
            return true;
        }
    }

    /**
     * Not synchronized; stop uses the same stopped flag. Setting connected lets the first
     * onConnected after this start post Connected and schedule the heartbeat.
     */
    public final void start()
    {
        if (!stopped) {
            return;
        }
        stopped = false;
        connected = true;
        connection.start();
    }
}
