package com.pelverix.android;

/**
 * Room Join message. The body of the message consists of Room Type, Room Limit and Tournament.
 * @internal
 */
final class RoomJoinMessage extends TablerMessage {

	/**
	 * Room type.
	 */
    private int roomType;

    /**
     * Room limit.
     */
	private int roomLimit;

    /**
     * Tournament to join.
     */
	private String tournament;

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageRoomJoin [_roomType=");
        builder.append(roomType);
        builder.append(", _roomLimit=");
        builder.append(roomLimit);
        builder.append(", _tournament=");
        builder.append(tournament);
        builder.append("]");
        return builder.toString();
    }

    /**
     * The header is fixed to RoomJoin. The tournament stays null until set.
     */
    public RoomJoinMessage() {
		super(MessageType.RoomJoin);
	}

    /**
     * Set the room type.
     *
     * @param roomType The room type.
     */
	public final void setRoomType(int roomType) {
		this.roomType = roomType;
	}

	/**
	 * Set the room limit.
	 *
	 * @param limit The room limit.
	 */
    public final void setRoomLimit(final int limit) {
		this.roomLimit = limit;
	}

    /**
     * Set the tournament.
     *
     * @param tournament The tournament.
     */
    public final void setTournament(final String tournament) {
		this.tournament = tournament;
	}

    /**
     * Get the room type.
     *
     * @return The room type.
     */
	public final int getRoomType() {
		return this.roomType;
	}

	/**
	 * Get the room limit.
	 *
	 * @return The room limit.
	 */
	public final int getRoomLimit() {
		return this.roomLimit;
	}

	/**
	 * Get the tournament.
	 *
	 * @return The tournament.
	 */
    public final String getTournament() {
		return tournament;
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        RoomJoinMessage self = this;

        // The cast requires the other message to be a RoomJoinMessage.
        RoomJoinMessage msg = (RoomJoinMessage) other;
        // Type decides first, then limit, then tournament: equal types with limits 4 and 6 give
        // -2. The tournament comparison needs a non-null value on both messages.
        int[] results = new int[] {
                self.roomType - msg.roomType,
                self.roomLimit - msg.roomLimit,
                self.tournament.compareTo(msg.tournament)
            };
        return compareIntArrays(results);
	}

}
