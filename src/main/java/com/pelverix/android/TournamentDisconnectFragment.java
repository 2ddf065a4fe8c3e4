/*
 * Asks the user to confirm leaving a tournament. Each time the fragment resumes it requests a
 * question dialog with the disconnect text, and when that dialog is dismissed it logs a confirm
 * event and calls its DisconnectListener. Back presses are allowed and only log a cancel event.
 * The listener arrives through setListener as a generic Callback and is cast, so it must implement
 * DisconnectListener.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class TournamentDisconnectFragment extends BaseFragment {

	interface DisconnectListener extends Callback {
		void onConfirmed();
	}

	private DisconnectListener listener = null;

	@Override
	final ScreenType getTrackingType() {
		return ScreenType.TournamentDisconnect;
	}

	@Override
	public final void onStart() {
		super.onStart();
		getActivity().setTitle(R.string.np__tournament_disconnect_title);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.np__fragment, container, false);
	}

	@Override
	protected final boolean isBackAllowed() {
		return true;
	}

	@Override
	protected final void clearListener() {
		listener = null;
	}

	@Override
	protected final void setListener(final Callback callback) {
		// The cast throws ClassCastException for any callback that is not a DisconnectListener;
		// null passes through.
		this.listener = (DisconnectListener) callback;
	}

	@Override
	final void logDisplay() {
		Analytics.logEvent("NPA_TOURNAMENT_DISCONNECT_DISPLAY");
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Because this runs in onResume, the dialog is requested again each time the fragment
		// returns to the foreground.
		showQuestionDialog(0,
				R.string.np__tournament_disconnect_dialog_text);
	}

	@Override
	public final void onDialogDismissed(BaseDialogFragment alertDialog) {
		Analytics.logEvent("NPA_TOURNAMENT_DISCONNECT_TAPPED_CONFIRM");
		// After clearListener the listener is null, and confirming only logs the event.
		if (listener != null) {
			listener.onConfirmed();
		}
	}

	@Override
	final void handleBackPressed() {
		Analytics.logEvent("NPA_TOURNAMENT_DISCONNECT_CANCELLED");
	}

}
