package com.pelverix.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

/**
 * Socket connection wrapper. Handles the connection's event loop, and broadcasts the read events to a listener.
 * @internal
 *
 */
final class SocketConnection implements Runnable {

    /**
     * Connection event listener.
     */
    private final ConnectionListener listener;

    /**
     * Connection configuration.
     */
    private final ConnectionConfig config;

    /**
     * Message accumulator. Accumulates incoming messages.
     */
    private final MessageAccumulator accumulator;
    /**
     * Is the connection currently running?
     */
    private volatile boolean running = false;
    /**
     * Maximum number of bytes read into a single buffer. Longer messages are accumulated in several buffers.
     */
    private static final int READ_CHUNK_SIZE = 64 * 1024;
    private volatile Selector selector;
    private volatile SocketChannel channel;
    /**
     * Idle time
     */
    private float idleSeconds = 0;

    /**
     * Constructor. Instantiates a new SocketConnection.
     *
     * @param handler Connection event handler.
     * @param config Connection configuration.
     */
    public SocketConnection(ConnectionListener handler, ConnectionConfig config) {
        this.config = config;
        this.listener = handler;
        this.accumulator = new MessageAccumulator(this.listener);
    }

    @Override
    public final void run() {

        try {
            // Set before the host lookup below so that name resolution prefers IPv4 addresses. The
            // property is process-wide, not per connection.
            System.setProperty("java.net.preferIPv6Addresses", "false");

            // Connect
            try {
                final InetAddress address = InetAddress.getByName(this.config.getHost());
                final InetSocketAddress socketAddress = new InetSocketAddress(address, this.config.getPort());

                // Opening with an address connects in blocking mode. The channel is switched to
                // non-blocking only afterwards, which registering with a selector requires.
                this.channel = SocketChannel.open(socketAddress);
                this.channel.configureBlocking(false);
                // Disables Nagle's algorithm so short messages are sent without waiting to be
                // coalesced.
                this.channel.socket().setTcpNoDelay(true);
                
                this.selector = Selector.open();
                
                this.channel.register(this.selector, SelectionKey.OP_READ);
                config.setSocket(this.channel);

                // Set only after registration, so isRunning() stays false while connecting and
                // after a failed connect.
                this.running = true;
                idleSeconds = 0;

                this.listener.onConnected();
            } catch (IOException e) {
                this.listener.onConnectionError(e);
                // Rethrown so the outer catch returns before the read loop. The listener hears
                // about the failure only once.
                throw e;
            }
        } catch (IOException e) {
            return;
        }

        // Read loop
        while (this.running) {
            try {
                final int remaining = this.accumulator.getRemainingBytes();
                // A negative count means more bytes were stored than the header's length allows.
                // The loop stops and onConnectionError reports it.
                if (remaining < 0) {
                    this.running = false;
                    throw new IOException("Invalid message length");
                }

                // Sized to what the header or payload still needs, capped at 64 KiB, so one read
                // never takes bytes of the next message. Example: 150000 payload bytes arrive as
                // 65536, 65536 and 18928. A count of zero skips the inner loop and passes an empty
                // buffer on.
                ByteBuffer buffer = ByteBuffer.allocate(Math.min(remaining, READ_CHUNK_SIZE));

                while (this.running && buffer.hasRemaining()) 
                {
                    // Each empty select adds 0.4, so the limit of 6 is reached after about 15
                    // selects that returned nothing, each waiting up to 2 seconds.
                    if (idleSeconds >= 6)
                    {
                    	// Connection timed-out
                    	this.running = false;
                    	throw new IOException("Connection got timed-out");
                    }
                    
                    this.selector.select(2000);
                    final Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    
                    if (selectedKeys.size() == 0)
                    {
                    	idleSeconds += 0.4f;
                    }
                    
                    final Iterator<SelectionKey> keys = selectedKeys.iterator();
                    
                    while (keys.hasNext())
                    {
                    	final SelectionKey selectedKey = keys.next();
                    	
                    	if (selectedKey.isValid() && selectedKey.isReadable())
                    	{
                    		idleSeconds = 0;
                    		final SocketChannel channel = (SocketChannel)selectedKey.channel();
                    		final int size = channel.read(buffer);

                    		// Selected keys stay in the set until removed, and would be handled
                    		// again after the next select.
                    		keys.remove();

                    		// A read of -1 means the peer closed the stream.
                    		if (size < 0) {
                    			this.listener.onDisconnected();

                    			selectedKey.cancel();

                    			this.running = false;
                    		}
                    	}
                    }
                } // End of reader-loop

                // The connection might have been closed in the process of reading
                if (this.running) {
                    // The buffer is always full here, since the inner loop ends early only when
                    // running became false.
                    this.accumulator.addBuffer(buffer);
                }
            } catch (IOException e) {
                this.listener.onConnectionError(e);
                break;
            }
        }

        this.running = false;
        try {
            this.channel.close();
            this.selector.close();
        } catch (IOException e) {
            // nothing is left to release
        }
    }

    /**
     * Ends the read loop, which then closes the channel and the selector. Before the connection
     * is made there is no selector to wake.
     */
    public final void stop() {
        this.running = false;
        if (this.selector != null) {
            this.selector.wakeup();
        }
    }

    /**
     * Is the connection currently running?
     *
     * @return True if the connection is running, false otherwise.
     */
    public final boolean isRunning() {
        return this.running;
    }
}
