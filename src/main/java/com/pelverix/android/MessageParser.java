/*
 * Builds a message object from an incoming header and payload buffer, the reverse of the encoder.
 * The header's type selects a branch. Most branches decode one tagged value with ObjectSerializer
 * and copy recognised map entries into setters, while RoomJoin and UpdateScore read raw ints and
 * Event mixes both. Every branch consumes data from its current position, so the caller must place
 * that position at the payload start with the whole payload available. Missing or mistyped map
 * entries are mostly skipped, leaving message defaults; Connect checks them only through
 * assertions.
 */
package com.pelverix.android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message creation from network buffer.
 * To add a new message type - implement in parse()
 */
final class MessageParser {

	/**
	 * Builds the message described by the header from the data buffer
	 */
	public static TablerMessage parse(MessageHeader header, ByteBuffer data) {
		/*
		 * Important: Notice not to change the orders of the read
		 */
		MessageType messageType = header.getType();
		TablerMessage message = null;
		
		assert messageType != null : "message cannot be null";
		// This is enforced only with assertions enabled; otherwise short data makes the raw reads
		// below throw BufferUnderflowException.
		assert header.getLength() <= (data.limit() - data.position()) : 
			"must have the whole data in order to parse should have " + header.getLength() + " but have only " + (data.limit()-data.position()) +"\nHex:";

		switch (messageType){
			case Connect: {
				message = new ConnectMessage();
				// The whole connect payload is one serialized map; deserialized keys are real
				// String objects, so lookups with the literal key names below match.
				Object messageContent = ObjectSerializer.deserialize(data);
				if (messageContent != null && messageContent instanceof Map<?,?>) {
					@SuppressWarnings("unchecked")
					Map<String,Object> contentMap = (Map<String,Object>)messageContent;
			
					// The getters return null for absent or wrongly typed entries, and each null
					// is rejected only by an assertion.
					String playerId = ByteBufferUtils.getString(contentMap, "userId");
					assert playerId != null : "connect must have a userId";
					Number clientType = ByteBufferUtils.getNumber(contentMap, "clientType");
					assert clientType != null : "connect must have a clientType";
					String packageName = ByteBufferUtils.getString(contentMap, "package");
					assert packageName != null : "connect must have a package";
					String sdkVersion = ByteBufferUtils.getString(contentMap, "sdkVersion");
					assert sdkVersion != null : "connect must have an sdkversion";
					Number clientCapabilities = ByteBufferUtils.getNumber(contentMap, "clientCapabilities");
					assert clientCapabilities != null : "connect must have a capabilities";
					Number flags = ByteBufferUtils.getNumber(contentMap, "flags");
					assert flags != null : "connect must have flags";
					
					((ConnectMessage) message).setPlayerId(playerId);
					((ConnectMessage) message).setClientType(((Integer) clientType).intValue());
					((ConnectMessage) message).setPackageName(packageName);
					((ConnectMessage) message).setSdkVersion(sdkVersion);
					((ConnectMessage) message).setClientCapabilities(((Integer) clientCapabilities).intValue());
					((ConnectMessage) message).setFlags(((Integer) flags).intValue());
				}
				else {
					// When assertions are off and the payload is not a map, the message is still
					// returned with none of its fields set.
					assert false : "must have data map";	
				}
	
				break;
			}
			
			case Event: {
				// The event code arrives first as a raw 4-byte int, exactly as the encoder writes
				// it.
				message = new EventMessage();
				((EventMessage) message).setEvent(data.getInt());

				/**
				 * extraData is optional and kept only when it is a map
				 */
				if (data.position() < data.limit()) {
					// Any trailing bytes are decoded as one value; a value that is not a map is
					// consumed and discarded.
					Object extraData = ObjectSerializer.deserialize(data);
					if (extraData != null && extraData instanceof Map<?, ?>) {
						@SuppressWarnings("unchecked")
						Map<String, Object> extraDataMap = (Map<String, Object>)extraData;
						((EventMessage) message).setExtraData(extraDataMap);
					}
				}

				break;
			}
			
			case TournamentCustomMessage: {
				message = new TournamentCustomMessage();
				
				Object customData = ObjectSerializer.deserialize(data);
				if ( customData != null && customData instanceof Map<?,?> ) {
					
					@SuppressWarnings("unchecked")
					Map<String,Object> customDataMap = (Map<String,Object>)customData; 
					
					((TournamentCustomMessage) message).setMessageContent(customDataMap);
					// The content map is stored as received, customBuffer entry included; the byte
					// array is also set into its own field only when it arrived with the Buffer
					// tag.
					Object customBuffer = ((TournamentCustomMessage) message).getMessageContent().get("customBuffer");

					if ( customBuffer != null && customBuffer instanceof byte[] ) {
						((TournamentCustomMessage) message).setCustomBuffer((byte[]) customBuffer);
					}
				}
				
				break;
				
			}
			
			case RoomUpdate: {
				message = new RoomUpdateMessage();
				Object roomUpdatedMessageData = ObjectSerializer.deserialize(data);
				if (roomUpdatedMessageData != null && roomUpdatedMessageData instanceof Map<?,?>) {
					@SuppressWarnings("unchecked")
					Map<String,Object> dataMap = (Map<String,Object>) roomUpdatedMessageData;
					
					((RoomUpdateMessage) message).setPlayer(dataMap);
					// The whole decoded map becomes the player data, including the status and
					// userId entries that are read back out of it below.
					Object status = dataMap.get( "status" );
					
					// Any Number is accepted and narrowed with intValue; an absent or non-numeric
					// status leaves the message's status unset.
					if ( status != null && status instanceof Number ) {
						((RoomUpdateMessage) message).setStatus(((Number)status).intValue());
					}
					
					// userId is null when absent or not a string, and it is set either way.
					String playerId = ByteBufferUtils.getString(dataMap, "userId");
					((RoomUpdateMessage) message).setPlayerId(playerId);
				}
			
				break;
			}
				
			case RoomDetails: {
				message = parseRoomDetails(data);
				break;
			}
			
			case RoomJoin: {
				// Fixed layout: room type and room limit as 4-byte ints, then a string with its
				// own 4-byte length prefix, read in the order the encoder wrote them.
				message = new RoomJoinMessage();
				((RoomJoinMessage) message).setRoomType(data.getInt());
				((RoomJoinMessage) message).setRoomLimit(data.getInt());
				((RoomJoinMessage) message).setTournament(ByteBufferUtils.readString(data));
				break;
			}
				
			case UpdateScore: {
				// Reads a 4-byte score and then a single flag byte.
				message = new UpdateScoreMessage();
				((UpdateScoreMessage) message).setScore(data.getInt());
				((UpdateScoreMessage) message).setFinalFlag(data.get());
				break;
			}
				
			case TournamentOverWithRanks: {
				message = parseTournamentOverWithRanks(data);
				break;
			}
				
			case MatchJoin: {
				message = new MatchJoinMessage();

				Object matchJoinData = ObjectSerializer.deserialize(data);
				if (matchJoinData != null && matchJoinData instanceof Map<?,?>) {
					@SuppressWarnings("unchecked")
					Map<String,Object> dataMap = (Map<String,Object>) matchJoinData;
					Number matchId = ByteBufferUtils.getNumber(dataMap, "matchId");
					// A missing or non-numeric matchId leaves the message's default id.
					if (matchId != null) {
						((MatchJoinMessage) message).setMatchId(((Integer) matchId).intValue());
					}
				}

				break;
			}
				
			default: {
				// With assertions off, an unknown type returns null.
				assert false : "unsupported messsage type " + messageType;
			}
		}
		
		return message;
	}
	

	/**
	 * Expects a map whose "scores" entry is a list of maps, each with "id" and "score". Ranks keep
	 * the list order and scores map each id to its raw value; e.g.
	 * [{id:"a",score:5},{id:"b",score:3}] gives ranks [a,b] and scores {a=5,b=3}. Items without a
	 * string id or a score are skipped, and a repeated id overwrites its score but appears twice
	 * in ranks.
	 */
	@SuppressWarnings("unchecked")
	private static TournamentOverWithRanksMessage parseTournamentOverWithRanks(
			ByteBuffer data) {
		TournamentOverWithRanksMessage message = new TournamentOverWithRanksMessage();
		Object res = ObjectSerializer.deserialize(data);
		if ( res != null && res instanceof Map<?,?>) {
				Map<String, Object> map = (Map<String, Object>)res;
				Object scoreObj = map.get("scores");
				// The deserializer builds Vector values as ArrayList, so this test matches any
				// list decoded from the wire.
				if (scoreObj != null && scoreObj instanceof ArrayList<?> ) {
					ArrayList<Object> scoreValues = (ArrayList<Object>)scoreObj;
					List<String> ranks = new ArrayList<String>(scoreValues.size());
					Map<String, Object> scores = new HashMap<String, Object>(scoreValues.size());
					for (Object object : scoreValues) {
						Map<String, Object> scoreItem = (Map<String, Object>)object;
						Object key = scoreItem.get("id");
						if (key != null && key instanceof String) {
							String keyStr = (String)key;
							Object item = scoreItem.get("score");
							if (item != null) {
								scores.put(keyStr, item);
								ranks.add(keyStr);
							}
						}
					}
					message.setScores(scores);
					message.setRanks(ranks);
				}
		}
		return message;
	}

	/**
	 * Every field is optional and is set only when present with the expected type, leaving message
	 * defaults otherwise; numbers go through intValue, so any decoded Number is accepted.
	 */
	@SuppressWarnings("unchecked")
	private static RoomDetailsMessage parseRoomDetails(ByteBuffer data) {
		RoomDetailsMessage message = new RoomDetailsMessage();
		
		Object roomDetailsData = ObjectSerializer.deserialize(data);

		if (roomDetailsData != null && roomDetailsData instanceof Map<?,?>) {
			Map<String,Object> dataMap = (Map<String,Object>) roomDetailsData;

			//roomId
			Number roomId = ByteBufferUtils.getNumber(dataMap, "roomId");
			if (roomId != null) {
				message.setRoomId(roomId.intValue());
			}

			//limit
			Number roomLimit = ByteBufferUtils.getNumber(dataMap, "roomLimit");
			if (roomLimit != null) {
				message.setRoomLimit(roomLimit.intValue());
			}

			//type
			Number roomType = ByteBufferUtils.getNumber(dataMap, "roomType");
			if (roomType != null) {
				message.setRoomType(roomType.intValue());
			}

			//timeLimit
			Number timeLimit = ByteBufferUtils.getNumber(dataMap, "timeLimit");
			if (timeLimit != null) {
				message.setTournamentTimeLimit(timeLimit.intValue());
			}

			//roomName
			String roomName = ByteBufferUtils.getString(dataMap, "roomName");
			if (roomName != null) {
				message.setRoomName(roomName);
			}

			//extraData
			Object extraData = dataMap.get("extraData");
			if (extraData != null && extraData instanceof Map<?,?>) {
				message.setExtraData((Map<String, Object>)extraData);
			}

			//users
			Object users = dataMap.get("users");
			// Each user entry is taken as a map and wrapped in an NPTournamentPlayer, keeping list
			// order.
			if (users != null && users instanceof ArrayList<?>) {
				ArrayList<Map<String, Object>> playersData = (ArrayList<Map<String, Object>>)users;
				List<NPTournamentPlayer> existingPlayers = new ArrayList<NPTournamentPlayer>(playersData.size());
				for (Map<String, Object> playerMap : playersData) {
					existingPlayers.add(new NPTournamentPlayer(playerMap));
				}
				message.setExistingPlayers(existingPlayers);
			}
		}

		return message;
	}
}
