/*
 * Pairs a UdpMessage with its destination player; a null destination makes the sender handler send
 * it to the server and every stored player.
 */
package com.pelverix.android;

final class OutgoingMessage {
	private UdpMessage message;
	private PlayerIpContainer address;

	public OutgoingMessage(UdpMessage message, PlayerIpContainer address) {
		this.message = message;
		this.address = address;
	}

	public final UdpMessage getMessage() {
		return message;
	}

	public final PlayerIpContainer getAddress() {
		return address;
	}
}
