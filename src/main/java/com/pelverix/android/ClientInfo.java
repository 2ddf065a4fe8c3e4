/*
 * Holds a user UUID and game id for Gson serialization under matching JSON keys; capabilities is
 * fixed at zero by the only constructor.
 */
package com.pelverix.android;

final class ClientInfo {

    @com.google.gson.annotations.SerializedName("userUuid")
    private final String userUuid;
    @com.google.gson.annotations.SerializedName("gameId")
    private final int gameId;
    @com.google.gson.annotations.SerializedName("capabilities")
    private final int capabilities;

    public ClientInfo(final String userUuid, final int gameId) {
        this.userUuid = userUuid;
        this.gameId = gameId;
        this.capabilities = 0;
    }

}
