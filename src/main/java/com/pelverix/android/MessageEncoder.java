/*
 * Turns an outgoing message into the ordered list of buffers to send, choosing a layout from the
 * message header. Most types copy their fields into a string-keyed map and hand it to
 * ObjectSerializer, which returns tagged buffers that are already rewound. Event, RoomJoin,
 * UpdateScore and RecordingControl instead prefix the payload with raw big-endian ints, or send
 * only raw ints. The receiving parser reads fields back in the same order, so reordering writes or
 * packets changes the wire format.
 */
package com.pelverix.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data encoder from message to network buffers
 */
final class MessageEncoder {
	
	public static List<ByteBuffer> encode(TablerMessage message) {
		
		List<ByteBuffer> packets = null;

		// This check only runs with assertions enabled; with them off, a null message fails at
		// getHeader().
		assert message != null : "cant encode null message";
		/*
		 * Important: Notice not to change the orders of the read or add remove of packets
		 */
		
		switch (message.getHeader()) {
			case Connect: {
				ConnectMessage connectMsg = (ConnectMessage)message;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put( "userId", connectMsg.getPlayerId() );
				map.put( "clientType", connectMsg.getClientType() );
				map.put( "package", connectMsg.getPackageName() );
				map.put( "sdkVersion", connectMsg.getSdkVersion() );
				map.put( "clientCapabilities", connectMsg.getClientCapabilities() );
				map.put( "flags", connectMsg.getFlags() );
				packets = ObjectSerializer.serialize(map);
				
				break;
			}
			case Event: {
				packets = new ArrayList<ByteBuffer>();
				EventMessage eventMsg = (EventMessage)message;
				// The 4-byte event code goes first and has no tag, so the parser reads it with a
				// plain getInt before any optional map; rewind resets the position to 0 so all
				// four bytes are sent.
				ByteBuffer event = ByteBuffer.allocateDirect(4).putInt(eventMsg.getEvent());
				event.rewind();
				packets.add(event);
				Map<String, Object> extraData = eventMsg.getExtraData();
				if (extraData != null) {
					// Extra data is appended only when present; the parser detects it by checking
					// whether bytes remain after the event code.
					packets.addAll(ObjectSerializer.serialize(extraData));
				}
				break;
			}
			
			case TournamentCustomMessage: {
				TournamentCustomMessage tcMessage = (TournamentCustomMessage)message;
				Map<String, Object> map = new HashMap<String, Object>();
				// customBuffer is put before the content entries, so a content key with the same
				// name replaces it.
				map.put( "customBuffer", tcMessage.getCustomBuffer() );
				if(tcMessage.getMessageContent() != null) {
					map.putAll(tcMessage.getMessageContent());
				}
				packets = ObjectSerializer.serialize(map);
				break;
			}
			
			case RoomUpdate:{
				RoomUpdateMessage msg = (RoomUpdateMessage)message;
				Map<String,Object> map = new HashMap<String,Object>();
				// Player entries are copied first, so the explicit status put afterwards wins over
				// any status key already in the player map.
				map.putAll( msg.getPlayer() );
				map.put( "status", msg.getStatus() );
				packets = ObjectSerializer.serialize(map);
				break;
			}
			
			case RoomDetails: {
				RoomDetailsMessage msg = (RoomDetailsMessage)message;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put( "roomId", msg.getRoomId() );
				map.put( "roomLimit", msg.getRoomLimit() );
				map.put( "roomType", msg.getRoomType() );
				map.put( "timeLimit", msg.getTournamentTimeLimit() );
				map.put( "roomName", msg.getRoomName() );
				// These values go in exactly as the getters return them; serializing throws
				// IllegalArgumentException if any of them is null or of a type ObjectSerializer
				// does not handle.
				map.put( "extraData", msg.getExtraData() );
				map.put( "users", msg.getExistingPlayers() );
				packets = ObjectSerializer.serialize(map);
				break;
			}
			
			case RoomJoin: {
				packets = new ArrayList<ByteBuffer>();
				RoomJoinMessage roomJoin = (RoomJoinMessage)message;

				// The byte length of the tournament name, not its character count, goes into the
				// header, so the receiver's readString consumes exactly these bytes.
				byte[] bytes = roomJoin.getTournament().getBytes(); 
				// Twelve bytes hold room type, room limit and then the name length, matching the
				// parser's two getInt calls followed by readString; e.g. type 1, limit 4 and name
				// "abc" give a 12-byte header followed by 3 name bytes.
				ByteBuffer tournamentHeader = ByteBuffer.allocateDirect( 4 + 4 + 4 ).
						order( ByteOrder.BIG_ENDIAN ).
						putInt( roomJoin.getRoomType() ).
						putInt( roomJoin.getRoomLimit() ).
						putInt( bytes.length );
				tournamentHeader.rewind();
				packets.add( tournamentHeader );
				packets.add( ByteBuffer.wrap( bytes ) );
				
				break;

			}
			
			case UpdateScore: {
				packets = new ArrayList<ByteBuffer>();
				UpdateScoreMessage scoreMessage = (UpdateScoreMessage)message;

				// Five bytes: a 4-byte score and then one flag byte, the order in which the parser
				// reads them back.
				ByteBuffer both = 
					ByteBuffer.allocateDirect( 
											  (4) +		//int
											  (1) //byte
											  ).
					order( ByteOrder.BIG_ENDIAN ).
					putInt( scoreMessage.getScore() ).
					put( scoreMessage.getFinalFlag() );
				
				packets.add(both);
				break;
				
			}
			
			case TournamentOverWithRanks: {
				// This type can be parsed but not encoded; reaching this case always throws.
				throw new UnsupportedOperationException("|TBD|");
			}
			
			case MatchJoin: {
				packets = new ArrayList<ByteBuffer>();
				MatchJoinMessage msg = (MatchJoinMessage)message;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put( "matchId", msg.getMatchId() );
				// The payload is a serialized map holding only matchId.
				packets.addAll(ObjectSerializer.serialize(map));
				break;
			}
			
			case RecordingControl: {
				packets = new ArrayList<ByteBuffer>();
				RecordingControlMessage msg = (RecordingControlMessage)message;
				// The modifier's int code comes before the map so the receiver knows which map
				// fields to expect.
				ByteBuffer modifier = ByteBuffer.allocateDirect(4).putInt(msg.getModifierType().getValue());
				modifier.rewind();
				packets.add(modifier);
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put( "userId", msg.getPlayerId() );
				
				// Only the two recognised modifiers add fields; any other modifier type sends a
				// map holding just userId.
				if (msg.getModifierType() == RecordingControlMessage.RecordingModifier.SCORE_MODIFIER) {
					map.put( "modifier", msg.amount );
					map.put( "positive", msg.positive );
				}
				else if (msg.getModifierType() == RecordingControlMessage.RecordingModifier.PLAY_MODIFIER) {
					map.put( "command", msg.action.getValue() );
					map.put( "timeDelta", msg.position );
				}
				
				packets.addAll(ObjectSerializer.serialize(map));
				break;
			}

			default: {
				// With assertions off, an unknown header falls through and the method returns
				// null.
				assert false : "unknown message type";	
			}
		}

		
		return packets;

	}
	
}
