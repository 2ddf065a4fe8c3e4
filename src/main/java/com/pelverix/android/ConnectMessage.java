package com.pelverix.android;

/**
 * Connect message. The body of a Connect message consists of Player ID, Version, Address, Token, Port and Flags.
 * @internal
 */
final class ConnectMessage extends TablerMessage {

	/**
	 * Connected player's ID.
	 */
	private String playerId;
	/**
	 * Version.
	 */
	private int version;
	/**
	 * Peer address.
	 */
	private String address;
	/**
	 * Token.
	 */
	private String token;
    /**
     * Peer port.
     */
	private int port;
	/**
	 * Flags.
	 */
	private int flags;

	/**
	 * Set the connected player's ID.
	 *
	 * @param connectedPlayerId Connected player's ID.
	 */
	public final void setPlayerId(String connectedPlayerId) {
		this.playerId = connectedPlayerId;
	}

	/**
	 * Get the connected player's ID.
	 *
	 * @return The connected player's ID.
	 */
	public final String getPlayerId() {
		return this.playerId;
	}


	/**
	 * Set the connection version.
	 *
	 * @param version Connection version.
	 */
	public final void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Get the connection version.
	 *
	 * @return The connection version.
	 */
	public final int getVersion() {
		return this.version;
	}

	/**
	 * Set the peer address.
	 *
	 * @param address Peer address.
	 */
	public final void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Get the peer address.
	 *
	 * @return The peer address.
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * Set the token.
	 *
	 * @param token Token.
	 */
	public final void setToken(String token) {
		this.token = token;
	}

	/**
	 * Get the token.
	 *
	 * @return The token.
	 */
	public final String getToken() {
		return this.token;
	}

	/**
	 * Set the peer port.
	 *
	 * @param port Peer port.
	 */
	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * Get the peer port.
	 *
	 * @return The peer port.
	 */
	public final int getPort() {
		return this.port;
	}

	/**
	 * Set the flags.
	 *
	 * @param flags Flags.
	 */
	public final void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Get the flags.
	 *
	 * @return The flags.
	 */
	public final int getFlags() {
		return this.flags;
	}

	/**
	 * Constructor. Instantiates an empty ConnectMessage.
	 */
	public ConnectMessage() {
		// Every ConnectMessage carries the Connect header. The fields stay null and 0 until set.
		super(MessageType.Connect);
	}

	@Override
    public final int compareTo(final TablerMessage other) {
        ConnectMessage self = this;

        // The cast requires the other message to be a ConnectMessage; any other type throws
        // ClassCastException.
        ConnectMessage msg = (ConnectMessage) other;
        // Fields are compared in declaration order and the first non-zero entry decides. Strings
        // use String.compareTo, so player ID, address and token must be non-null on both messages.
        // Ints use subtraction, so versions 3 and 5 give -2.
        int[] results = new int[] {
                self.playerId.compareTo(msg.playerId),
                self.version - msg.version,
                self.address.compareTo(msg.address),
                self.token.compareTo(msg.token),
                self.port - msg.port,
                self.flags - msg.flags
            };
        return compareIntArrays(results);
	}

}
