package com.pelverix.android;

/**
 * Container for a player's ip addresses that are received from the
 * server, used for matching packet sender with player id
 *
 * 
 */
public final class PlayerIpContainer
{
	/**
	 * holds the player's public ip:port that were received from the server
	 */
	private final PlayerEndpoint publicAddress;
	/**
	 * holds the player's private ip:port that were received from the server
	 */
	private final PlayerEndpoint internalAddress;
	
	/**
	 * Private, so instances come only from fromAddresses, which guarantees at least one non-null
	 * endpoint.
	 */
	private PlayerIpContainer(final PlayerEndpoint publicAddress, final PlayerEndpoint internalAddress) 
	{
		super();
		
		this.publicAddress = publicAddress;
		this.internalAddress = internalAddress;
	}
	
	/**
	 * returns the public ip:port of a player
	 * 
	 * @return player's public ip:port (may be null)
	 */
	public final PlayerEndpoint getPublicAddress()
	{
		return this.publicAddress;
	}
	
	/**
	 * returns the private ip:port of a player
	 * 
	 * @return player's private ip:port (may be null)
	 */
	public final PlayerEndpoint getInternalAddress()
	{
		return this.internalAddress;
	}
	
	/**
	 * checks if the given player endpoint matches this player's addresses
	 * @param endpoint
	 * endpoint to compare
	 * @return
	 * true if the endpoint matches the player's details 
	 */
	public final boolean matches(final PlayerEndpoint endpoint)
	{	
		// An equal internal or public address matches. The endpoint must be non-null.
		if (endpoint.equals(this.internalAddress) || 
				endpoint.equals(this.publicAddress))
		{
			return true;
		}
		
		return false;
	}
		
	@Override
	public final String toString() {
		return "PlayerIpContainer [mPublic=" + this.publicAddress + ", mInternal=" + this.internalAddress + "]";
	}
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.internalAddress == null) ? 0 : this.internalAddress.hashCode());
		result = prime * result + ((this.publicAddress == null) ? 0 : this.publicAddress.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
        {
			return true;
        }
		if (obj == null)
        {
			return false;
        }
		// Exact class check. PlayerIpContainer is final, so this agrees with an instanceof test.
		if (this.getClass() != obj.getClass())
        {
			return false;
        }
		
		final PlayerIpContainer other = (PlayerIpContainer)obj;
		if (this.internalAddress == null) 
		{
			if (other.internalAddress != null)
            {
				return false;
            }
		} 
		else if (!this.internalAddress.equals(other.internalAddress))
        {
			return false;
        }
		if (this.publicAddress == null) 
		{
			if (other.publicAddress != null)
            {
				return false;
            }
		} 
		else if (!this.publicAddress.equals(other.publicAddress))
        {
			return false;
        }
		
		return true;
	}

	/**
	 * Creates a PlayerIpContainer object with the given player's details 
	 * Note that all arguments are optional, but if any argument pair is present - the other should also be present
	 * 
	 * @param publicIp
	 * player's public ip address
	 * @param publicPort
	 * player's public port
	 * @param internalIp
	 * player's private ip address
	 * @param internalPort
	 * player's private port
	 * @return
	 * PlayerIpContainer object containing all given addresses, or null if no address pair is complete
	 */
	public static PlayerIpContainer fromAddresses(final String publicIp, final Number publicPort, final String internalIp, final Number internalPort)
	{
		PlayerEndpoint publicAddress = null;
		PlayerEndpoint internalAddress = null;

		// A pair with only an IP or only a port is dropped without notice.
		if (publicIp != null && publicPort != null) {
			// The cast requires an Integer; a Long or Double port throws ClassCastException.
			publicAddress = new PlayerEndpoint(publicIp, (Integer)publicPort);
		}
		if (internalIp != null && internalPort != null) {
			internalAddress = new PlayerEndpoint(internalIp, (Integer)internalPort);
        }
		
		// Null when neither pair is complete, so callers must check the result.
		if (publicAddress == null && internalAddress == null)
        {
			return null;
        }
		
		return new PlayerIpContainer(publicAddress, internalAddress);
	}

	/**
	 * Represents the endpoint of a player
	 * 
	 * 
	 */
	public static final class PlayerEndpoint 
	{
		/**
		 * endpoint's ip address
		 */
		private final String ip;
		/**
		 * endpoint's port
		 */
		private final int port;
		
		/**
		 * No validation: the IP may be null and the port any int.
		 */
		public PlayerEndpoint(final String ip, final int port)
		{
			super();
			
			this.ip = ip;
			this.port = port;
		}
		
		public final String getIp()
		{
			return this.ip;
		}

		public final int getPort()
		{
			return this.port;
		}

		@Override
		public final int hashCode() 
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((this.ip == null) ? 0 : this.ip.hashCode());
			result = prime * result + this.port;
			return result;
		}

		@Override
		public final boolean equals(final Object obj) 
		{
			if (this == obj)
            {
				return true;
            }
			if (obj == null)
            {
				return false;
            }
			if (this.getClass() != obj.getClass())
            {
				return false;
            }
			final PlayerEndpoint other = (PlayerEndpoint)obj;
			if (this.ip == null) 
			{
				if (other.ip != null)
                {
					return false;
                }
			} 
			else if (this.ip.compareToIgnoreCase(other.ip) != 0)
            {
				return false;
            }
			if (this.port != other.port)
            {
				return false;
            }
			return true;
		}
	}
}
