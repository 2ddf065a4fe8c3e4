package com.pelverix.android;

import java.nio.ByteBuffer;

/**
 * Message headers. 
 * @internal
 * 
 */
final class MessageHeader implements Comparable {

	/**
	 * Length of the hmac in bytes.
	 */
	private final static int HMAC_LENGTH = 32;

	/**
	 * Magic number written at the start of every header.
	 */
	private final static int MAGIC = 279992;

	/**
	 * Protocol version written into the header.
	 */
	private final static int PROTOCOL_VERSION = 1;
	
	/**
	 * Underlying wrapped byte buffer.
	 */
	private ByteBuffer buffer;
	
	/**
	 * Constructor. Instantiates an empty MessageHeader.
	 */
	public MessageHeader()
	{
		// A fresh buffer of HEADER_SIZE bytes, with every field zero until set.
		this(ByteBuffer.allocate(MessageHeader.HEADER_SIZE));
	}

	/**
	 * Constructor. Instantiates a MessageHeader with the given buffer.
	 * @param buffer Buffer to underlying the MessageHeader.
	 */
	public MessageHeader(final ByteBuffer buffer) {
		// The buffer is wrapped, not copied. Field accessors use absolute indices and ignore the
		// position; only the hmac methods and getBody move it.
		this.buffer = buffer;
	}
	
	/**
	 * Set the magic number.
	 */
	public final void setMagic() { this.buffer.putInt(MAGIC_SOFFSET, MAGIC); }

	private int getMagic() {
		return this.buffer.getInt(MAGIC_SOFFSET);
	}
	
	private final static int MAGIC_SOFFSET = 0;
	
	/**
	 * Set the message type.
	 * @param type Message type to set.
	 */
	public final void setType(final MessageType type) { this.buffer.putInt(TYPE_SOFFSET, type.getValue()); }

	/**
	 * Get the message type.
	 * @return The message type.
	 */
	public final MessageType getType() {
		// An unknown wire value yields null from fromValue.
		return MessageType.fromValue(this.buffer.getInt(TYPE_SOFFSET));
	}

	private final static int TYPE_SOFFSET = 4;
	
	/**
	 * Set the message sequence.
	 * @param sequence Message sequence to set.
	 */
	public final void setSequence(final int sequence) { this.buffer.putInt(SEQ_SOFFSET, sequence); }

	/**
	 * Get the message sequence.
	 * @return The message sequence.
	 */
	public final int getSequence() {
		return this.buffer.getInt(SEQ_SOFFSET);
	}
	
	private final static int SEQ_SOFFSET = 8;
		
	/**
	 * Set the message protocol version.
	 */
	public final void setVersion() { this.buffer.putInt(VERSION_SOFFSET, PROTOCOL_VERSION); }

	private int getVersion() {
		return this.buffer.getInt(VERSION_SOFFSET);
	}
	
	private final static int VERSION_SOFFSET = 12;
	
	/**
	 * Set the message total length.
	 * @param length Message length.
	 */
	public final void setLength(final int length) { this.buffer.putInt(LENGTH_SOFFSET, length); }

	/**
	 * Get the message total length.
	 * @return Message total length.
	 */
	public final int getLength() {
		return this.buffer.getInt(LENGTH_SOFFSET);
	}
	
	private final static int LENGTH_SOFFSET = 16;  
	
	/**
	 * Set the hmac key.
	 * @param key Hmac key.
	 */
	public final void setHmac(final byte[] key) 
	{
		// These checks run only when assertions are enabled.
		assert key != null : "hmac is null";
		assert key.length == HMAC_LENGTH : "wrong hmac size";
		
		// Relative put after moving the position, which ends at HEADER_SIZE.
		this.buffer.position(HMAC_SOFFSET);
		this.buffer.put(key);
	}

	private byte[] getHmac() {
		final byte[] buff = new byte[HMAC_LENGTH];
		
		this.buffer.position(HMAC_SOFFSET);
		this.buffer.get(buff);
		
		return buff;
	}
	
	/**
	 * Get the whole header buffer, starting at position 0.
	 * @return A slice of the underlying buffer.
	 */
	public final ByteBuffer getBody() {
		// The slice shares content with the header buffer, so later writes through either are
		// visible in both.
		this.buffer.position(0);
		
		return this.buffer.slice();
	}

	/**
	 * Total header size.
	 */
	public final static int HEADER_SIZE = 20 + HMAC_LENGTH;
		
	/**
	 * The 32 hmac bytes follow the 4-byte length. Offsets are magic 0, type 4, sequence 8, version
	 * 12, length 16 and hmac 20, for a HEADER_SIZE of 52.
	 */
	private final static int HMAC_SOFFSET = LENGTH_SOFFSET + 4; 

	@Override
	public final int compareTo(final Object obj) {
		
		final MessageHeader header1 = this;
		final MessageHeader header2 = (MessageHeader)obj;
		
		int r;
		
		if ((r = header1.getMagic() - header2.getMagic()) != 0) 
		{
			return r;
		}
		
		// Types are ordered by enum ordinal, not by wire value.
		if ((r = header1.getType().ordinal() - header2.getType().ordinal()) != 0) 
		{
			return r;
		}

		if ((r = header1.getSequence() - header2.getSequence()) != 0) 
		{
			return r;
		}
		
		if ((r = header1.getVersion() - header2.getVersion()) != 0) 
		{
			return r;
		}
		
		if ((r = header1.getLength() - header2.getLength()) != 0) 
		{
			return r;
		}

		for (int i = 0; i < HMAC_LENGTH; ++i) 
		{
			byte hmac1 = header1.getHmac()[i];
			byte hmac2 = header2.getHmac()[i];
			
			if (hmac1 != hmac2) 
			{
				return hmac1 - hmac2;
			}
		}
		
		return 0;
	}

}
