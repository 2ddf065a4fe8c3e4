/*
 * Callback for UDP traffic: received payloads with their sender id and topic, and socket errors.
 */
package com.pelverix.android;

/**
 * Receives what UdpConnection accepts: developer buffers with their sender and room, and socket
 * errors.
 */
interface UdpListener {
	void onDataReceived(byte[] data, String fromUserId, String topic);

	void onError(Exception e);
}
