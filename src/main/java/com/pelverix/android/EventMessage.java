package com.pelverix.android;

import java.util.Map;

/**
 * Event message. The body of the message consists of an integer event type and a map of extra data.
 * @internal
 */
final class EventMessage extends TablerMessage {

    /**
     * Event type.
     */
	private int event;

	/**
	 * Extra data.
	 */
    private Map<String, Object> extraData;

	/**
	 * Get the event type.
	 *
	 * @return The event type.
	 */
	public final int getEvent() {
		return this.event;
	}

	/**
	 * Set the event type.
	 *
	 * @param event The event type.
	 */
    public final void setEvent(final int event) {
    	this.event = event;
    }

    /**
     * Get event's extra data.
     *
     * @return Event's extra data.
     */
    public final Map<String, Object> getExtraData() {
    	return this.extraData;
    }

    /**
     * Set event's extra data.
     *
     * @param extra Event's extra data.
     */
    public final void setExtraData(final Map<String, Object> extra) {
    	this.extraData = extra;
    }

    /**
     * Constructor. Instantiates an empty EventMessage.
     */
	public EventMessage() {
		super(MessageType.Event);
	}

	@Override
	public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageEvent [_event=");
        builder.append(event);
        builder.append(", _extraData=");
        builder.append(extraData);
        builder.append("]");
        return builder.toString();
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        EventMessage self = this;

        // The cast requires the other message to be an EventMessage.
        EventMessage msg = (EventMessage) other;
        int e = self.event - msg.event;
        if (e != 0) {
        	return e;
        }

        // Key counts decide before keys: 3 keys against 2 gives 1. Both messages need non-null
        // extra data.
        int m = self.extraData.keySet().size() - msg.extraData.keySet().size();
        if (m != 0) {
        	return m;
        }

        // Only key presence is checked and values are never compared. A key missing from the other
        // map gives -1.
        for (String key : self.extraData.keySet()) {
        	if (!msg.extraData.containsKey(key)) {
        		return -1;
        	}
        }

        return 0;
	}

}
