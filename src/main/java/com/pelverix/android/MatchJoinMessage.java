package com.pelverix.android;

/**
 * Match Join message. The body of the message consists of 4 bytes for match ID.
 * @internal
 */
final class MatchJoinMessage extends TablerMessage {

    /**
     * Match ID of the existing match to join.
     */
	private int matchId;

	/**
	 * Get the match ID.
	 *
	 * @return The match ID.
	 */
    public final int getMatchId() {
        return matchId;
    }

    /**
     * Set the match ID.
     *
     * @param matchId The match ID.
     */
    public final void setMatchId(final int matchId) {
        this.matchId = matchId;
    }

    /**
     * The header is fixed to MatchJoin. The match ID stays 0 until set.
     */
    public MatchJoinMessage() {
    	super(MessageType.MatchJoin);
    }

	@Override
	public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageMatchJoin [_matchId=");
        builder.append(matchId);
        builder.append("]");
        return builder.toString();
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        MatchJoinMessage self = this;

        MatchJoinMessage msg = (MatchJoinMessage) other;
        // Ordered by match ID difference: IDs 7 and 4 give 3. The other message must be a
        // MatchJoinMessage.
        return self.matchId - msg.matchId;
        
	}

}
