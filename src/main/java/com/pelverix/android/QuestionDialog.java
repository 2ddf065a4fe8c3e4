/*
 * A yes/no dialog that cannot be cancelled, whose title, description and button labels are string
 * resource ids. newInstance stores the ids in the arguments bundle, onCreate copies them into
 * fields, and onCreateView applies them to the views. An id of zero or less hides the title or
 * description, or leaves a button with its layout text. Confirm calls the QuestionListener's
 * onAnswer and then dismisses, while cancel only dismisses. The listener can be set with
 * setListener at any time before a click and is cleared in onDestroy.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class QuestionDialog extends BaseDialogFragment {

	public interface QuestionListener {

		void onAnswer(QuestionDialog dialog);

	}

	/**
	 * The ids go into the arguments bundle, which the framework restores when it re-creates the
	 * fragment. For example, newInstance(0, R.string.x, 0, 0) gives no title, a visible
	 * description, and both buttons with their layout labels.
	 */
	static QuestionDialog newInstance(final int titleResId,
			final int descriptionResId, final int confirmButtonResId,
			final int cancelButtonResId) {
		final Bundle bundle = new Bundle();
		bundle.putInt(QuestionDialog.ARGS_TITLE_TEXT_RES_ID, titleResId);
		bundle.putInt(QuestionDialog.ARGS_DESCRIPTION_RES_ID, descriptionResId);
		bundle.putInt(QuestionDialog.ARGS_CONFIRM_BUTTON_RES_ID,
				confirmButtonResId);
		bundle.putInt(QuestionDialog.ARGS_CANCEL_BUTTON_RES_ID,
				cancelButtonResId);

		final QuestionDialog dialog = new QuestionDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	private static final String ARGS_TITLE_TEXT_RES_ID = "args_title_text_res_id";

	private static final String ARGS_DESCRIPTION_RES_ID = "args_description_res_id";

	private static final String ARGS_CONFIRM_BUTTON_RES_ID = "args_confirm_button_res_id";

	private static final String ARGS_CANCEL_BUTTON_RES_ID = "args_cancel_button_res_id";

	public final void setListener(final QuestionListener listener) {
		this.listener = listener;
	}

	private QuestionListener listener;

	private int titleResId;

	private int descriptionResId;

	private int confirmButtonResId;

	private int cancelButtonResId;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);

		// Arguments exist only when the dialog was built by newInstance; a directly constructed
		// dialog gets null here and throws a NullPointerException on the next line. getInt returns
		// 0 for a missing key.
		final Bundle arguments = getArguments();
		titleResId = arguments.getInt(QuestionDialog.ARGS_TITLE_TEXT_RES_ID);
		descriptionResId = arguments
				.getInt(QuestionDialog.ARGS_DESCRIPTION_RES_ID);
		confirmButtonResId = arguments
				.getInt(QuestionDialog.ARGS_CONFIRM_BUTTON_RES_ID);
		cancelButtonResId = arguments
				.getInt(QuestionDialog.ARGS_CANCEL_BUTTON_RES_ID);
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.np__dialog_question_alert,
				container, false);

		final TextView titleText = (TextView) view
				.findViewById(R.id.np__dialog_question_title);
		final TextView descriptionText = (TextView) view
				.findViewById(R.id.np__dialog_question_description);
		final Button confirmButton = (Button) view
				.findViewById(R.id.np__dialog_question_button_positive);
		final Button cancelButton = (Button) view
				.findViewById(R.id.np__dialog_question_button_negative);

		// Update the views with the correct data / handle actions
		if (titleResId > 0) {
			titleText.setText(titleResId);
		} else {
			titleText.setVisibility(View.GONE);
		}
		if (descriptionResId > 0) {
			descriptionText.setText(descriptionResId);
		} else {
			descriptionText.setVisibility(View.GONE);
		}
		if (confirmButtonResId > 0) {
			confirmButton.setText(confirmButtonResId);
		}
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (listener != null) {
					// The listener runs before dismiss, so onAnswer receives the dialog before it
					// is removed.
					listener.onAnswer(QuestionDialog.this);
				}
				dismiss();
			}
		});
		if (cancelButtonResId > 0) {
			cancelButton.setText(cancelButtonResId);
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (listener != null) {
					// QuestionListener has no callback for cancelling
				}
				dismiss();
			}
		});

		return view;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Clearing the listener stops a destroyed dialog from keeping it alive.
		listener = null;
	}

}
