/*
 * Gson target for the friends response: a list of friends, each with an id, a name and an avatar
 * url, read by InviteFriendsFragment.
 */
package com.pelverix.android;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The friends the player can invite, as the server sends them
 */
final class FriendList {

	List<Friend> friends;

	/**
	 * Serializable, so a friend can be put into a Bundle or an Intent.
	 */
	static final class Friend implements Serializable {
		/** The friend's user id */
		String id;

		/** The friend's display name */
		@SerializedName("name")
		String name;

		/** The friend's avatar url */
		@SerializedName("imageUrl")
		String imageUrl;
	}
}
