package com.pelverix.android;

/**
 * Callback for updating the social credentials we have on our server for this user
 */
final class RenewSocialTokenCallback extends RequestCallback {
    private final SessionManager manager;

    RenewSocialTokenCallback(SessionManager manager) {
        this.manager = manager;
    }

    /**
     * Both callbacks only log; neither one changes session state.
     */
    @Override
    public void onSuccess(String response) {
        Logger.logDebug("Renewed social token has been updated successfully");
    }

    @Override
    public void onFailure(Throwable error, String content) {
        Logger.logError("Failed to update social token, error: " + error);
    }
}
