/*
 * Helpers shared by the encoder, parser and serializer. They read length-prefixed or fixed-length
 * strings from a ByteBuffer, pull typed values out of decoded maps, and measure or join the buffer
 * lists that serialization produces. readString advances the buffer's position, so callers must
 * invoke it in wire order.
 */
package com.pelverix.android;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Utils for parsing and transforming data
 */
final class ByteBufferUtils {
	/**
	 * Upper-case hex digit characters, indexed by a nibble value from 0 to 15.
	 */
	protected final static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'}; 
	
	/**
	 * Reads the first 4 bytes as the length of the string
	 */
	public static String readString(ByteBuffer buf){
		// The 4-byte length is read in the buffer's current byte order, which is big-endian unless
		// it was changed; e.g. bytes 00 00 00 03 followed by three bytes yield a three-character
		// string.
		return readString(buf, buf.getInt());
	}

	public static String readString(ByteBuffer buf, int length){
		// Checking before allocating keeps a negative or oversized length away from the array
		// allocation; when this throws, the position is left just after any length already read.
		if (length < 0 || length > buf.remaining()) {
			throw new BufferUnderflowException();
		}
		final byte[] strData = new byte[length];
		buf.get(strData);
		// Decoding uses the platform default charset, matching String.getBytes() on the writing
		// side.
		return new String(strData);
	}
	
	/**
	 * Returns the map entry when it is a number, else null
	 */
	public static Number getNumber(Map<String, Object> map, String key) {
		Object obj; 
		// A present key holding a value of the wrong type returns the same null as an absent key.
		if ( (obj = map.get(key)) == null || !(obj instanceof Number) ) {
			return null;
		}
		return (Number)obj;
	}

	/**
	 * Returns the map entry when it is a String, else null
	 */
	public static String getString(Map<String, Object> map, String key) {
		Object obj; 
		if ( (obj = map.get(key)) == null || !(obj instanceof String) ) {
			return null;
		}
		return (String)obj;
	}
	
	/**
	 * Calculates the total length of a set of ByteBuffers
	 * @param buffers The ByteBuffer set
	 * @return The total length of the set
	 */
	public static int totalLength(List<ByteBuffer> buffers){
		int totalLength = 0;
		for(ByteBuffer buffer : buffers){
			// Sums limit() rather than remaining(), so a buffer counts in full even when its
			// position has already moved to its end, as it has for freshly written header buffers.
			totalLength += buffer.limit();
		}
		return totalLength;
	}
	
	public static ByteBuffer concatBuffers(List<ByteBuffer> buffers){
		for(ByteBuffer buffer : buffers){
			// Rewinding first makes every put copy from index 0 up to the limit, so the bytes
			// copied equal the size totalLength computed and the destination cannot overflow.
			buffer.rewind();
		}

		// The result is returned with its position at its end, not flipped, so a caller must
		// rewind it before reading.
		ByteBuffer complete = ByteBuffer.allocate(totalLength(buffers));
		for(ByteBuffer source : buffers){
			complete.put(source);
		}
		return complete;
	}
}
