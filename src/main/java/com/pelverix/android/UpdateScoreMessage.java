package com.pelverix.android;

/**
 * Score update message. The body of the message consists of the new score and a byte indicating if the score is a final score.
 * @internal
 */
final class UpdateScoreMessage extends TablerMessage {

	/**
	 * User's new score.
	 */
	private int score;

	/**
	 * Is the score final?
	 */
    private byte finalFlag;

	/**
	 * Get the user's score.
	 *
	 * @return The user's score.
	 */
    public final int getScore() {
		return this.score;
	}

    /**
     * Set the user's score.
     *
     * @param score The user's score.
     */
	public final void setScore(final int score) {
		this.score = score;
	}

	/**
	 * Is the score final?
	 *
	 * @return The final flag.
	 */
    public final byte getFinalFlag() {
		return this.finalFlag;
	}

    /**
     * Set finalFlag.
     *
     * @param finalFlag Is final?
     */
	public final void setFinalFlag(final byte finalFlag) {
		this.finalFlag = finalFlag;
	}

    public UpdateScoreMessage() {
    	// The header is fixed to UpdateScore. Score and flag stay 0 until set.
    	super(MessageType.UpdateScore);
    }

	@Override
	public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageUpdateScore [_score=");
        builder.append(score);
        builder.append(", _isFinal=");
        builder.append(finalFlag);
        builder.append("]");
        return builder.toString();
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        UpdateScoreMessage self = this;

        UpdateScoreMessage msg = (UpdateScoreMessage) other;
        // Score decides first: 120 against 100 gives 20. The byte flags are widened to int before
        // subtracting, so flags 1 and 0 give 1.
        int[] results = new int[] {
                self.score - msg.score,
                self.finalFlag - msg.finalFlag
            };
        return compareIntArrays(results);
	}

}
