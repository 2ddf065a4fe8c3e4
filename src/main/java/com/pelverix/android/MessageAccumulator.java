package com.pelverix.android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that handles incoming messages from the socket connection.
 * This class takes care of splitting messages that may be received in parts, and combining them to one object.
 * @internal
 */
final class MessageAccumulator {

	/**
	 * Current message header.
	 */
    private MessageHeader header;

    /**
     * Current message buffers.
     */
    private List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();

    /**
     * Callback object to notify when the message is complete.
     */
    private ConnectionListener handler;

    /**
     * Constructor. Instantiates a MessageAccumulator with the given callback object.
     *
     * @param handler Callback object to notify when the message is complete.
     */
    public MessageAccumulator(ConnectionListener handler) {
        this.handler = handler;
    }

    /**
     * Get the number of bytes remaining to finish the message.
     *
     * @return The number of bytes remaining to finish the message.
     */
    public final int getRemainingBytes() {
        // With no header yet, the next buffer must hold exactly the header.
        if (header == null) {
            return MessageHeader.HEADER_SIZE;
        } else {
            // Only payload buffers are counted. Example: a length of 100 with 60 bytes stored
            // leaves 40. Storing more than the length gives a negative count.
            return header.getLength() - ByteBufferUtils.totalLength(buffers);
        }
    }

    /**
     * Adds a new buffer to the message. If the message is complete a callback is sent.
     *
     * @param buffer Buffer to add.
     */
    public final void addBuffer(ByteBuffer buffer) {

        // Moves the position back to 0 so the bytes the channel filled in are read from the start.
        buffer.rewind();

        if (header == null) {
            // If header == null then that means that we have not yet read
            // the header.
            header = new MessageHeader(buffer);
        } else {
            buffers.add(buffer);

            // verify if we have all the data needed for the message
            if (getRemainingBytes() == 0) {
            	
                // if so construct the message
                final ByteBuffer payload = ByteBuffer.allocateDirect(ByteBufferUtils.totalLength(buffers));

                // Load buffers in proper sequence: According to how they were received
                for (int i = 0; i < buffers.size(); i++) {
                    final ByteBuffer payloadBuff = buffers.get(i);
                    // The relative put consumes each stored buffer. The list holds them in arrival
                    // order.
                    payload.put(payloadBuff);
                }
                
                // Rewound so the parser reads the payload from its first byte.
                payload.rewind();
                
                final TablerMessage message = MessageParser.parse(header, payload);

                // dispatch the message
                handler.onMessage(message);
                
                // Reset only after dispatch, so the next buffer is read as a new header.
                header = null;
                buffers.clear();
            }
        }
    }

    /**
     * Convert MessageAccumulator to String.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageAccumulator [_header=");
        builder.append(header);
        builder.append(", _buffers=");
        builder.append(buffers);
        builder.append(", _handler=");
        builder.append(handler);
        builder.append("]");
        return builder.toString();
    }
}
