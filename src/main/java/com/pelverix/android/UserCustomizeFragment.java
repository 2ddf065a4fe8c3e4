package com.pelverix.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.NameUpdater.NameUpdateListener;
import com.pelverix.android.WebAuthDialog.CustomizeDialogBuilder;
import com.pelverix.android.WebAuthDialog.CustomizeDialogBuilder.CustomizeDialogListener;
import com.pelverix.android.WebAuthDialog.CustomizeDialogBuilder.LoginResult;
import com.pelverix.android.WebAuthDialog.CustomizeDialogBuilder.SocialNetworkType;
import com.pelverix.android.WebAuthDialog.DialogListener;

/**
 * Show the user its customisation dialog, this dialog will enable the user to choose how it the
 * game wants to login the user.
 */
public final class UserCustomizeFragment extends SessionAwareFragment implements CustomizeDialogListener, NameUpdateListener {

    interface UserCustomizeListener extends Callback {

        /**
         * Called when the player is finished customizing.
         */
        void onCustomizeFinished();

        /**
         * Called when the player cancels the customize operation
         */
        void onCustomizeCancelled();

    }

    // The listener of the fragment.
    private UserCustomizeListener listener = null;

    // The name updater instance.
    private NameUpdater nameUpdater = null;

    // Indicates that the fragment is waiting for the last name operation to resolve.
    private boolean awaitingNameChange = false;

    // Indicates that the fragment is waiting for a facebook login result.
    private boolean awaitingFacebookLogin = false;

    // Keeps a reference to the last user interaction state used.
    private InteractionState loginSource = InteractionState.NONE;
    
    // The dialog used currently for presenting the user to login or create an anonymous account.
    private CustomizeDialogBuilder customizer;

    /**
     * Retaining the instance keeps customizer, nameUpdater and the pending flags across rotation.
     * loginSource comes from the arguments and is what onPageLoaded persists.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent the recreation of the fragment since we don't want to restart the task if the
        // activity is rotated
        setRetainInstance(true);

        // Extract the login source token
        loginSource = TournamentArgs.parseInteractionState(getArguments());

    }

    @Override
    public void onStart() {
        super.onStart();

        // Set an empty title
        getActivity().setTitle("");

        // The customizer and its dialog are built only once per fragment instance, since a
        // retained instance passes through onStart again; a later start shows that dialog again.
        if (null == customizer) {

            // Create the customizer
            customizer = new CustomizeDialogBuilder(getActivity(), this);

            // Listen for finalization events
            customizer.setListener(new DialogListener() {
                @Override
                public void onClosed() {
                    // Notify the parent that the fragment finished its operation
                    if (null != listener) {
                        listener.onCustomizeCancelled();
                    }
                }

                @Override
                public void onFailure(final Throwable throwable) {

                    // Log the error
                    Logger.logError("Failed to customize the user with the following error :" + throwable);

                    // Notify the parent that the fragment failed its operation
                    if (null != listener) {
                        listener.onCustomizeCancelled();
                    }
                }

                @Override
                public void onPageLoaded() {
                    // The loaded page saves loginSource as the last interaction state.
                    if (null != EntrypointManager.getInstance() && null != EntrypointManager.getInstance().getProfile()) {
                        // Refresh the profile
                        EntrypointManager.getInstance().getProfile().refresh();
                    }

                    // Persist the latest state of the dialog
                    PreferenceStore.saveLastInteractionState(loginSource);
                }
            });

            // Check if the sso is available
            if (FacebookCookieStore.isFacebookAppInstalled()) {
                // The skin depends on whether Facebook SSO is available when the dialog is built.
                customizer.setSkin(CustomizeDialogBuilder.LoginMode.FACEBOOK_SSO);
            } else {
                customizer.setSkin(CustomizeDialogBuilder.LoginMode.NONE);
            }

            // Apply the requested source on which the dialog was shown
            customizer.setLayoutMode(loginSource);

            // Build the dialog
            final Dialog dialog = customizer.build();

            // Show the dialog
            dialog.show();
        } else {
            // Show again the dialog that onStop dismissed
            customizer.dialog.show();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop always follows onStart, where customizer is assigned.
        customizer.dialog.dismiss();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.np__fragment, container, false);
    }

    @Override
    final void logDisplay() {
        Analytics.logEvent("NPA_USER_CUSTOMIZE_DISPLAY");
    }

    /**
     * Both pending operations are cancelled independently, so a back press during either one
     * reports CANCELLED to the customizer.
     */
    @Override
    final void handleBackPressed() {

        // Log the analytics event
        Analytics.logEvent("NPA_USER_CUSTOMIZE_CANCELLED");

        // Check if we're awaiting a facebook login
        if (awaitingFacebookLogin) {
            // Mark that there is no longer a facebook login
            awaitingFacebookLogin = false;

            // Hide the progress
            hideLoadingIndicator();

            // Assume cancel
            customizer.sendSocialResult(CustomizeDialogBuilder.SocialNetworkType.SignInToSocialNetworkTypeFacebook,
                    CustomizeDialogBuilder.LoginResult.CANCELLED);
        }

        // Check if we're awaiting a login result from the server
        if (awaitingNameChange) {

            // Reset the state
            resetPending();

            // Set the result to cancelled (the user wishes to go back)
            customizer.sendLoginResult(LoginResult.CANCELLED);

        }

    }

    @Override
    final ScreenType getTrackingType() {
        return ScreenType.UserCustomize;
    }

    @Override
    protected boolean isBackAllowed() {
        return true;
    }

    @Override
    protected void setListener(final Callback callback) {
        listener = (UserCustomizeListener) callback;
    }

    @Override
    protected void clearListener() {
        listener = null;
    }

    @Override
    public void onDialogDismissed(final BaseDialogFragment fragment) {
        // Do nothing
    }

    /**
     * Resets the name change dialog to default state.
     */
    private void resetPending() {

        // Mark that we are no longer waiting for operation
        awaitingNameChange = false;

        // Stop the name updating instance
        if (null != nameUpdater) {
            nameUpdater.cancel();
            nameUpdater = null;
        }

        // Any reset, whether from back or from a failed save, also calls SessionManager logout.
        SessionManager.getInstance().logout();

        // Pop the loading indicator
        hideLoadingIndicator();
    }

    /**
     * Only Facebook starts a session; any other type is answered FAILED at once.
     */
    @Override
    public void onSocialSignIn(final CustomizeDialogBuilder builder, final SocialNetworkType type) {

        // Check if the source will support the UI mode
        if (type == SocialNetworkType.SignInToSocialNetworkTypeFacebook) {

            // Initiate the session
            bindSession();

        } else {
            
            Logger.logDebug("NPUIUserCustomizeFragment - onSocialSignIn social network does not supported "
                + type.getValue());

            builder.sendSocialResult(type, LoginResult.FAILED);

        }
    }

    /**
     * awaitingNameChange stays true until onNameSaved or onNameFailed runs, or until back resets
     * it.
     */
    @Override
    public void onLogin(final String userId, final String sessionToken) {

        // Mark that the name change is pending
        awaitingNameChange = true;

        // Create the instance of name changer
        nameUpdater = new NameUpdater();

        // Listen for any network events
        nameUpdater.setListener(this);

        // Start the update
        nameUpdater.updateName(userId, sessionToken);

    }

    /**
     * The dialog is dismissed before the listener is told, so it is gone before
     * onCustomizeFinished moves on.
     */
    @Override
    public void onLaunchDashboard(final CustomizeDialogBuilder builder) {
        // Dismiss the dialog
        builder.dialog.dismiss();

        // Notify the listener
        if (null != listener) {
            listener.onCustomizeFinished();
        }
    }

    @Override
    protected void onSessionOpened() {

        // Mark that the fragment is now waiting for facebook login results
        awaitingFacebookLogin = true;

        // Show the loading indicator
        showLoadingIndicator(getActivity().getString(R.string.np__loading_indicator_title));

    }

    /**
     * The Facebook flow answers the customizer once. onSessionClosed reports SUCCESSFUL, and
     * onSessionStateChanged reports CANCELLED when its flag is true and FAILED otherwise. Each one
     * clears awaitingFacebookLogin, so a later back press doesn't report again.
     */
    @Override
    protected void onSessionClosed() {

        // Hide the dialog
        hideLoadingIndicator();

        // No longer waiting for facebook success
        awaitingFacebookLogin = false;

        // Notify a successful social sign in
        customizer.sendSocialResult(CustomizeDialogBuilder.SocialNetworkType.SignInToSocialNetworkTypeFacebook,
                CustomizeDialogBuilder.LoginResult.SUCCESSFUL);

    }

    @Override
    protected void onSessionStateChanged(final boolean cancelled) {
        
        // Mark that the facebook interaction ceased
        awaitingFacebookLogin = false;

        // Hide the loading
        hideLoadingIndicator();

        // Check if the facebook login was cancelled.
        if (cancelled) {

            // Report cancellation
            customizer.sendSocialResult(CustomizeDialogBuilder.SocialNetworkType.SignInToSocialNetworkTypeFacebook,
                    CustomizeDialogBuilder.LoginResult.CANCELLED);

        } else {

            // Report failure
            customizer.sendSocialResult(CustomizeDialogBuilder.SocialNetworkType.SignInToSocialNetworkTypeFacebook,
                    CustomizeDialogBuilder.LoginResult.FAILED);

        }

    }

    /**
     * Unlike resetPending, success keeps the session and only drops the updater.
     */
    @Override
    public void onNameSaved() {
        
        // Mark that we are no longer awaiting for name change response
        awaitingNameChange = false;

        // Discard the name updater reference
        nameUpdater = null;

        // Hide the loading indicator
        hideLoadingIndicator();

        // Report the successful login
        customizer.sendLoginResult(LoginResult.SUCCESSFUL);
    }

    @Override
    public void onNameFailed() {
        
        // Reset the state
        resetPending();

        // Report the failure
        customizer.sendLoginResult(LoginResult.FAILED);
    }

}
