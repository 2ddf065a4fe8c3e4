/*
 * Numeric event ids carried in event messages; TournamentConnection puts getValue into outgoing
 * events and compares it with the id of each received event.
 */
package com.pelverix.android;

/**
 * Tabler event types.
 */
enum
TournamentEvent
{
    kNPTablerEventStartTournament(1),
    
    kNPTablerEventAboutToDisconnect(2),
    kNPTablerEventFinishedTournament(3),
    kNPTablerEventRequestUpdate(4),
    
    kNPTablerEventRequestRejoin(5),
    
    kNPTablerEventPreTournamentTimerStarted(7), // Server->Client

    
    kNPTablerEventNotice(10),  // Server->Client
    kNPTablerEventBumpedToAnotherRoom(11), // Server->Client
    kNPTablerEventFinalScore(12), // Server->Client
    kNPTablerEventFinalRanks(13), // Server->Client
    kNPTablerEventUserDied(14),   // Client->Server
    kNPTablerEventUserEarnedAchievement(15), // Server->Client
    kNPTablerEventShowPopup(16),// Server->Client
    
    kNPTablerEventDismissedPopup(17),
    kNPTablerEventNotificationBroadcast(18),
    kNPTablerEventChatEvent(19),
    kNPTablerEventUserSupportsUnifiedVcurrency(20),
    kNPTablerEventPlayerStatusChanged(21),
    kNPTablerEventCurrencyDelta(22),

    kNPTablerEventTournamentPulse(23), // Server->Client
    
    kNPTablerEventRequestTournamentResultNotification(24),
    kNPTablerEventShowPlayNow(25), // Server->Client
    kNPTablerEventPlayNow(26), // Client -> Server
    
    kNPTablerEventTournamentStatusRequest(27), // Client -> Server
    kNPTablerEventTournamentStatusResponse(28), // Server -> Client

    kNPTablerEventUdpAddressUpdate(29), // Server -> Client
    
    /**
     * Sent every 8 seconds by TournamentConnection's heartbeat task; heartbeats received from the
     * server are ignored.
     */
    kNPTablerEventHeartbeat(99);
    
    private final int value;
    
    private 
    TournamentEvent(final int value) {
        this.value = value;
    }
    
    /**
     * Returns the wire number rather than ordinal(), so the gaps in the numbering do not shift any
     * id.
     */
    public final int
    getValue()
    {
        return this.value;
    }    
}
