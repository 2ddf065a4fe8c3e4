package com.pelverix.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Room Details message. The body of the message consists of Room ID, Room Limit, Room Type, Tournament Time Limit, Room Name, Extra Data and Existing Players.
 * @internal
 */
final class RoomDetailsMessage extends TablerMessage {

	/**
	 * Room ID.
	 */
	private int roomId;

	/**
	 * Room limit.
	 */
    private int roomLimit;

    /**
     * Room type.
     */
    private int roomType;

    /**
     * Tournament time limit.
     */
    private int tournamentTimeLimit;

    /**
     * Room name.
     */
    private String roomName;

    /**
     * Extra data.
     */
    private Map<String, Object> extraData = new HashMap<String, Object>();

    /**
     * Existing players.
     */
    private List<NPTournamentPlayer> existingPlayers = new ArrayList<NPTournamentPlayer>();

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageRoomDetails [_roomId=");
        builder.append(roomId);
        builder.append(", _roomLimit=");
        builder.append(roomLimit);
        builder.append(", _roomType=");
        builder.append(roomType);
        builder.append(", _tournamentTimeLimit=");
        builder.append(tournamentTimeLimit);
        builder.append(", _roomName=");
        builder.append(roomName);
        builder.append(", _extraData=");
        builder.append(extraData);
        builder.append(", _existingPlayers=");
        builder.append(existingPlayers);
        builder.append("]");
        return builder.toString();
    }

	/**
	 * The header is fixed to RoomDetails. Extra data and the player list start empty rather than
	 * null.
	 */
	public RoomDetailsMessage() {
		super(MessageType.RoomDetails);
	}

	/**
	 * Get the room ID.
	 *
	 * @return The room ID.
	 */
	public final int getRoomId() {
		return roomId;
	}

	/**
	 * Set the room ID.
	 *
	 * @param roomId The room ID.
	 */
    public final void setRoomId(final int roomId) {
		this.roomId = roomId;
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
	 * Set the room limit.
	 *
	 * @param roomLimit The room limit.
	 */
	public final void setRoomLimit(final int roomLimit) {
		this.roomLimit = roomLimit;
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
     * Set the room type.
     *
     * @param roomType The room type.
     */
	public final void setRoomType(final int roomType) {
		this.roomType = roomType;
	}

	/**
	 * Get the tournament time limit.
	 *
	 * @return The tournament time limit.
	 */
    public final int getTournamentTimeLimit() {
		return this.tournamentTimeLimit;
	}

    /**
     * Set the tournament time limit.
     *
     * @param timeLimit The tournament time limit.
     */
	public final void setTournamentTimeLimit(final int timeLimit) {
		this.tournamentTimeLimit = timeLimit;
	}

	/**
	 * Get the room name.
	 *
	 * @return The room name.
	 */
    public final String getRoomName() {
		return this.roomName;
	}

    /**
     * Set the room name.
     *
     * @param name The room name.
     */
	public final void setRoomName(final String name) {
		this.roomName = name;
	}

	/**
	 * Get the extra data.
	 *
	 * @return The extra data.
	 */
    public final Map<String, Object> getExtraData() {
		// Returns the stored map itself, so changes made through it show in this message.
		return this.extraData;
	}

    /**
     * Set the extra data.
     *
     * @param extra The extra data.
     */
	public final void setExtraData(final  Map<String, Object> extra) {
		// Stores the caller's map without copying. compareTo later removes an entry from it.
		this.extraData = extra;
	}

	/**
	 * Get the existing players.
	 *
	 * @return The existing players.
	 */
    public final List<NPTournamentPlayer> getExistingPlayers() {
		return this.existingPlayers;
	}

    /**
     * Set the existing players.
     *
     * @param players The existing players.
     */
	public final void setExistingPlayers(final List<NPTournamentPlayer> players) {
		// Stores the caller's list without copying.
		this.existingPlayers = players;
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        RoomDetailsMessage self = this;

        // The cast requires the other message to be a RoomDetailsMessage.
        RoomDetailsMessage msg = (RoomDetailsMessage) other;

        // The "wraith" entry is left out of the extra data comparison
        self.extraData.remove("wraith");
        // Both removals change the stored maps, so after any comparison neither message holds that
        // entry.
        msg.extraData.remove("wraith");

        // Earlier entries take priority. Extra data is checked only for keys of this message.
        // Player lists are compared by size first, so 3 players against 4 gives -1 whatever their
        // contents. Room names must be non-null on both messages.
        int[] results = new int[] {
                self.roomId - msg.roomId,
                self.roomLimit - msg.roomLimit,
                self.roomType - msg.roomType,
                self.tournamentTimeLimit - msg.tournamentTimeLimit,
                self.roomName.compareTo(msg.roomName),
                self.roomId - msg.roomId,
                compareMaps(self.extraData, msg.extraData),
                compareLists(self.existingPlayers, msg.existingPlayers)
            };
        
        return compareIntArrays(results);
	}
}
