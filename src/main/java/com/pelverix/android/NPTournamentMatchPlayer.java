package com.pelverix.android;

import java.lang.reflect.Type;
import java.util.Comparator;

/**
 * Extends NPTournamentPlayer with information about the player's match status
 */
final class NPTournamentMatchPlayer extends NPTournamentPlayer {

    /**
     * ENUM for the possible status types
     */
    public enum NPTournamentMatchPlayerStatusType {
        /**
         * The codes are the integer status values read from json through fromCode, so renumbering
         * a constant changes how incoming statuses are decoded.
         */
        NPTournamentMatchPlayerStatusTypeCreated(1),
        NPTournamentMatchPlayerStatusTypeInvited(2),
        NPTournamentMatchPlayerStatusTypeAccepted(3),
        NPTournamentMatchPlayerStatusTypePlayed(4),
        NPTournamentMatchPlayerStatusTypeQuit(5),
        NPTournamentMatchPlayerStatusTypeDeclined(6),
        NPTournamentMatchPlayerStatusTypeArchived(7);

        private int code;

        private NPTournamentMatchPlayerStatusType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Returns null for a code no constant has, such as 0 or 8, and callers must handle that
         * null.
         */
        public static NPTournamentMatchPlayerStatusType fromCode(int code) {
            for (NPTournamentMatchPlayerStatusType type : NPTournamentMatchPlayerStatusType.values()) {
                if (type.code == code) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Current score
     */
    private final int score;

    /**
     * Backup of highest score
     */
    private final int highScore;

    /**
     * Current status
     */
    public final NPTournamentMatchPlayerStatusType status;

    /**
     * Public ctor
     * 
     * @param score
     *            current score
     * @param highScore
     *            backup of highest score
     * @param status
     *            current status
     * @param name
     *            player name
     * @param userId
     *            player userId
     * @param imageUrl
     *            player image url
     * @param isRecording
     *            whether or not this player is recording
     */
    public NPTournamentMatchPlayer(int score, int highScore, NPTournamentMatchPlayerStatusType status, String name, String userId, String imageUrl, boolean isRecording) {
        super(name, userId, imageUrl, isRecording);

        this.highScore = highScore;
        this.score = score;
        this.status = status;
    }

    /**
     * Returns the high score, or -999 (no result) while the player is still pending
     * 
     * @return
     */
    public final int getEffectiveScore() {
        // Pending means Created, Invited or Accepted. For those it returns -999, otherwise the
        // stored highScore rather than the current score. For example, a Played player with score
        // 40 and highScore 75 yields 75.
        if (isPending()) {
            return -999;
        } else {
            return this.highScore;
        }
    }

    /**
     * Valid needs the parent's non-empty name, userId and imageUrl, a non-null status, and a score
     * that is either non-negative or exactly the -999 "no result" marker. A score of -5 fails.
     */
    @Override
    public final boolean isValid() {

        // VALIDATE the player's fields
        if (!super.isValid() || this.status == null || !(this.score >= 0 || this.score == -999)) {
            return false;
        }

        return true;
    }

    public final boolean isPending() {
        // Played, Quit, Declined and Archived all count as not pending.
        if (this.status == NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeCreated || this.status == NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeInvited || this.status == NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeAccepted) {
            return true;
        }

        return false;
    }

    @Override
    public final String toString() {
        if (this.name == null || this.getUserId() == null) {
            return super.toString();
        }

        return "NPTournamentMatchPlayer id[" + this.getUserId() + "] name[" + this.name + "] status[" + this.status.getCode() + "]";
    }

    // ////////////////////////////////////////////////////////////////////////////
    // INNER CLASS
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * Deserializes a match player from json, including the match fields (score, matchHighScore, status)
     */
    static final class MatchPlayerDeserializer implements com.google.gson.JsonDeserializer {

        /**
         * Every key is optional. A missing key leaves the default set just above it.
         */
        @Override
        public final Object deserialize(com.google.gson.JsonElement json, Type typeOf, com.google.gson.JsonDeserializationContext context) {

            com.google.gson.JsonObject jsonObject = json.getAsJsonObject();
            com.google.gson.JsonElement jsonElement;

            // INITIALIZE data
            String name = null;
            String userId = null;
            String imageUrl = null;
            boolean isRecording = false;

            // COLLECT data from json
            if ((jsonElement = jsonObject.get("name")) != null) {
                name = jsonElement.getAsString();
            }

            if ((jsonElement = jsonObject.get("imageUrl")) != null) {
                imageUrl = jsonElement.getAsString();
            }

            if ((jsonElement = jsonObject.get("recording")) != null) {
                // Only a value of exactly 1 means recording. Any other number gives false.
                isRecording = (jsonElement.getAsInt() == 1);
            }

            // The first key present wins, so "id" beats "userId", which beats "userUuid". The rest
            // are ignored.
            String[] userIdAccessorsNames = { "id", "userId", "userUuid" };
            for (String userIdAccessorName : userIdAccessorsNames) {
                if (jsonObject.has(userIdAccessorName)) {
                    userId = jsonObject.get(userIdAccessorName).getAsString();
                    break;
                }
            }

            // -999 marks a missing score
            int score = -999;
            if ((jsonElement = jsonObject.get("score")) != null) {
                score = jsonElement.getAsInt();
            }

            // USE matchHighScore when present, else the score
            int highScore = score;
            // When matchHighScore is absent the high score copies the score, so a player with
            // neither key gets -999 for both.
            if (jsonObject.has("matchHighScore")) {
                highScore = jsonObject.get("matchHighScore").getAsInt();
            }

            // A missing status or an unknown code falls back to Created. That counts as pending,
            // so getEffectiveScore gives -999 and the player sorts among those without a result.
            NPTournamentMatchPlayerStatusType status = NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeCreated;
            if ((jsonElement = jsonObject.get("status")) != null) {
                int statusCode = jsonElement.getAsInt();
                status = NPTournamentMatchPlayerStatusType.fromCode(statusCode);
                if (status == null) {
                    status = NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeCreated; // FALLBACK status
                }
            }

            return new NPTournamentMatchPlayer(score, highScore, status, name, userId, imageUrl, isRecording);
        }
    }

    /**
     * Sorts match players to a logical order: when both players are pending, the ones with status DECLINED go after the others. Otherwise it sorts by effective scores, the highest is at the front, and players without a result are at the back. NULL players are at the back.
     */
    static final class MatchPlayerComparator implements Comparator {

        @Override
        public final int compare(Object nptplayerA, Object nptplayerB) {
            // A null argument passes the cast, so the null check below still works. A
            // non-match-player argument throws ClassCastException here.
            NPTournamentMatchPlayer playerA = (NPTournamentMatchPlayer) nptplayerA;
            NPTournamentMatchPlayer playerB = (NPTournamentMatchPlayer) nptplayerB;

            // HANDLE NULL players
            if (playerA == null || playerB == null) {
                if (playerA == null && playerB != null) {
                    return 1;
                } else if (playerA != null && playerB == null) {
                    return -1;
                } else {
                    return 0; // both NULL
                }
            }

            if (playerA.isPending() && playerB.isPending()) {

                boolean playerADeclined = playerA.status == NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeDeclined;
                boolean playerBDeclined = playerB.status == NPTournamentMatchPlayerStatusType.NPTournamentMatchPlayerStatusTypeDeclined;

                if (playerADeclined == playerBDeclined) { // BOTH declined OR NOT
                    return 0;
                } else {

                    // CROSS; IF playerA declined THEN RETURN 1 ELSE -1
                    if (playerADeclined) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            } else {
                // This branch is also reached when only one player is pending. That player's -999
                // places it after the player who has a result.
                int playerAScore = playerA.getEffectiveScore();
                int playerBScore = playerB.getEffectiveScore();

                if (playerAScore == -999 || playerBScore == -999) {
                    if (playerAScore == -999 && playerBScore != -999) {
                        // B has result and A hasn't
                        return 1;
                    } else if (playerAScore != -999 && playerBScore == -999) {
                        // A has result and B hasn't
                        return -1;
                    } else {
                        // THEY are both equal (both didn't finish)
                        return 0;
                    }

                } else
                // BOTH have a result
                {
                    // Subtracting B from A's side gives descending order. For example, A=120 and
                    // B=80 give -40, so A goes first.
                    return (playerBScore - playerAScore);
                }
            }
        }

    }
}
