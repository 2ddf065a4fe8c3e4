package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A dialog that asks the player if he'd like to play with his facebook friends.
 */
public final class TryPlayWithFriendsDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    // The listener of the dialog's events.
    interface TryPlayWithFriendsListener {

        /**
         * Called when the player wishes to play with its FB friends.
         */
        void onApproved();

        /**
         * Called when the player declines playing with its FB friends.
         */
        void onCancelled();

    }

    // The reference to the dialogs listener.
    private TryPlayWithFriendsListener listener;

    // The reference to the positive button.
    private Button positiveButton;

    // The reference to the negative button.
    private Button negativeButton;
    
    // Indicates that the dialog was handled.
    private boolean responded = false;

    public void setListener(final TryPlayWithFriendsListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it, and the listener gets at
     * most one of onApproved or onCancelled.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog can't be dismissed in any other way
        setCancelable(false);

        // Log the analytics event
        Analytics.logEvent("NPA_TRY_PLAY_WITH_FRIENDS_DIALOG_DISPLAY");

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.np__dialog_try_play_with_fb_friends, null, false);

        // The two available buttons
        negativeButton = (Button) result.findViewById(R.id.np__dialog__try_play_with_fb_friends_negative);
        positiveButton = (Button) result.findViewById(R.id.np__dialog__try_play_with_fb_friends_positive);

        // Register for clicks
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(TryPlayWithFriendsDialogFragment.this);

        return result;

    }

    /**
     * Clearing the listener stops callbacks into the host once the dialog is gone.
     */
    @Override
    public void onDestroy() {
        listener = null;
        super.onDestroy();
    }

    /**
     * responded lets the first tap win; a second tap before the dialog disappears is ignored.
     */
    @Override
    public void onClick(final View v) {
        
        // Check if already responded
        if (responded) {
            return;
        }

        // Check if positive button was clicked
        if (v.getId() == R.id.np__dialog__try_play_with_fb_friends_positive) {
            
            // Log the analytics event
            Analytics.logEvent("NPA_TRY_PLAY_WITH_FRIENDS_DIALOG_APPROVED");

            // Notify the listener
            if (null != listener) {
                listener.onApproved();
            }
            
            // Dismiss the dialog
            dismiss();
            
            // Mark as responded
            responded = true;

        } else if (v.getId() == R.id.np__dialog__try_play_with_fb_friends_negative) {
            
            // Log the analytics event
            Analytics.logEvent("NPA_TRY_PLAY_WITH_FRIENDS_DIALOG_CANCELLED");

            // Notify the listener
            if (null != listener) {
                listener.onCancelled();
            }
            
            // Dismiss the dialog
            dismiss();
            
            // Mark as responded
            responded = true;
        }
    }
}
