/*
 * Describes one tournament as Gson reads it from the server, with @SerializedName mapping the JSON
 * keys onto fields. It is Serializable so that TournamentArgs can put it into a Bundle. Only the
 * name, image, public id, type id and limit have getters, but isValid also checks the private id
 * and the description.
 */
package com.pelverix.android;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

final class Tournament implements Serializable {
	/**
	 * Values correspond to typeId on the wire. 0 (Unknown) is never valid.
	 */
	public enum TournamentItemType {
		NPTournamentItemTypeUnknown(   0),
		NPTournamentItemTypeTimeLimit( 1),
		NPTournamentItemTypeHighestScore(  2),
		NPTournamentItemTypeGameControlled(  3);
		
		private final int value;

		private TournamentItemType(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}
	}
	
	@SerializedName(value = "publicId")
	private String publicId;

	@SerializedName(value = "privateId")
	private String privateId;

	@SerializedName(value = "name")
	private String name;

	/**
	 * The JSON key is desc, not description.
	 */
	@SerializedName(value = "desc")
	private String description;

	@SerializedName(value = "timeLimit")
	private int timeLimit;

	@SerializedName(value = "imageUrl")
	private String imageUrl;

	@SerializedName(value = "typeId")
	private int typeId;

	@SerializedName(value = "limit")
	private int limit;

	public final String getName() {
		return name;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final String getPublicId() {
		return publicId;
	}

	/**
	 * Returns the raw wire value, so compare it with TournamentItemType.getValue; no enum is
	 * looked up here.
	 */
	public final int getTypeId() {
		return typeId;
	}
	public final int getLimit() {
		return limit;
	} 

	/**
	 * Every string field must be non-empty. timeLimit and limit may be 0 but not negative. typeId
	 * must be above 0, and ids beyond 3 still pass.
	 */
	public final boolean isValid() {            
		if (name == null || name.length() <= 0 ||
				description == null || description.length() <= 0 ||
				imageUrl == null || imageUrl.length() <= 0 ||
				publicId == null || publicId.length() <= 0 ||
				privateId == null || privateId.length() <= 0 ||
				timeLimit < 0 ||
				typeId <= TournamentItemType.NPTournamentItemTypeUnknown.getValue() ||
				limit < 0) 
		{
			return false;
		}
		return true;
	} 
}
