package com.pelverix.android;

import android.graphics.drawable.Drawable;

/**
 * Player profile object.
 * It will hold the name and the icon.
 */
class PlayerProfile {
	/** Name of the player */
	private String name;
	/** Icon is stored as drawable because it is used for the UI*/
	private Drawable icon;
	/** The player id */
	private int id = -1;
	/** Determines if this is a bot */
	private boolean bot = false;
	
	/** Constructor, create a player in a room.
	 * @param name Name of the player as it appears in UI
	 * @param icon Drawable icon.
	 * @param id The id for the user
	 */
	public PlayerProfile(int id, String name, Drawable icon) {
		this.name = name;
		this.icon = icon;
		// name and icon are stored as given, null included.
		this.id = id;
	}
	
	/** Default constructor, with default values.
	 * Will set the object with invalid id, using a null name and a null icon
	 */
	public PlayerProfile() {
		// An id of -1 with a null name and icon marks an empty profile, so callers must check for
		// null before using the name or icon.
		this(-1, null, null);
	}
	
	/** Gets the name of the player as it appears in the UI
	 * @return The name of the player */
	public final String getName() {
		return (this.name);
	}
	
	/** Provides an icon to be used in the UI
	 * @return Drawable icon for the player */
	public final Drawable getIcon() {
		return (this.icon);
	}
	
	/** Provides the current player id
	 * @return the player id
	 */
	public final int getId() {
		return (this.id);
	}
	
	/** Determines if this is a bot, or a real player.
	 * True for bot, false for real player.
	 */
	public final boolean isBot() {
		return (this.bot);
	}
	
}
