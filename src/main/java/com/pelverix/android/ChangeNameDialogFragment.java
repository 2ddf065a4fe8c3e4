/*
 * Dialog that asks for a new player name, prefilled from the current profile held by
 * EntrypointManager. The positive button dismisses the dialog, stores the text through
 * Nextpeer.changeCurrentPlayerName, registers this fragment as a profile listener and calls
 * fetchProfile(true). The fetch's outcome comes back through the ProfileListener methods and is
 * passed on to the ChangeNameListener. Any other button dismisses the dialog and reports a cancel.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks the player for a new name. The name is stored as the player's and sent to the game server
 * by a profile fetch that starts at once; the listener hears how the fetch went.
 */
public final class ChangeNameDialogFragment extends BaseDialogFragment implements View.OnClickListener, ProfileListener {

    interface ChangeNameListener {

        /**
         * The server has the new name and the profile holds it.
         */
        void onNameChangeSucceeded();

        void onNameChangeFailed();

        void onNameChangeCancelled();

    }

    private ChangeNameListener listener;

    private EditText nameText;

    private View positiveButton;

    public void setListener(final ChangeNameListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.np__dialog_change_player, container, false);
        ((TextView) result.findViewById(R.id.np__dialog_change_player_title)).setText(R.string.np__menu_action_change_name);
        nameText = (EditText) result.findViewById(R.id.np__dialog_change_player_text);
        // The profile and its profileInfo are read without null checks, so both must exist when
        // the view is built.
        nameText.setText(EntrypointManager.getInstance().getProfile().profileInfo.getName());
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
                listener.onNameChangeCancelled();
            }
            return;
        }
        // The name is passed exactly as typed, with no trimming or checks.
        Nextpeer.changeCurrentPlayerName(nameText.getText().toString());
        EntrypointManager.getInstance().addProfileListener(this);
        EntrypointManager.getInstance().fetchProfile(true);
    }

    @Override
    public void onFetchUserProfileSuccessfully(final PlayerSession profile) {
        if (listener != null) {
            listener.onNameChangeSucceeded();
        }
    }

    @Override
    public void onFetchUserProfileFailed() {
        if (listener != null) {
            listener.onNameChangeFailed();
        }
    }

    @Override
    public void onShouldReauthenticate() {
        // A request to reauthenticate counts as a failed change.
        onFetchUserProfileFailed();
    }
}
