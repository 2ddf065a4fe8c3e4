/*
 * Holds the endpoint and credentials for one TCP session and writes framed, HMAC-signed messages
 * to its socket. start launches the SocketConnection on a new reader thread. send writes to
 * whatever socket setSocket last supplied, and until one is set it drops each message. Each send
 * encodes the message into chunks, joins them into one body, fills a header with the length and a
 * seconds-based sequence, then writes the header and then the body. Signing and write failures go
 * to the listener, and the socket is closed.
 */
package com.pelverix.android;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ConnectionConfig
{
	/**
	 * Volatile because setSocket and closeSocket can run on threads other than the one calling
	 * send.
	 */
	private volatile SocketChannel socket;
	private final SocketConnection connection;
	private final String host;
	private final int port;
	private final String key;
	private final String userToken;
	private final String sessionToken;
	private final ConnectionListener listener;
	
	public
	ConnectionConfig(final String host, final int port, final String key, final String userToken, final String sessionToken, final ConnectionListener listener) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.userToken = userToken;
		this.sessionToken = sessionToken;
		this.listener = listener;
		connection = new SocketConnection(this.listener, this);
	}
	
	/**
	 * Synchronized so the header and body of one message reach the socket together, even with
	 * several callers.
	 */
	public final synchronized void
	send(final TablerMessage outgoing)
	{
		final List<ByteBuffer> chunks = MessageEncoder.encode(outgoing);
		for (final ByteBuffer buffer : chunks) {
			// Rewinding sets each chunk's position back to 0, so the later body.put copies every
			// byte and not only what is left after encoding.
			buffer.rewind();
		}
		final int bodyLength = ByteBufferUtils.totalLength(chunks);
		assert bodyLength > 0 : "No data has given in chunks, possibel rewind issue";
		final MessageHeader header = new MessageHeader();
		header.setMagic();
		header.setType(outgoing.getHeader());
		header.setVersion();
		header.setLength(bodyLength);
		// Whole seconds of wall-clock time; for example, 5,999 ms gives 5. The same value also
		// goes into the HMAC key below.
		header.setSequence((int)(System.currentTimeMillis() / 1000));
		final ByteBuffer body = ByteBuffer.allocate(ByteBufferUtils.totalLength(chunks));
		for (final ByteBuffer buffer : chunks) {
			body.put(buffer);
		}
		body.rewind();
		final int seq = header.getSequence();
		// The key material joins the user token, sequence, key and session token with dashes, so
		// it changes every second.
		final String data = String.format("%s-%d-%s-%s", userToken, seq, key, sessionToken);
		try {
			// Sign the body with an HMAC keyed by the connection credentials
			final SecretKeySpec keySpec = new SecretKeySpec(data.getBytes(), "HmacSHA256");
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(keySpec);
			// body was made by ByteBuffer.allocate, so array() is exactly the body bytes, whatever
			// the buffer's position.
			header.setHmac(mac.doFinal(body.array()));
	        // With no socket set, the message is signed and then dropped without any callback.
	        if (socket == null) {
	            return;
	        }
	        socket.write(header.getBody());
			socket.write(body);
			
		} catch (final InvalidKeyException e) {
			listener.onAuthenticationError(e);
			closeSocket();
		} catch (final NoSuchAlgorithmException e) {
			listener.onAuthenticationError(e);
			closeSocket();
		} catch (final IOException e) {
			listener.onWriteError(e);
			closeSocket();
		}
	}
	
	private
	void closeSocket()
	{
		try {
			socket.close();
			socket = null;
		} catch (final Exception e) {
			Logger.logError("Failed while destory socket with exception: " + e);
		}
	}
	
	public final
	void setSocket(final SocketChannel socket)
	{
		this.socket = socket;
	}
	
	public final int
	getPort()
	{
		return port;
	}
	
	public final String
	getHost()
	{
		return host;
	}
	
	public final void
	start()
	{
        if (connection.isRunning()) {
            return;
        }
	    final Thread readerThread = new Thread(connection,"NPDataReciever");
        readerThread.start();
	}
	
	public final void
	stop()
	{
		connection.stop();
	}
	
	@Override
	public final String
	toString()
	{
		return "NPTablerConnection [_host=" + host + ", _port=" + port + ", _key=" + key
				+ ", _userToken=" + userToken + ", _sessionToken=" + sessionToken
				+ ", _listener=" + connection + ", _socket=" + socket + ", _handler="
				+ listener + "]";
	}
}
