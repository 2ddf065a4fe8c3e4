package com.pelverix.android;

import java.util.Map;

/**
 * Room Update message. The body of the message consists of a status and player data.
 * @internal
 */
final class RoomUpdateMessage extends TablerMessage {

    /**
     * Status.
     */
    private int status;

    /**
     * Player data.
     */
	private Map<String, Object> player;

	/**
	 * Player ID.
	 */
	private String playerId;

	/**
	 * Get the player data.
	 *
	 * @return The player data.
	 */
	public final Map<String, Object> getPlayer() {
		return this.player;
	}

	/**
	 * Set the player data.
	 *
	 * @param player The player data.
	 */
    public final void setPlayer(final Map<String, Object> player) {
        // Stores the caller's map without copying.
        this.player = player;
    }

    /**
     * Get the status.
     *
     * @return The status.
     */
    public final int getStatus() {
        return this.status;
    }

    /**
     * Set the status.
     *
     * @param status The status.
     */
    public final void setStatus(final int status) {
        this.status = status;
    }

    /**
     * Get the player ID.
     *
     * @return The player ID.
     */
    public final String getPlayerId() {
		return playerId;
	}

    /**
     * Set the player ID.
     *
     * @param playerId The player ID.
     */
	public final void setPlayerId(final String playerId) {
		this.playerId = playerId;
	}

	public RoomUpdateMessage() {
    	super(MessageType.RoomUpdate);
    }

	@Override
	public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageRoomUpdate [_player=");
        builder.append(player);
        builder.append(", _status=");
        builder.append(status);
        builder.append(", _playerId=");
        builder.append(playerId);
        builder.append("]");
        return builder.toString();
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        RoomUpdateMessage self = this;

        RoomUpdateMessage msg = (RoomUpdateMessage) other;
        // The player ID is not compared, so two updates that differ only in it compare as 0.
        // Status decides first. The player map is then checked for keys of this message only, and
        // must be non-null here.
        int[] results = new int[] {
                self.status - msg.status,
                compareMaps(self.player, msg.player),
            };
        return compareIntArrays(results);
	}

}
