package com.pelverix.android;

/**
 * Connect message. The body of a Connect message consists of Player ID, Client Type, Package, SDK Version, Client Capabilities and Flags.
 * @internal
 */
final class ConnectMessage extends TablerMessage {

	/**
	 * Connected player's ID.
	 */
	private String playerId;
	/**
	 * Client type.
	 */
	private int clientType;
	/**
	 * Package.
	 */
	private String packageName;
	/**
	 * SDK version.
	 */
	private String sdkVersion;
    /**
     * Client capabilities.
     */
	private int clientCapabilities;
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
	 * Set the client type.
	 *
	 * @param clientType Client type.
	 */
	public final void setClientType(int clientType) {
		this.clientType = clientType;
	}

	/**
	 * Get the client type.
	 *
	 * @return The client type.
	 */
	public final int getClientType() {
		return this.clientType;
	}

	/**
	 * Set the package.
	 *
	 * @param packageName Package.
	 */
	public final void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Get the package.
	 *
	 * @return The package.
	 */
	public final String getPackageName() {
		return this.packageName;
	}

	/**
	 * Set the SDK version.
	 *
	 * @param sdkVersion SDK version.
	 */
	public final void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * Get the SDK version.
	 *
	 * @return The SDK version.
	 */
	public final String getSdkVersion() {
		return this.sdkVersion;
	}

	/**
	 * Set the client capabilities.
	 *
	 * @param clientCapabilities Client capabilities.
	 */
	public final void setClientCapabilities(int clientCapabilities) {
		this.clientCapabilities = clientCapabilities;
	}

	/**
	 * Get the client capabilities.
	 *
	 * @return The client capabilities.
	 */
	public final int getClientCapabilities() {
		return this.clientCapabilities;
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
        // use String.compareTo, so player ID, package and SDK version must be non-null on both messages.
        // Ints use subtraction, so client types 3 and 5 give -2.
        int[] results = new int[] {
                self.playerId.compareTo(msg.playerId),
                self.clientType - msg.clientType,
                self.packageName.compareTo(msg.packageName),
                self.sdkVersion.compareTo(msg.sdkVersion),
                self.clientCapabilities - msg.clientCapabilities,
                self.flags - msg.flags
            };
        return compareIntArrays(results);
	}

}
