/*
 * Converts connection messages to and from UDP datagrams. toPacket builds a map and serializes it.
 * fromPacket reverses this and returns null for any packet it cannot decode or that lacks a
 * required field. HolePunch messages carry an optional internal host and port. DeveloperBuffer
 * messages carry a room id and a byte payload.
 */
package com.pelverix.android;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wire message, encoded as an ObjectSerializer map with keys type, seq and user plus per-type fields.
 */
final class UdpMessage {
	public enum MessageType {
		HolePunch(0),
		DeveloperBuffer(1);

		private final int code;

		private MessageType(int code) {
			this.code = code;
		}

		public final int getCode() {
			return code;
		}

		/**
		 * Returns null for an unknown code; fromPacket then rejects the packet.
		 */
		public static MessageType fromCode(int code) {
			for (final MessageType type : MessageType.values()) {
				if (type.code == code) {
					return type;
				}
			}

			return null;
		}
	};

	private MessageType type;
	private String senderUserId;
	private String internalHost;
	/**
	 * Stays 0 when unset. toPacket writes it only when internalHost is set.
	 */
	private int internalPort;
	private String roomId;
	private int sequence;
	private byte[] content;

	public final void setInternalHost(String internalHost) {
		this.internalHost = internalHost;
	}

	public final void setInternalPort(int internalPort) {
		this.internalPort = internalPort;
	}

	public final void setContent(byte[] content) {
		this.content = content;
	}

	public final void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public final void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public final MessageType getType() {
		return type;
	}

	public final String getRoomId() {
		return roomId;
	}

	public final byte[] getContent() {
		return content;
	}

	public final String getSenderUserId() {
		return senderUserId;
	}

	public final int getSequence() {
		return sequence;
	}

	public UdpMessage(MessageType type, int sequence) {
		this.type = type;
		this.sequence = sequence;
	}

	@SuppressWarnings("unchecked")
	public static UdpMessage fromPacket(DatagramPacket dp) {
		// Only the first getLength bytes are decoded, since the receive buffer is 1500 bytes
		// whatever the datagram size.
		Object decoded = ObjectSerializer.deserialize(ByteBuffer.wrap(dp.getData(), 0, dp.getLength()));
		if (decoded == null || !(decoded instanceof Map)) {
			Logger.logDebug("[NPTablerUdpMessage] Failed to unpack incoming message buffer");
			return null;
		}
		final Map<String, Object> map = (Map<String, Object>) decoded;

		final Number typeCode = ByteBufferUtils.getNumber(map, "type");
		if (typeCode == null) {
			Logger.logDebug("[NPTablerUdpMessage] Missing type from UDP Tabler message");
			return null;
		}
		// intValue narrows whichever Number subtype the decoder produced.
		final int type = typeCode.intValue();

		final Number seq = ByteBufferUtils.getNumber(map, "seq");
		if (seq == null) {
			Logger.logDebug("[NPTablerUdpMessage] Missing or invalid sequence in UDP Tabler message");
			return null;
		}
		final int sequence = seq.intValue();

		// fromCode may give null here. That case is rejected only after the sender id check, so a
		// packet with both faults logs the missing sender.
		UdpMessage message = new UdpMessage(MessageType.fromCode(type), sequence);

		message.senderUserId = ByteBufferUtils.getString(map, "user");
		if (message.senderUserId == null) {
			Logger.logDebug("[NPTablerUdpMessage] Failed to extract sender id from message");
			return null;
		}

		if (message.type == null) {
			Logger.logDebug("[NPTablerUdpMessage] Unknown type from socket");
			return null;
		}

		switch (message.type) {
			case HolePunch:
				message.internalHost = ByteBufferUtils.getString(map, "internalHost");
				final Number port = ByteBufferUtils.getNumber(map, "internalPort");
				if (port != null) {
					message.internalPort = (Integer) port;
				}
				break;

			case DeveloperBuffer:
				// A missing room rejects the packet, while missing content is only logged and the
				// message is returned with null content.
				message.roomId = ByteBufferUtils.getString(map, "room");
				if (message.roomId == null) {
					Logger.logDebug("[NPTablerUdpMessage] Failed to extract room id from message");
					return null;
				}

				final Object contentObj = map.get("content");
				if (contentObj != null && contentObj instanceof byte[]) {
					message.content = (byte[]) contentObj;
				} else {
					Logger.logDebug("[NPTablerUdpMessage] Failed to extract content from message");
				}
				break;

			default:
				Logger.logDebug("[NPTablerUdpMessage] Unknown type from socket");
				return null;
		}

		return message;
	}

	/**
	 * The sender id should be set before this call; SendCallback does so. The internal endpoint is
	 * written only together with a host, so receivers otherwise keep internalPort at 0.
	 */
	public final DatagramPacket toPacket() {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", type.getCode());
		map.put("seq", sequence);
		map.put("user", senderUserId);

		switch (type) {
			case HolePunch:
				if (internalHost != null) {
					map.put("internalHost", internalHost);
					map.put("internalPort", internalPort);
				}
				break;

			case DeveloperBuffer:
				map.put("room", roomId);
				map.put("content", content);
				break;
		}

		// The serializer returns several buffers, which are joined. The packet covers the array
		// from 0 up to the position, so that position must mark the end of the written bytes.
		final List<ByteBuffer> bb = ObjectSerializer.serialize(map);
		final ByteBuffer buff = ByteBufferUtils.concatBuffers(bb);
		return new DatagramPacket(buff.array(), 0, buff.position());
	}

	@Override
	public final String toString() {
		// Prints the whole payload byte by byte, which can be long for developer buffers.
		return "NPTablerUdpMessage [mType=" + type + ", mSenderUserId=" + senderUserId + ", mInternalHost=" + internalHost + ", mInternalPort=" + internalPort + ", mRoomId=" + roomId + ", mSequence=" + sequence + ", mDataContent=" + Arrays.toString(content) + "]";
	}


}
