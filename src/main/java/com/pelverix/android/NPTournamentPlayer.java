package com.pelverix.android;

import android.text.TextUtils;

import java.util.Map;

/**
 * Identity is the userId alone. hashCode and equals ignore the name, image and recording flag.
 */
class NPTournamentPlayer {
    /**
     * Player name
     */
    public final String name;

    /**
     * Player user ID
     */
    private String userId;

    /**
     * Player image url
     */
    public final String imageUrl;

    /**
     * Is player recording
     */
    public final boolean recording;

    /**
     * Player IP CONTAINER
     */
    private PlayerIpContainer playersIpContainer;

    /**
     * Ctor
     * 
     * @param name
     *            player name
     * @param userId
     *            player user id
     * @param imageUrl
     *            player image url
     * @param recording
     *            is the player recording
     */
    public NPTournamentPlayer(String name, String userId, String imageUrl, boolean recording) {
        // This constructor never sets playersIpContainer, so getPlayersIpContainer returns null
        // for players built here.
        this.name = name;
        this.userId = userId;
        this.imageUrl = imageUrl;
        this.recording = recording;
    }

    /**
     * returns the user ID
     */
    public final String getUserId() {
        return this.userId;
    }

    /**
     * Ctor
     * 
     * @param params
     *            Map of the parameters
     */
    public NPTournamentPlayer(Map<String, Object> params) {

        // A key present with a null value gives a null name. A non-String value throws
        // ClassCastException.
        if (params.containsKey("name")) {
            this.name = (String) params.get("name");
        } else {
            this.name = null;
        }

        // THE user ID is taken from the first of these keys that is present
        String[] userIdAccessorsNames = { "id", "userId", "userUuid" };
        // The search stops at the first key present even if its value is null, so a null "id"
        // hides a later "userId".
        this.userId = null;
        for (String userIdAccessorName : userIdAccessorsNames) {
            if (params.containsKey(userIdAccessorName)) {
                this.userId = (String) params.get(userIdAccessorName);
                break;
            }
        }

        if (params.containsKey("imageUrl")) {
            this.imageUrl = (String) params.get("imageUrl");
        } else {
            this.imageUrl = null;
        }

        if (params.containsKey("recording")) {
            // The value must be an Integer, and only 1 means true. Another type throws
            // ClassCastException, and a null value throws NullPointerException.
            this.recording = (((Integer) params.get("recording")).intValue() == 1);
        } else {
            this.recording = false;
        }

        this.playersIpContainer = PlayerIpContainer.fromAddresses(ByteBufferUtils.getString(params, "publicUdpHost"),
                ByteBufferUtils.getNumber(params, "publicUdpPort"),
                ByteBufferUtils.getString(params, "internalUdpHost"),
                ByteBufferUtils.getNumber(params, "internalUdpPort")
        );
    }

    /**
     * Query whether or not the current player is valid.
     */
    public boolean isValid() {

        // Empty strings fail the same way null does.
        if (TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.userId) || TextUtils.isEmpty(this.imageUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses only userId, to stay consistent with equals. A null userId hashes to 0.
        return 31 * ((this.userId == null) ? 0 : this.userId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Runtime classes must match exactly, so a match player never equals a plain player with
        // the same userId.
        if (getClass() != obj.getClass())
            return false;
        NPTournamentPlayer other = (NPTournamentPlayer) obj;
        if (this.userId == null) {
            if (other.userId != null)
                return false;
        } else if (!this.userId.equals(other.userId))
            return false;
        return true;
    }

    /**
     * @return the playersIpContainer
     */
    public final PlayerIpContainer getPlayersIpContainer() {
        return this.playersIpContainer;
    }

    @Override
    public String toString() {
        return "NPTournamentPlayer [name=" + this.name + ", mUserId=" + this.userId + ", isRecording=" + this.recording + ", mPlayersIpcontainer=" + this.playersIpContainer + "]";
    }

}
