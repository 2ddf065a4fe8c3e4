/*
 * Numeric codes for a user joining (1) or leaving (2) a room, read through getValue.
 */
package com.pelverix.android;

/**
 * Status of user entering/leaving event
 */
enum RoomUpdateStatus {
	kNPTablerRoomUpdateStatusUserJoinedRoom 	(1),
	kNPTablerRoomUpdateStatusUserLeftRoom	 	(2);
	
	private int value;
	
	RoomUpdateStatus(int value) {
		this.value = value;
	}
	
	public final int getValue() {
		return value;
	}
}
