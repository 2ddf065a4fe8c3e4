/*
 * Dialog that asks for a new avatar URL, prefilled from the current profile held by
 * EntrypointManager. The positive button dismisses the dialog, stores the text through
 * Nextpeer.changeCurrentPlayerAvatarUrl, registers this fragment as a profile listener and calls
 * fetchProfile(true). The fetch's outcome comes back through the ProfileListener methods and is
 * passed on to the ChangeAvatarListener. Any other button dismisses the dialog and reports a
 * cancel.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks the player for the URL of a new avatar image. The URL is stored as the player's and sent to
 * the game server by a profile fetch that starts at once; the listener hears how the fetch went.
 */
public final class ChangeAvatarDialogFragment extends BaseDialogFragment implements View.OnClickListener, ProfileListener {

    interface ChangeAvatarListener {

        /**
         * The server has the new avatar and the profile holds it.
         */
        void onAvatarChanged();

        void onAvatarChangeFailed();

        void onAvatarChangeCancelled();

    }

    private ChangeAvatarListener listener;

    private EditText urlText;

    private View positiveButton;

    public void setListener(final ChangeAvatarListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.np__dialog_change_player, container, false);
        ((TextView) result.findViewById(R.id.np__dialog_change_player_title)).setText(R.string.np__menu_action_change_avatar);
        urlText = (EditText) result.findViewById(R.id.np__dialog_change_player_text);
        // The profile and its profileInfo are read without null checks, so both must exist when
        // the view is built.
        urlText.setText(EntrypointManager.getInstance().getProfile().profileInfo.getImageUrl());
        positiveButton = result.findViewById(R.id.np__dialog_change_player_positive);
        positiveButton.setOnClickListener(this);
        result.findViewById(R.id.np__dialog_change_player_negative).setOnClickListener(this);
        return result;
    }

    @Override
    public void onClick(final View v) {
        // Dismiss comes first for both buttons, so the fetch callbacks below can arrive after the
        // dialog is gone.
        dismiss();
        if (v != positiveButton) {
            if (listener != null) {
                listener.onAvatarChangeCancelled();
            }
            return;
        }
        // The URL is passed exactly as typed, with no trimming or checks.
        Nextpeer.changeCurrentPlayerAvatarUrl(urlText.getText().toString());
        EntrypointManager.getInstance().addProfileListener(this);
        EntrypointManager.getInstance().fetchProfile(true);
    }

    @Override
    public void onFetchUserProfileSuccessfully(final PlayerSession profile) {
        if (listener != null) {
            listener.onAvatarChanged();
        }
    }

    @Override
    public void onFetchUserProfileFailed() {
        if (listener != null) {
            listener.onAvatarChangeFailed();
        }
    }

    @Override
    public void onShouldReauthenticate() {
        // A request to reauthenticate counts as a failed change.
        onFetchUserProfileFailed();
    }
}
