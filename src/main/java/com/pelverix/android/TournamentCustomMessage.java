package com.pelverix.android;

import java.util.Arrays;
import java.util.Map;

/**
 * Tournament custom message. The body of the message consists of arbitrary data.
 * @internal
 */
final class TournamentCustomMessage extends TablerMessage {

	/**
	 * Message content.
	 */
    private Map<String, Object> messageContent;

    /**
     * Custom buffer data.
     */
    private byte[] customBuffer;

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageTournamentCustom [_messageContent=");
        builder.append(messageContent);
        builder.append(", _customBuffer=");
        builder.append(Arrays.toString(customBuffer));
        builder.append("]");
        return builder.toString();
    }

	public TournamentCustomMessage() {
		super(MessageType.TournamentCustomMessage);
	}

	/**
	 * Get the custom buffer.
	 *
	 * @return The custom buffer.
	 */
	public final byte[] getCustomBuffer() {
		return this.customBuffer;
	}

	/**
	 * Set the custom buffer.
	 *
	 * @param customBuffer The custom buffer.
	 */
	public final void setCustomBuffer(final byte[] customBuffer) {
		this.customBuffer = customBuffer;
	}

	/**
	 * Get the message content.
	 *
	 * @return The message content.
	 */
	public final Map<String, Object> getMessageContent() {
		return this.messageContent;
	}

	/**
	 * Set the message content.
	 *
	 * @param messageContent The message content.
	 */
	public final void setMessageContent(Map<String, Object> messageContent) {
		this.messageContent = messageContent;
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        TournamentCustomMessage self = this;

        TournamentCustomMessage msg = (TournamentCustomMessage) other;
        // Both entries start at 0, so identical buffers leave the first entry at 0.
        int[] results = new int[2];

        byte[] buff1 = self.customBuffer;
        byte[] buff2 = msg.customBuffer;

        // Length decides first: 10 bytes against 8 gives 2. Both buffers must be non-null.
        int buff_diff = buff1.length - buff2.length;
        if (buff_diff != 0) {
        	results[0] = buff_diff;
        } else {
        	for (int i = 0; i < buff1.length; ++i) {
        		if (buff1[i] != buff2[i]) {
        			// Java bytes are signed, so 0x80 counts as -128 and sorts below 0x01; that
        			// pair gives -129.
        			results[0] = buff1[i] - buff2[i];
        			break;
        		}
        	}
        }

        // Computed even when the buffers already differ. The buffer result still takes priority.
        results[1] = compareMaps(self.messageContent, msg.messageContent);

        return compareIntArrays(results);
	}
}
