package com.pelverix.android;

/**
 * Reserved message types used in the tabler protocol. 
 * @internal
 */
enum MessageType {
    /**
     * Connect message.
     */
    Connect (13),
    /**
     * Generic Event.
     */
    Event (2),    
    /**
     * Tournament custom message.
     */
    TournamentCustomMessage(3),
    
    /**
     * Wire values are neither contiguous nor in declaration order, so ordinal and getValue differ.
     * Connect has ordinal 0 but value 13.
     */
    RoomUpdate(5),
    
    RoomDetails(6),
    
    RoomJoin(7),
    
    UpdateScore(8),
    
    TournamentOverWithRanks(9),
    
    MatchJoin(12), 
    
    RecordingControl(14);
    
    private final int value;
    
    MessageType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
    
    /**
     * Get the message type of the given value.
     * @param type Value of the message type.
     * @return The requested MessageType object, or null if none matches.
     */
    public static MessageType fromValue(int type) {
        // Linear search. An unknown value returns null, which callers must handle.
        for (MessageType t : MessageType.values()) {
            if (t.value == type) {
                return t;
            }
        }
        return null;
    }
    
}
