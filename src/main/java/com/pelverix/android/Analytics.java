/*
 * Process-wide event queue. logEvent appends under a lock on the list, and flush copies and
 * empties the list under the same lock before sending the copy through RequestManager.
 */
package com.pelverix.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues usage events; flush sends the queue to the server.
 */
final class Analytics {

	private static Analytics instance = null;

	public static void initialize(String packageName) {
		// A repeat call keeps the first instance and its queue.
		if (instance != null) {
			return;
		}
		instance = new Analytics();
		Logger.logDebug("Analytics started for " + packageName);
	}

	/**
	 * Queues the event; nothing is queued before initialize
	 */
	public static void logEvent(String event) {
		if (instance == null) {
			return;
		}
		synchronized (instance.events) {
			instance.events.add(event);
		}
	}

	/**
	 * Sends the queued events and empties the queue
	 */
	public static void flush() {
		// Without a RequestManager the queue is kept for a later flush.
		if (instance == null || RequestManager.getInstance() == null) {
			return;
		}
		List<String> events;
		synchronized (instance.events) {
			if (instance.events.isEmpty()) {
				return;
			}
			// Events logged during the send land in the next batch; a failed send only logs, so
			// its events are not queued again.
			events = new ArrayList<String>(instance.events);
			instance.events.clear();
		}
		RequestManager.getInstance().logEvents(events, new RequestCallback() {
			@Override
			public void onSuccess(String response) {
				Logger.logDebug("Analytics events sent");
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Logger.logError("Analytics events failed with error " + error);
			}
		});
	}

	private final List<String> events = new ArrayList<String>();

	private Analytics() {
	}
}
