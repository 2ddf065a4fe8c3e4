/*
 * Immutable value passed to NextpeerListener's two message callbacks, one object per message that
 * another player pushed.
 */
package com.pelverix.android;

/**
 * Data another player of the tournament pushed to the others.
 */
public final class NextpeerTournamentCustomMessage {
	/** The sender's user id */
	public final String playerId;
	/** The sender's display name */
	public final String playerName;
	/** The sender's avatar url */
	public final String playerImageUrl;
	/** The data as the sender pushed it */
	public final byte[] customMessage;
	/** True when the sender is a recording or a bot */
	public final boolean isRecording;

	/**
	 * Stores the array itself, not a copy, so a later change to that array shows through
	 * customMessage.
	 */
	public NextpeerTournamentCustomMessage(String playerId, String playerName, String playerImageUrl, byte[] customMessage, boolean isRecording) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.playerImageUrl = playerImageUrl;
		this.customMessage = customMessage;
		this.isRecording = isRecording;
	}
}
