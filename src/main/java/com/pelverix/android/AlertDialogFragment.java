/*
 * Alert dialog built from three resource ids that create stores in the fragment's arguments;
 * onCreateView reads them back to fill a layout it shares with the question dialog. OK calls the
 * listener set through setListener and then dismisses, and onDestroy drops the listener.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Non-cancelable alert with an icon, a title, a text and an OK button. A title of 0 hides the
 * title. OK tells the listener, then dismisses.
 */
public final class AlertDialogFragment extends BaseDialogFragment {

	interface AlertDialogListener {

		void onDialogDismissed(BaseDialogFragment dialog);

	}

	private static final String ARGS_ICON_RES_ID = "args_icon_res_id";

	private static final String ARGS_TITLE_TEXT_RES_ID = "args_title_text_res_id";

	private static final String ARGS_DESCRIPTION_RES_ID = "args_description_res_id";

	/**
	 * The ids go in the arguments Bundle, which the framework keeps when it recreates the
	 * fragment; the listener is a plain field and is not kept.
	 */
	static AlertDialogFragment create(final int iconResId, final int titleResId, final int descriptionResId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(AlertDialogFragment.ARGS_ICON_RES_ID, iconResId);
		bundle.putInt(AlertDialogFragment.ARGS_TITLE_TEXT_RES_ID, titleResId);
		bundle.putInt(AlertDialogFragment.ARGS_DESCRIPTION_RES_ID, descriptionResId);

		final AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setArguments(bundle);
		return dialog;
	}

	private AlertDialogListener listener;

	public final void setListener(final AlertDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back and outside touches cannot close it, so OK is the only way out and the listener
		// always hears of it.
		setCancelable(false);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.np__dialog_question_alert,
				container, false);
		final Bundle arguments = getArguments();

		final TextView titleText = (TextView) view
				.findViewById(R.id.np__dialog_question_title);
		final int titleResId = arguments.getInt(AlertDialogFragment.ARGS_TITLE_TEXT_RES_ID);
		// A title id of 0 hides the title view, and the icon with it, because the icon is drawn as
		// the title's left compound drawable.
		if (titleResId > 0) {
			titleText.setText(titleResId);
			titleText.setCompoundDrawablesWithIntrinsicBounds(
					arguments.getInt(AlertDialogFragment.ARGS_ICON_RES_ID), 0, 0, 0);
		} else {
			titleText.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.np__dialog_question_description))
				.setText(arguments.getInt(AlertDialogFragment.ARGS_DESCRIPTION_RES_ID));
		// The layout's negative button is hidden, leaving OK on its own.
		view.findViewById(R.id.np__dialog_question_button_negative).setVisibility(View.GONE);

		final Button confirmButton = (Button) view
				.findViewById(R.id.np__dialog_question_button_positive);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (listener != null) {
					// The listener runs before dismiss, while the dialog is still attached.
					listener.onDialogDismissed(AlertDialogFragment.this);
				}
				dismiss();
			}
		});

		return view;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		listener = null;
	}

}
