/*
 * Runs a UDP session over one bound socket, with a server address and a concurrent map from player
 * user id to endpoint. open() must finish before sendDeveloperBuffer, punchHoles or
 * setPlayerAddress send anything, because its background task creates the sender handler they post
 * to. It also starts a receiver handler thread and a blocking receive thread. Outgoing
 * OutgoingMessage objects are encoded on the sender thread and sent either to one player or to the
 * server plus every stored player. Incoming datagrams go from the receive thread to the receiver
 * thread, which filters them by sender id, sequence and source endpoint before handing developer
 * buffers to the listener.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.conn.util.InetAddressUtils;

final class UdpConnection {
	/**
	 * DatagramSocket.receive drops any bytes past this length from a longer datagram.
	 */
	private static final int MAX_UDP_DATAGRAM_LEN = 1500;
	/**
	 * The payload cap enforced by sendDeveloperBuffer; the type, seq, user and room fields are
	 * added on top of it when encoding.
	 */
	private static final int DATA_BUFFER_MAX_LENGTH = 1300;

	DatagramSocket mSocket;
	private Map<String, PlayerIpContainer> mPlayers;

	private String mHost;
	private int mPort;
	String mLocalUserId;
	/**
	 * Stamped into each outgoing message and reset to 0 when the socket opens. Receivers drop any
	 * sequence that is not above the last one they accepted from the same sender.
	 */
	final AtomicInteger mSequence = new AtomicInteger();
	private UdpListener mListener;

	/**
	 * The last accepted sequence for each sender id; only the receiver handler thread reads or
	 * writes it.
	 */
	private HashMap<String, Integer> mSeqMap = new HashMap<String, Integer>();

	private HandlerThread mSenderThread;
	Handler mSenderHandler;
	private HandlerThread mReceiverThread;
	private Handler mReceiverHandler;
	private Thread mReceiverThreadObj;
	/**
	 * close() clears this to stop the receive loop and to keep the errors caused by closing the
	 * socket from reaching the listener.
	 */
	private boolean mRunning;

	private InetSocketAddress mServerAddress;
	private SocketOpenTask mSocketOpenTask;

	private SendCallback mSendCallback = new SendCallback();
	private ReceiveCallback mReceiveCallback = new ReceiveCallback();

	/**
	 * Blocks in receive on its own thread. Each datagram gets a fresh buffer because the packet is
	 * handed to the receiver thread, and the next receive must not overwrite it.
	 */
	private final Runnable receiver = new Runnable() {
		@Override
		public final void run() {
			try {
				while (mRunning) {
					if (mSocket.isClosed()) {
						break;
					}

					byte[] dataBuffer = new byte[MAX_UDP_DATAGRAM_LEN];
					DatagramPacket packet = new DatagramPacket(dataBuffer, MAX_UDP_DATAGRAM_LEN);
					mSocket.receive(packet);
					final Message msg = new Message();
					msg.obj = packet;
					mReceiverHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Any other failure ends the receive loop and is reported to the listener, unless
				// close() ended it.
				if (mRunning && !(e instanceof InterruptedException)) {
					mListener.onError(e);
				}
			}
		}
	};

	/**
	 * Only stores the settings; no socket or thread exists until open() runs.
	 */
	public UdpConnection(String host, int port, String userId, UdpListener listener) {
		mHost = host;
		mPort = port;
		mLocalUserId = userId;
		mListener = listener;
		mPlayers = new ConcurrentHashMap<String, PlayerIpContainer>();
	}

	/**
	 * A payload over 1300 bytes is dropped with a warning, not split. The message is queued with
	 * no target, so it goes to the server and every stored player.
	 */
	public final void sendDeveloperBuffer(byte[] buffer, String roomId) {
		if (buffer.length > DATA_BUFFER_MAX_LENGTH) {
			Logger.logWarning("[NPTablerUdpConnection] Buffer sent out is too large to be sent!");
			return;
		}

		// getAndIncrement gives each message its own increasing sequence, even when several
		// threads call it.
		final UdpMessage message = new UdpMessage(UdpMessage.MessageType.DeveloperBuffer, mSequence.getAndIncrement());
		message.setRoomId(roomId);
		message.setContent(buffer);

		final Message msg = mSenderHandler.obtainMessage();
		msg.obj = new OutgoingMessage(message, null);

		mSenderHandler.sendMessage(msg);
	}

	/**
	 * The interface lookup and message build run on an AsyncTask thread, and the result is queued
	 * on the sender handler. A null player means a broadcast.
	 */
	private void punchHole(final PlayerIpContainer player) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected final Void doInBackground(Void... nothing) {
				final UdpMessage holePunch = new UdpMessage(UdpMessage.MessageType.HolePunch, mSequence.getAndIncrement());
				final List<String> localAddresses = getLocalAddresses();
				// Only the first non-loopback IPv4 address is advertised, paired with the socket's
				// bound port. With no such address, the punch carries no internal endpoint.
				final InetSocketAddress addr = localAddresses.isEmpty() ? null : new InetSocketAddress(localAddresses.get(0), mSocket.getLocalPort());
				Logger.logDebug("[UdpConnection] Got local ip " + addr);
				if (addr != null) {
					holePunch.setInternalHost(addr.getHostName());
					holePunch.setInternalPort(addr.getPort());
				}
				// SendCallback sets this same value again just before encoding.
				holePunch.setSenderUserId(mLocalUserId);

				final OutgoingMessage message = new OutgoingMessage(holePunch, player);
				final Message msg = mSenderHandler.obtainMessage();
				msg.obj = message;
				mSenderHandler.sendMessage(msg);
				return null;
			}
		};
		task.execute();
	}

	/**
	 * Queues two broadcast punches, each with its own sequence number.
	 */
	public final void punchHoles() {
		for (int i = 0; i < 2; i++) {
			punchHole(null);
		}
	}

	@SuppressLint("DefaultLocale")
	static List<String> getLocalAddresses() {
		List<String> addrs = new ArrayList<String>();
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress()) {
						final String sAddr = addr.getHostAddress().toUpperCase();
						if (InetAddressUtils.isIPv4Address(sAddr)) {
							addrs.add(sAddr);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.logError("[NPTablerUdpConnection] Failed to get  local interfaces- " + e.getStackTrace());
		}
		return addrs;
	}

	/**
	 * The result is reported only through the fields the task sets and through listener.onError on
	 * failure.
	 */
	public final void open() {
		mSocketOpenTask = new SocketOpenTask();
		mSocketOpenTask.execute();
	}

	/**
	 * Ends the receive loop, closes the socket and lets the handler threads quit, after the open
	 * and hole-punch tasks already queued, which use the socket.
	 */
	public final void close() {
		// Set before anything is closed, so the receive loop's error handler treats the closing
		// socket as shutdown.
		mRunning = false;
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (mSocket != null) {
					mSocket.close();
				}
				// The open task creates mReceiverThread right after mSenderThread, so checking one
				// is enough for both.
				if (mSenderThread != null) {
					mSenderThread.quit();
					mReceiverThread.quit();
				}
			}
		});
	}

	/**
	 * Records or replaces a player's endpoint and then punches toward it. Ids equal to the local
	 * user, empty ids and null addresses are ignored.
	 */
	public final void setPlayerAddress(String playerUserId, PlayerIpContainer address) {
		// Do not add ourselves as a remote player
		if (playerUserId.compareTo(mLocalUserId) == 0) {
			return;
		}

		if (null == playerUserId || playerUserId.length() == 0 || address == null) {
			return;
		}

		PlayerIpContainer knownAddress = mPlayers.get(playerUserId);
		// An equal endpoint already stored is a no-op. Otherwise the endpoint is replaced and two
		// punches are sent to the new endpoint, or, for a first-seen player, to the server and all
		// players.
		if ((knownAddress == null || !knownAddress.equals(address))) {
			// The entry is stored before the punches are queued, so a broadcast punch for a new
			// player already reaches that player.
			mPlayers.put(playerUserId, address);
			for (int i = 0; i < 2; i++) {
				punchHole(knownAddress == null ? null : address);
			}
		}
	}

	/**
	 * Once an id is removed, broadcasts skip that player, and the receiver drops its packets
	 * unless they come from the server address.
	 */
	public final void removePlayer(String playerUserId) {
		if (null == playerUserId) {
			return;
		}

		if (!mPlayers.containsKey(playerUserId)) {
			return;
		}

		Logger.logDebug("[NPTablerUdpConnection] Player with id " + playerUserId + " removed");
		mPlayers.remove(playerUserId);
	}

	/**
	 * Binds a DatagramChannel socket to the fixed local port 49997 with address reuse, then starts
	 * the threads. On an IOException it closes the socket, calls listener.onError and starts
	 * nothing, so mSenderHandler stays null.
	 */
	private final class SocketOpenTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected final Void doInBackground(Void... arg0) {
			try {
				// The host is resolved here on the background thread. A failed lookup gives an
				// unresolved address rather than an IOException.
				mServerAddress = new InetSocketAddress(mHost, mPort);
				final DatagramChannel ch = DatagramChannel.open();
				mSocket = ch.socket();
				// Address reuse only takes effect when it is set before bind.
				mSocket.setReuseAddress(true);

				final InetSocketAddress bindAddress = new InetSocketAddress(49997);
				mSocket.bind(bindAddress);
			} catch (IOException e) {
				if (mSocket != null) {
					mSocket.close();
				}
				mListener.onError(e);
				return null;
			}

			mSenderThread = new HandlerThread("UdpSendingHandlerThread");
			mSenderThread.start();
			mSenderHandler = new Handler(mSenderThread.getLooper(), mSendCallback);
			mReceiverThread = new HandlerThread("UdpReceivingHandlerThread");
			mReceiverThread.start();
			mReceiverHandler = new Handler(mReceiverThread.getLooper(), mReceiveCallback);
			// Must be true before the receive thread starts, or its loop would exit at once.
			mRunning = true;
			mReceiverThreadObj = new Thread(receiver);
			mReceiverThreadObj.start();
			mSequence.set(0);

			return null;
		}
	}

	/**
	 * Runs on the sender HandlerThread, so packets leave one at a time in queue order.
	 */
	private final class SendCallback implements Handler.Callback {
		/**
		 * Sends the same packet to the internal endpoint and then to the public one, each only
		 * when present. A failure on one is logged and does not stop the other. The packet's
		 * address is overwritten for each send, so one encoded packet serves every player.
		 */
		private void sendPacket(DatagramPacket packet, PlayerIpContainer player) {
			try {
				// Send to private IP if we have it
				final PlayerIpContainer.PlayerEndpoint addr = player.getInternalAddress();
				if (addr != null) {
					packet.setSocketAddress(new InetSocketAddress(addr.getIp(), addr.getPort()));
					mSocket.send(packet);
				}
			} catch (IOException e) {
				Logger.logError("[NPTablerUdpConnection] Failed to send UDP packet to address (" + player.getInternalAddress() + ") via private ip - " + e.getStackTrace());
			}

			try {
				// Send to public IP if we have it
				final PlayerIpContainer.PlayerEndpoint addr = player.getPublicAddress();
				if (addr == null) {
					return;
				}
				packet.setSocketAddress(new InetSocketAddress(addr.getIp(), addr.getPort()));
				mSocket.send(packet);
			} catch (IOException e) {
				Logger.logError("[NPTablerUdpConnection] Failed to send UDP packet to user (" + player.getPublicAddress() + ") via public ip - " + e.getStackTrace());
			}
		}

		@Override
		public final boolean handleMessage(Message msg) {
			/*
			 * Socket is not opened yet, don't handle this message
			 */
			if (mSocket == null) {
				// Returning true marks the message as handled, so it is dropped, not retried.
				return true;
			}

			final OutgoingMessage om = (OutgoingMessage) msg.obj;
			final UdpMessage udpMessage = om.getMessage();
			// Stamping the sender id here means every outgoing message carries it, whoever built
			// the message.
			udpMessage.setSenderUserId(mLocalUserId);
			// Encoded once and reused for the server and every player.
			final DatagramPacket dp = udpMessage.toPacket();

			final PlayerIpContainer ep = om.getAddress();

			// Destination player is null, send to all connected players
			if (null == ep) {
				// Send to server as well
				try {
					dp.setSocketAddress(mServerAddress);
					mSocket.send(dp);
				} catch (IOException e) {
					Logger.logError("[NPTablerUdpConnection] Failed to send UDP packet to server - " + e.getStackTrace());
				}

				for (String playerUserId : mPlayers.keySet()) {
					// removePlayer may run on another thread during iteration, so the entry is
					// read once and skipped when it is gone.
					final PlayerIpContainer player = mPlayers.get(playerUserId);
					if (player != null) {
						sendPacket(dp, player);
					}
				}
			} else { // Destination player specified, send only to him
				sendPacket(dp, ep);
			}

			return true;
		}
	}


	/**
	 * Runs on the receiver HandlerThread, one datagram at a time. A message is accepted when it
	 * decodes, has a sender id, has a sequence above the last one accepted for that id, and comes
	 * either from the server address or from the exact IP and port stored for that player. For
	 * example, if 7 was the last sequence accepted from a player, then 7 and 5 are dropped and 8
	 * is accepted.
	 */
	private final class ReceiveCallback implements Handler.Callback {
		@Override
		public final boolean handleMessage(Message msg) {
			final DatagramPacket dp = (DatagramPacket) msg.obj;
			UdpMessage message = UdpMessage.fromPacket(dp);
			final SocketAddress sa = dp.getSocketAddress();

			boolean accepted = true;

			if (message == null) {
				Logger.logError("[NPTablerUdpConnection] Failed to create message object from incoming UDP packet");
				accepted = false;
			} else if (sa == null) {
				Logger.logError("[NPTablerUdpConnection] Message came from nowhere");
				accepted = false;
			} else {
				String playerId = message.getSenderUserId();
				if (playerId == null || playerId.length() == 0) {
					Logger.logDebug("Package came from  (" + sa + ") without player id" + message);
					accepted = false;
				} else {
					Integer sequence = message.getSequence();

					// So first check if we've seen anything from this sender
					// Rule to accept: never accept the same or older sequences
					if (mSeqMap.containsKey(playerId) && (mSeqMap.get(playerId) >= sequence)) {
						accepted = false;
					} else if (sa.equals(mServerAddress)) {
						mSeqMap.put(playerId, sequence);
					} else {
						// Next check if the player (identified by id) exists in our connected players list
						if (!mPlayers.containsKey(playerId)) {
							Logger.logDebug("Package came from player " + playerId + " whose IP (" + sa + ") we dont have ");
							accepted = false;
						} else {
							// Last, check if the IP address is the same as what we have for this player
							PlayerIpContainer endpoint = mPlayers.get(playerId);
							if (endpoint == null) {
								Logger.logDebug("Package came from player " + playerId + " whose IP (" + sa + ") we dont have ");
								accepted = false;
							} else if (!(sa instanceof InetSocketAddress)) {
								Logger.logError("Fatal Error: Socket Address in DatagramPacket cannot cast to InetSocketAddress");
								accepted = false;
							} else {
								InetSocketAddress isa = (InetSocketAddress) sa;
								// The source IP and port must match the stored endpoint.
								PlayerIpContainer.PlayerEndpoint addr = new PlayerIpContainer.PlayerEndpoint(isa.getAddress().getHostAddress(), isa.getPort());
								if (!endpoint.matches(addr)) {
									Logger.logDebug("Package came from player " + playerId + " whose IP dont match what we have :(" + endpoint + ") ");
									accepted = false;
								} else {
									// The sequence is recorded only after all checks pass, so a
									// rejected packet does not block a later valid one.
									mSeqMap.put(playerId, sequence);
								}
							}
						}
					}
				}
			}

			if (!accepted) {
				// run next message in the queue
				return true;
			}

			// An accepted hole punch only advances the sequence; nothing is passed to the
			// listener.
			switch (message.getType()) {
				case HolePunch:
					break;

				case DeveloperBuffer:
					// The content can be null when the packet had no byte[] content field, because
					// fromPacket still returns the message in that case.
					mListener.onDataReceived(message.getContent(), message.getSenderUserId(), message.getRoomId());
					break;

				default:
					return true;
			}
			return true;
		}
	}
}
