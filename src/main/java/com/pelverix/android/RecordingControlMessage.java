package com.pelverix.android;

/**
 * Recording control message. The body of the message consists of player ID, modifier type (see enums below), and modifier value.
 * @internal
 */
final class RecordingControlMessage extends TablerMessage {

	/**
	 * Play actions that can be set using this command.
	 * @internal
	 *
	 */
	protected enum RecordingAction {
		/**
		 * Play the recording.
		 */
		Play(1),
		/**
		 * Stop the recording.
		 */
		Stop(2),
		/**
		 * Pause the recording.
		 */
		Pause(3),
		/**
		 * Rewind recording to a previous point in time.
		 */
		Rewind(4),
		/**
		 * Fast-forward recording to a later point in time.
		 */
		FastForward(5);

	    private final int value;
	    
	    /**
	     * These numbers are what getValue returns and are independent of declaration order.
	     */
	    private RecordingAction(int value) {
	        this.value = value;
	    }

	    public final int getValue() {
	        return value;
	    }
	}
	
	/**
	 * Modifier types.
	 * @internal
	 *
	 */
	protected enum RecordingModifier 
	{
        SCORE_MODIFIER(1), PLAY_MODIFIER(2);		

	    private final int value;
	    
	    private RecordingModifier(int value) {
	        this.value = value;
	    }
	    
	    public final int getValue() {
	        return value;
	    }
	};

    public RecordingControlMessage() {
    	super(MessageType.RecordingControl);
    }

    public RecordingControlMessage(final String playerId, final int score) {
    	this();
    	
    	this.playerId = playerId;
    	this.amount = score;
    	
    	// Zero counts as positive. Only a negative score gives 0.
    	this.positive = ((score >= 0)?1:0);
    	
    	// A score message leaves action null and position 0.
    	this.modifierType = RecordingModifier.SCORE_MODIFIER;
    }

    public RecordingControlMessage(final String playerId, final RecordingAction action, final int time) {
    	this();

    	this.playerId = playerId;
    	this.action = action;
    	this.position = time;
    	
    	// A play message leaves amount and positive at 0.
    	this.modifierType = RecordingModifier.PLAY_MODIFIER;
    }
    
	/**
	 * Player ID,
	 */
	private String playerId;
	/**
	 * Score amount if ScoreModifier was selected.
	 */
	int amount;

	/**
	 * 1 if the score amount is non-negative, 0 otherwise.
	 */
	int positive;

	/**
	 * Play action if Play modifier was selected.
	 */
	RecordingAction action;
	/**
	 * Current position in recording if Play modifier was selected.
	 */
	int position;

	/**
	 * Type of modifier selected.
	 */
	private RecordingModifier modifierType;

    /**
	 * Get the recorded player's ID.
	 *
	 * @return Recorded player's ID.
	 */
	public final String getPlayerId() {
		return this.playerId;
	}

	/**
	 * Get the type of modifier selected.
	 *
	 * @return The type of modifier selected.
	 */
	public final RecordingModifier getModifierType() {
		return this.modifierType;
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        RecordingControlMessage self = this;

        RecordingControlMessage msg = (RecordingControlMessage) other;
        // Messages with different modifier types are ordered by modifier type, score before play,
        // without looking at other fields.
        if (msg.modifierType != self.modifierType) {
            return self.modifierType.compareTo(msg.modifierType);
        }

        // All entries are computed before any of them is checked. action.compareTo follows enum
        // declaration order, with Play lowest; score messages have no action on either side.
        int[] results = new int[] {
                self.playerId.compareTo(msg.playerId),
                self.amount - msg.amount,
                self.positive - msg.positive,
                self.action == msg.action ? 0 : self.action.compareTo(msg.action),
                self.position - msg.position
            };
        return compareIntArrays(results);
	}

}
