package com.pelverix.android;

/**
 * Serialized under the annotated names. capabilities is always 0.
 */
final class ClientInfo {

    @com.a.a.a.ab(a = "userUuid")
    private final String userUuid;
    @com.a.a.a.ab(a = "gameId")
    private final int gameId;
    @com.a.a.a.ab(a = "capabilities")
    private final int capabilities;

    public ClientInfo(final String userUuid, final int gameId) {
        this.userUuid = userUuid;
        this.gameId = gameId;
        this.capabilities = 0;
    }

}
