/*
 * Converts between Java values and a tagged binary format: each value is a one-byte type code, a
 * two-byte unsigned body length, then the body. Serialization walks the value recursively and
 * returns a list of buffers in wire order. Container headers are allocated before their children
 * and filled in afterwards, once the children's total size is known. Deserialization reads one
 * tagged value from the buffer's position, recursing for lists and maps, and leaves the position
 * just past the value it consumed.
 */
package com.pelverix.android;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class translates objects to ByteBuffers and/or ByteBuffers to Objects.
 * The possible objects supported by this class are of type:
 * String, Int32, List, Map, and byte[]
 * 
 * Serialization: 
 * This API uses the serialize(Object item) method to serialize the given object; the returned value is a list of ByteBuffers.
 * 
 * Deserialization: 
 * Just like the serialization process, the deserialize(ByteBuffer buffer) method provides the ability to construct the original object
 * from a given ByteBuffer
 */
final class ObjectSerializer {
	
	/**
	 * These codes are the tag bytes on the wire, so changing one breaks compatibility with the
	 * peer.
	 */
	enum ValueType {
		Int32 (0x0),
		String (0xA),
		Vector (0x14),
		Map (0x28),
		Buffer (0x32);

		private final byte code; 

		ValueType(int code){
			this.code = (byte) code;
		}

		public final byte getCode() {
			return code;
		}
		
		/**
		 * A linear search over the constants; an unrecognised byte gives null, which
		 * deserializeObject treats as an unknown type.
		 */
		public static ValueType fromCode(byte val) {
			for ( ValueType vt : ValueType.values() ){
				if ( vt.code == val) {
					return vt;
				}
			}
			return null;
		}
	}
	
	public static Object deserialize(ByteBuffer data){
		return deserializeObject(data);
	}
	
	@SuppressWarnings("unchecked")
	private static Object deserializeObject(ByteBuffer data){
		Object result = null;
		
		// An exhausted buffer decodes to null instead of throwing.
		if ( data.remaining() <= 0 ) return null;
		
		final byte code = data.get();
		final ValueType type = ValueType.fromCode( code );
		// Masking reads the length as unsigned, so bytes FF FF give 65535 rather than -1.
		final int length = data.getShort() & 0xFFFF;
		final int start = data.position();
		
		if ( type == null ) {
			assert false : "unknown object type from value " + code;
			return null;
		}
		switch ( type ) {
			case Int32: {
				// Int32 ignores the length field and always reads four bytes; the serializer
				// writes 4 there.
				result = data.getInt();
				break;
			}
	
			case String: {
				result = ByteBufferUtils.readString(data, length);
				break;
			}
			
			case Vector: {
				// For containers, the length field covers this signed item count plus every child
				// encoding, so recursion should end at start + length.
				final short vectLength = data.getShort();
				final List<Object> list = new ArrayList<Object>(vectLength);
				for(int i=0; i<vectLength; i++){
					Object obj = deserializeObject(data);
					assert obj != null : "failed deserialization must be an error";
					list.add(obj);
				}
				result = list;
				break;
			}
			
			case Map: {
				// deserializeMap reads its own item count and then alternating key and value
				// encodings.
				result = deserializeMap(data);
				break;
			}
				
			case Buffer: {				
				if (length < 0 || length > data.remaining()) {
					throw new BufferUnderflowException();
				}
				final byte[] buffer = new byte[length];
				data.get(buffer);
				result = buffer;
				break;
			}
			
			default: {
				assert false : "unknown object type " + type + " from value " + code;
			}
		}
		
		final int end = data.position(); 
		// This runs only with assertions enabled; otherwise a mismatched length is ignored and
		// reading continues wherever the body ended.
		assert start + length == end : "parsing error wrong length start=" + start + ", length=" + length + ", current=" + end;
		
		return result;
	}
	
	private static Map<Object,Object> deserializeMap(ByteBuffer data){
		final short length = data.getShort();
		// Keys are the decoded objects themselves, and a repeated key keeps the last value read
		// for it.
		final Map<Object,Object> map = new HashMap<Object,Object>( length );
		for( int i=0; i<length; i++ ) {
			Object key = deserializeObject(data);
			Object value = deserializeObject(data);
			map.put(key, value);
		}
		return map;
	}
	
	
	public static List<ByteBuffer> serialize(Object item){
		List<ByteBuffer> buffers = serializeObject(item);
		for(ByteBuffer bb : buffers){
			// Writing leaves header buffers positioned at their end; rewinding makes every buffer
			// readable from byte 0 when sent.
			bb.rewind();
		}
		return buffers;
	}
	
	/**
	 * Returns a list of ByteBuffers representing the serialized object
	 * @param item - The object to serialize
	 * @return List<ByteBuffer> - the list of ByteBuffers
	 * @throws IllegalArgumentException for an unsupported type or null
	 */
	@SuppressWarnings("unchecked")
	private static List<ByteBuffer> serializeObject(Object item){
		List<ByteBuffer> buffers = null;
		
		if ( item instanceof String ){
			
			//STRING
			String str = (String) item;
			buffers = new ArrayList<ByteBuffer>();
			// The length field holds the byte count from getBytes(), which can exceed the
			// character count for non-ASCII text.
			final byte[] strData = str.getBytes();
			
			ByteBuffer header = 
				ByteBuffer.allocateDirect(1 /*enum*/+ 
										  (2) /*length*/);
			header.put( ValueType.String.getCode() );
			header.putShort((short) strData.length);
			buffers.add( header );
			
			ByteBuffer strBytes = ByteBuffer.wrap(strData);
			buffers.add( strBytes );
			
		} else if ( item instanceof Integer ){
			
			//INTEGER
			final Integer num = (Integer) item; 
			buffers = new ArrayList<ByteBuffer>();
			
			// Seven bytes: the tag, a length of 4, then the int in big-endian order, which is a
			// new ByteBuffer's default.
			ByteBuffer bb 	= ByteBuffer.allocateDirect(7);
			bb.put( ValueType.Int32.getCode() );
			bb.putShort( (short) (4) );
			bb.putInt(num);
			
			buffers.add( bb );
			
		} else if ( item instanceof List ){

			//ARRAY
			List<Object> list = (List<Object>) item;
			buffers = serializeList(list);

		} else if ( item instanceof Map ){
			
			//MAP
			final Map<Object, Object> dict = (Map<Object, Object>) item;
			buffers = serializeMap(dict);
			
		} else if ( item instanceof byte[] ){
			
			byte[] buf = (byte[]) item;			
			buffers = new ArrayList<ByteBuffer>();
			ByteBuffer bb = 
				ByteBuffer.allocateDirect( 	1/*enum*/ + 
						(2) /*length*/ );
			
			bb.put( ValueType.Buffer.getCode() );
			bb.putShort ( (short) (buf.length) );
			buffers.add( bb );
			
			ByteBuffer binary = ByteBuffer.wrap(buf);
			buffers.add(binary);
		} else {
			throw new IllegalArgumentException("unsupported type " + (item == null ? null : item.getClass().getName()));
		}

		return buffers;
	}
	
	private static List<ByteBuffer> serializeMap(Map<?,?> dict){
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		ByteBuffer header = ByteBuffer.allocateDirect( 1/*enum*/ + 
													   (2) /*length*/ + 
													   (2) /*items in dictionary*/
													   ); 
		// The header is added first so it precedes the entries in the output, but it is written
		// only after the loop, because its length depends on them.
		buffers.add(header);
		// Starts at 2 to count the item-count field, which is part of the body; e.g. {"a"->1}
		// gives 2 + (3+1) + 7 = 13, so the whole encoding is 3 + 13 = 16 bytes.
		int length = 2;
		for( Map.Entry<?,?> entry : dict.entrySet() ){
			
			List<ByteBuffer> subBuffer = serializeObject( entry.getKey() );
			// Child header buffers sit at their end after writing, so totalLength's use of limit
			// is what counts their full size.
			length+= ByteBufferUtils.totalLength(subBuffer);
			buffers.addAll(subBuffer);
			
			subBuffer = serializeObject( entry.getValue() );
			length += ByteBufferUtils.totalLength(subBuffer);
			buffers.addAll(subBuffer);
		}
		
		header.put( ValueType.Map.getCode() );
		header.putShort((short) length);
		header.putShort((short) dict.size());

		
		return buffers;
	}

	private static List<ByteBuffer> serializeList(List<?> list){

		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		ByteBuffer bb = 
				ByteBuffer.allocateDirect( 1/*enum*/ + 
										   (2) /*length*/ + 
										   (2) /*vector items*/
										   );
		buffers.add(bb);
		// Uses the same scheme as maps: 2 for the item count plus each element's full encoded
		// size.
		int listLength = 2;
		for ( int i = 0; i < list.size(); i++ ) {
				List<ByteBuffer> subBuffer = serializeObject(list.get(i));
				listLength += ByteBufferUtils.totalLength(subBuffer);
				buffers.addAll(subBuffer);
		}

		bb.put( ValueType.Vector.getCode() );
		bb.putShort( (short)(listLength) );
		bb.putShort( (short)(list.size()) );

		return buffers;
	}

}
