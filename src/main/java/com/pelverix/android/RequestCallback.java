/*
 * Outcome callback for server requests: for each reply that is delivered, exactly one of the three
 * methods runs. Overrides of onFailure must accept a null error and null content, which the
 * default onHeld passes.
 */
package com.pelverix.android;

/**
 * Receives the outcome of a {@link RequestManager} request, on the main thread.
 */
abstract class RequestCallback {

	/**
	 * Called with the body of a successful reply
	 */
	public abstract void onSuccess(String response);

	/**
	 * Called when the request failed: an IO error, or a reply with an error status and its body
	 */
	public abstract void onFailure(Throwable error, String content);

	/**
	 * Called when the server held the request because the session must authenticate again.
	 * Handled as a failure unless overridden.
	 */
	public void onHeld() {
		onFailure(null, null);
	}
}
