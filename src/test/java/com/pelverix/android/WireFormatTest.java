/*
 * Checks the byte layouts used in tournament play by encoding and decoding, in memory or over
 * loopback sockets. The layouts covered are the ObjectSerializer value format, the signed TCP
 * frame and the MessageAccumulator that reassembles it, each client and server message body, and
 * UDP datagrams together with the filtering UdpConnection applies. Helpers turn buffer lists and
 * hex text into byte arrays and hand bodies to MessageParser with a matching header, so each test
 * either compares exact bytes or round-trips values.
 */
package com.pelverix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The byte formats tournament play rests on: values, TCP frames, each message type, UDP datagrams. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

	private static byte[] bytes(List<ByteBuffer> buffers) {
		// Joins the encoder's list of buffers into one array for byte comparison.
		return ByteBufferUtils.concatBuffers(buffers).array();
	}

	private static byte[] hex(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Two hex digits make one byte; parsing gives 0 to 255 and the cast wraps the upper
			// half, e.g. "ff" gives 255 and then -1, and an odd trailing digit is ignored.
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static TablerMessage parse(MessageType type, byte[] body) {
		// Builds the header the accumulator would have read, carrying the message type and the
		// body length.
		MessageHeader header = new MessageHeader();
		header.setType(type);
		header.setLength(body.length);
		return MessageParser.parse(header, ByteBuffer.wrap(body));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void valuesAreCodeLengthPayloadAndNest() {
		// The expected bytes follow the layout named by the test: type code, two-byte length, then
		// payload, with the map's key and value nested inside the map's payload.
		assertArrayEquals(hex("2800160001" + "0a000a" + "66696e616c53636f7265" + "0000040000007b"),
				bytes(ObjectSerializer.serialize(map("finalScore", 123))));
		assertArrayEquals(hex("14000c0002" + "0a000161" + "32000301ff02"),
				bytes(ObjectSerializer.serialize(new ArrayList<Object>(Arrays.asList("a", new byte[] { 1, -1, 2 })))));

		// A nested list of maps, a negative number and a non-ASCII string must all come back
		// equal.
		Map<String, Object> nested = map("users", Arrays.asList(map("id", "u1", "score", -5)), "name", "é");
		Map<String, Object> back = (Map<String, Object>) ObjectSerializer.deserialize(ByteBuffer.wrap(bytes(ObjectSerializer.serialize(nested))));
		assertEquals("é", back.get("name"));
		assertEquals(map("id", "u1", "score", -5), ((List<Object>) back.get("users")).get(0));

		// lengths past 32767 fill the two length bytes unsigned
		String longText = "x".repeat(33000);
		assertEquals(longText, ObjectSerializer.deserialize(ByteBuffer.wrap(bytes(ObjectSerializer.serialize(longText)))));
		byte[] big = new byte[40000];
		// Setting the last byte makes any truncation at the end visible.
		big[39999] = 9;
		back = (Map<String, Object>) ObjectSerializer.deserialize(ByteBuffer.wrap(bytes(ObjectSerializer.serialize(map("customBuffer", big)))));
		assertArrayEquals(big, (byte[]) back.get("customBuffer"));
	}

	@Test
	public void framesAreSignedAndReassembledFromTheSocket() throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
		// A loopback pair: the library writes on the client end, and the test reads the raw frame
		// from the accepted peer.
		SocketChannel client = SocketChannel.open(server.getLocalAddress());
		SocketChannel peer = server.accept();
		final List<TablerMessage> received = new ArrayList<TablerMessage>();
		ConnectionListener listener = new ConnectionListener() {
			public void onDisconnected() { }
			public void onConnected() { }
			public void onConnectionError(IOException e) { }
			public void onMessage(TablerMessage message) { received.add(message); }
			public void onReadError(Exception e) { }
			public void onWriteError(Exception e) { }
			public void onAuthenticationError(Exception e) { }
		};
		// The socket is handed over with setSocket, so the host and port given here are not what
		// the bytes travel over.
		ConnectionConfig config = new ConnectionConfig("127.0.0.1", 1, "app", "user", "token", listener);
		config.setSocket(client);
		EventMessage event = new EventMessage();
		event.setEvent(TournamentEvent.kNPTablerEventUserDied.getValue());
		event.setExtraData(map("finalScore", 123));
		config.send(event);

		ByteBuffer header = ByteBuffer.allocate(MessageHeader.HEADER_SIZE);
		// The reads loop because a single read may fill only part of the buffer.
		while (header.hasRemaining()) {
			peer.read(header);
		}
		assertEquals(279992, header.getInt(0));
		assertEquals(MessageType.Event.getValue(), header.getInt(4));
		// Among the header ints, offset 4 holds the message type, offset 12 holds 1 for this send
		// and offset 16 holds the body length.
		assertEquals(1, header.getInt(12));
		ByteBuffer body = ByteBuffer.allocate(header.getInt(16));
		while (body.hasRemaining()) {
			peer.read(body);
		}
		// 4 bytes of event id plus 25, the size of the serialized finalScore map in the first
		// test.
		assertEquals(4 + 25, body.capacity());
		Mac mac = Mac.getInstance("HmacSHA256");
		// The signature is an HMAC-SHA256 of the body, keyed with user, the header int at offset
		// 8, app and token joined by dashes; its 32 bytes fill header bytes 20 to 51.
		mac.init(new SecretKeySpec(("user-" + header.getInt(8) + "-app-token").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		assertArrayEquals(mac.doFinal(body.array()), Arrays.copyOfRange(header.array(), 20, 52));

		MessageAccumulator accumulator = new MessageAccumulator(listener);
		accumulator.addBuffer(header);
		// After a complete header, the accumulator waits for exactly the body length.
		assertEquals(body.capacity(), accumulator.getRemainingBytes());
		accumulator.addBuffer(body);
		// The body completes the message, which goes to the listener's onMessage.
		EventMessage parsed = (EventMessage) received.get(0);
		assertEquals(TournamentEvent.kNPTablerEventUserDied.getValue(), parsed.getEvent());
		assertEquals(map("finalScore", 123), parsed.getExtraData());
		// Afterwards the accumulator waits for a full header again.
		assertEquals(MessageHeader.HEADER_SIZE, accumulator.getRemainingBytes());
		peer.close();
		client.close();
		server.close();
	}

	@Test
	public void clientMessagesEncodeAsTheServerReadsThem() {
		ConnectMessage connect = new ConnectMessage();
		connect.setPlayerId("u1");
		connect.setClientType(1);
		connect.setPackageName("game-key");
		connect.setSdkVersion("1.3.9");
		connect.setClientCapabilities(7);
		connect.setFlags(1);
		// The connect message is one serialized map holding the setters' values under the server's
		// key names, such as userId and package.
		assertEquals(map("userId", "u1", "clientType", 1, "package", "game-key", "sdkVersion", "1.3.9", "clientCapabilities", 7, "flags", 1),
				ObjectSerializer.deserialize(ByteBuffer.wrap(bytes(MessageEncoder.encode(connect)))));

		RoomJoinMessage join = new RoomJoinMessage();
		join.setRoomType(1);
		join.setRoomLimit(4);
		join.setTournament("T42");
		byte[] joinBytes = bytes(MessageEncoder.encode(join));
		// Room join is not a map: three big-endian ints for room type, room limit and the
		// tournament string's byte length, followed by the string's bytes.
		assertArrayEquals(hex("00000001" + "00000004" + "00000003" + "543432"), joinBytes);
		assertEquals("T42", ((RoomJoinMessage) parse(MessageType.RoomJoin, joinBytes)).getTournament());

		UpdateScoreMessage score = new UpdateScoreMessage();
		score.setScore(300);
		score.setFinalFlag((byte) 1);
		// 300 as a four-byte big-endian int (0x12c), followed by the final flag byte.
		assertArrayEquals(hex("0000012c01"), bytes(MessageEncoder.encode(score)));

		MatchJoinMessage matchJoin = new MatchJoinMessage();
		matchJoin.setMatchId(9);
		assertEquals(9, ((MatchJoinMessage) parse(MessageType.MatchJoin, bytes(MessageEncoder.encode(matchJoin)))).getMatchId());

		TournamentCustomMessage custom = new TournamentCustomMessage();
		custom.setCustomBuffer(new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5 },
				((TournamentCustomMessage) parse(MessageType.TournamentCustomMessage, bytes(MessageEncoder.encode(custom)))).getCustomBuffer());

		ByteBuffer scoreControl = ByteBuffer.wrap(bytes(MessageEncoder.encode(new RecordingControlMessage("u2", -3))));
		// A recording control starts with a four-byte kind, 1 for a score modifier, followed by a
		// serialized map.
		assertEquals(1, scoreControl.getInt());
		// positive is 0 because the modifier is negative.
		assertEquals(map("userId", "u2", "modifier", -3, "positive", 0), ObjectSerializer.deserialize(scoreControl));
		ByteBuffer playControl = ByteBuffer.wrap(bytes(MessageEncoder.encode(
				new RecordingControlMessage("u2", RecordingControlMessage.RecordingAction.Rewind, 15))));
		// Kind 2 is a playback command; rewind is command 4, with the delta under timeDelta.
		assertEquals(2, playControl.getInt());
		assertEquals(map("userId", "u2", "command", 4, "timeDelta", 15), ObjectSerializer.deserialize(playControl));
	}

	@Test
	public void recordingControlsCompareBothWays() {
		RecordingControlMessage score = new RecordingControlMessage("u2", 3);
		// Score modifiers order by amount, so 3 sorts before 5.
		assertTrue(score.compareTo(new RecordingControlMessage("u2", 5)) < 0);
		RecordingControlMessage play = new RecordingControlMessage("u2", RecordingControlMessage.RecordingAction.Play, 0);
		// Comparing a playback control and a score control must give opposite signs in the two
		// directions, so sorting a mix of them stays consistent.
		assertEquals(-Integer.signum(play.compareTo(score)), Integer.signum(score.compareTo(play)));
	}

	@Test
	public void serverMessagesParseIntoWhatTheClientUses() {
		Map<String, Object> opponent = map("id", "u2", "name", "Bot", "imageUrl", "i", "recording", 1,
				"publicUdpHost", "10.0.0.2", "publicUdpPort", 5000, "internalUdpHost", "192.168.0.2", "internalUdpPort", 5001);
		RoomDetailsMessage details = (RoomDetailsMessage) parse(MessageType.RoomDetails, bytes(ObjectSerializer.serialize(map(
				"roomId", 3, "roomName", "ROOM-A", "extraData", map("k", "v"),
				"users", new ArrayList<Object>(Arrays.asList(map("userId", "u1", "name", "Me"), opponent))))));
		assertEquals(3, details.getRoomId());
		assertEquals("ROOM-A", details.getRoomName());
		assertEquals(map("k", "v"), details.getExtraData());
		NPTournamentPlayer me = details.getExistingPlayers().get(0);
		NPTournamentPlayer bot = details.getExistingPlayers().get(1);
		assertEquals("u1", me.getUserId());
		// A user without UDP fields gets no address container.
		assertNull(me.getPlayersIpContainer());
		// recording 1 is read as true.
		assertTrue(bot.recording);
		// Internal and public addresses are each read from their own host and port keys.
		assertEquals("192.168.0.2", bot.getPlayersIpContainer().getInternalAddress().getIp());
		assertEquals(5000, bot.getPlayersIpContainer().getPublicAddress().getPort());

		RoomUpdateMessage update = (RoomUpdateMessage) parse(MessageType.RoomUpdate,
				bytes(ObjectSerializer.serialize(map("status", 2, "userId", "u2", "name", "Bot"))));
		assertEquals(2, update.getStatus());
		assertEquals("u2", update.getPlayerId());

		ByteBuffer start = ByteBuffer.allocate(64).putInt(TournamentEvent.kNPTablerEventStartTournament.getValue());
		start.put(bytes(ObjectSerializer.serialize(map("time", 120, "seed", 7))));
		// The buffer was allocated at 64 bytes, so the copy keeps only the written bytes and the
		// body length matches them.
		EventMessage event = (EventMessage) parse(MessageType.Event, Arrays.copyOf(start.array(), start.position()));
		assertEquals(TournamentEvent.kNPTablerEventStartTournament.getValue(), event.getEvent());
		assertEquals(map("time", 120, "seed", 7), event.getExtraData());
		// A body holding only the four-byte event id parses with no extra data.
		EventMessage heartbeat = (EventMessage) parse(MessageType.Event, hex("00000063"));
		assertEquals(TournamentEvent.kNPTablerEventHeartbeat.getValue(), heartbeat.getEvent());
		assertNull(heartbeat.getExtraData());

		// An empty body is enough for this type, and the parsed message reports its type.
		assertEquals(MessageType.TournamentOverWithRanks, parse(MessageType.TournamentOverWithRanks, new byte[0]).getHeader());
	}

	@Test
	public void udpDatagramsCarryOneMapAndNeedTypeSequenceAndSender() {
		UdpMessage sent = new UdpMessage(UdpMessage.MessageType.DeveloperBuffer, 5);
		sent.setSenderUserId("u1");
		sent.setRoomId("ROOM-A");
		sent.setContent(new byte[] { 1, 2, 3 });
		DatagramPacket packet = sent.toPacket();
		assertEquals(76, packet.getLength());
		// Decoding gives back each field set on the sent message.
		UdpMessage received = UdpMessage.fromPacket(packet);
		assertEquals(UdpMessage.MessageType.DeveloperBuffer, received.getType());
		assertEquals(5, received.getSequence());
		assertEquals("u1", received.getSenderUserId());
		assertEquals("ROOM-A", received.getRoomId());
		assertArrayEquals(new byte[] { 1, 2, 3 }, received.getContent());

		byte[] noSender = bytes(ObjectSerializer.serialize(map("type", 1, "seq", 6, "room", "ROOM-A")));
		// Each of these maps lacks one requirement (a sender, a known type or a sequence number)
		// and decodes to null.
		assertNull(UdpMessage.fromPacket(new DatagramPacket(noSender, noSender.length)));
		byte[] unknownType = bytes(ObjectSerializer.serialize(map("type", 9, "seq", 6, "user", "u1")));
		assertNull(UdpMessage.fromPacket(new DatagramPacket(unknownType, unknownType.length)));
		byte[] noSequence = bytes(ObjectSerializer.serialize(map("type", 0, "user", "u1")));
		assertNull(UdpMessage.fromPacket(new DatagramPacket(noSequence, noSequence.length)));
	}

	private static void sendUdp(DatagramSocket from, SocketAddress to, int sequence, String user, int content) throws IOException {
		// Builds a datagram map by hand, the way the server would send one, with a one-byte
		// content.
		byte[] packet = bytes(ObjectSerializer.serialize(map("type", 1, "seq", sequence, "user", user, "room", "ROOM-A", "content", new byte[] { (byte) content })));
		from.send(new DatagramPacket(packet, packet.length, to));
	}

	@Test
	public void udpTakesOnlyNewerSequencesAndOnlyFromTheServerOrAKnownPlayer() throws Exception {
		DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// The timeout keeps receive from blocking the test for more than five seconds.
		server.setSoTimeout(5000);
		final List<String> received = new CopyOnWriteArrayList<String>();
		final UdpConnection udp = new UdpConnection("127.0.0.1", server.getLocalPort(), "me", new UdpListener() {
			public void onDataReceived(byte[] data, String fromUserId, String topic) { received.add(fromUserId + " " + data[0] + " " + topic); }
			public void onError(Exception e) { }
		});
		udp.open();
		TestSupport.await(() -> udp.mSenderHandler != null);
		udp.sendDeveloperBuffer(new byte[] { 7 }, "ROOM-A");
		DatagramPacket sent = new DatagramPacket(new byte[1500], 1500);
		// receive records the client's address, which the later sends then target.
		server.receive(sent);
		UdpMessage message = UdpMessage.fromPacket(sent);
		assertEquals("me", message.getSenderUserId());
		assertArrayEquals(new byte[] { 7 }, message.getContent());

		DatagramSocket stranger = new DatagramSocket();
		// Sequence 2 from the server is accepted; the repeated 2 and the older 1 are dropped as
		// not newer.
		sendUdp(server, sent.getSocketAddress(), 2, "op", 1);
		sendUdp(server, sent.getSocketAddress(), 2, "op", 2);
		sendUdp(server, sent.getSocketAddress(), 1, "op", 3);
		// A datagram from an unregistered socket is dropped even with a higher sequence, so 3 from
		// the server still counts as newer.
		sendUdp(stranger, sent.getSocketAddress(), 9, "other", 4);
		sendUdp(server, sent.getSocketAddress(), 3, "op", 5);
		TestSupport.await(() -> received.size() == 2);
		// Only contents 1 and 5 arrive, each with its sender and room.
		assertEquals(Arrays.asList("op 1 ROOM-A", "op 5 ROOM-A"), received);
		stranger.close();
		server.close();
	}
}
