/*
 * Shows a dialog that cannot be cancelled, naming the host application by the label and icon read
 * from the package manager. Analytics events are logged when it is created and when its confirm
 * button is tapped. onCreateView wires the confirm button to dismiss the dialog, and hides the
 * game row unless both the icon and the label are available. onDestroy clears the listener.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PoweredByDialog extends BaseDialogFragment {

	interface PoweredByListener {

	}

	private PoweredByListener listener;

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Back presses and outside taps do not close the dialog, so the confirm button is the only
		// way out.
		setCancelable(false);
		Analytics.logEvent("NPA_POWERED_BY_DIALOG_DISPLAY");
	}

	private Button confirmButton;

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.np__dialog_powered_by,
				null, false);
		confirmButton = (Button) view
				.findViewById(R.id.np__powered_by_dialog_button_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
				Analytics.logEvent("NPA_POWERED_BY_DIALOG_CANCELLED");
				if (listener != null) {
					// PoweredByListener declares no callback to invoke
				}

			}
		});

		// Label and icon come from the context held by the Nextpeer singleton, not from this
		// fragment's activity.
		final Context context = Nextpeer.getInstance().getContext();
		final PackageManager packageManager = context.getPackageManager();
		final ApplicationInfo applicationInfo = context.getApplicationInfo();
		final CharSequence applicationLabel = packageManager
				.getApplicationLabel(applicationInfo);

		Drawable applicationIcon = null;
		try {
			// getApplicationIcon throws NameNotFoundException when the package name is unknown;
			// the icon then stays null and the game row below is hidden.
			applicationIcon = context.getPackageManager().getApplicationIcon(
					context.getPackageName());
		} catch (final PackageManager.NameNotFoundException e) {
			// Do nothing. The appication icon will stay null.
		}

		// If either the application's icon or name are missing, hide the
		// game container
		if (applicationIcon == null || TextUtils.isEmpty(applicationLabel)) {
			final LinearLayout gameContainerView = (LinearLayout) view
					.findViewById(R.id.np__powered_by_dialog_game_container);
			gameContainerView.setVisibility(View.GONE);
		} else {
			final ImageView gameIconView = (ImageView) view
					.findViewById(R.id.np__powered_by_dialog_game_icon);
			final TextView gameNameView = (TextView) view
					.findViewById(R.id.np__powered_by_dialog_game_name);

			gameIconView.setImageDrawable(applicationIcon);
			gameNameView.setText(applicationLabel);
		}

		return view;
	}

	@Override
	public final void onDestroy() {
		// The listener is cleared before super.onDestroy, so the fragment holds no reference to it
		// once destroyed.
		listener = null;
		super.onDestroy();
	}

}
