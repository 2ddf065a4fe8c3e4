package com.pelverix.android;

/**
 * Handle of a request in flight; {@link RequestManager#cancel(PendingRequest)} takes it.
 */
final class PendingRequest {

	/**
	 * Set on cancel: the reply is then dropped without a callback
	 */
	volatile boolean cancelled = false;
}
