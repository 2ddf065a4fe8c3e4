/*
 * Drives a NameUpdater presenter through the fragment lifecycle and passes its outcome to the
 * host's UserProfileListener. The presenter gets this fragment as its listener and is started on
 * resume, then is detached and stopped on pause, so its callbacks arrive only while the fragment
 * is resumed. A fetched profile becomes onUserLoaded, and a connectivity error shows an alert
 * whose dismissal becomes onUserError.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

final public class UserProfileFragment extends BaseFragment implements NameUpdater.Listener {

	public static interface UserProfileListener extends Callback {
		public void onUserError();
		public void onUserLoaded();
	}

	private NameUpdater presenter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check keeps an existing presenter if onCreate runs again on the same fragment
		// instance.
		if (presenter==null) {
			presenter = new NameUpdater();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		presenter.setListener(this);
		presenter.start();
	}

	@Override
	public void onPause() {
		presenter.setListener(null);
		presenter.stop();
		super.onPause();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onStart() {

		super.onStart();

		getActivity().setTitle(R.string.np__user_profile_fetching_title);
	}

	// note: base class overrides
	@Override
	ScreenType getTrackingType() {
		return ScreenType.UserLogin;
	}

	@Override
	protected boolean isBackAllowed() {
		return true;
	}

	@Override
	void handleBackPressed() {
		Analytics.logEvent("NPA_USER_LOADING_CANCELLED");
	}

	@Override
	void logDisplay() {
		Analytics.logEvent("NPA_USER_LOADING_DISPLAY");
	}

	// callbacks
	private UserProfileListener listener = null;

	@Override
	protected void setListener(Callback callback) {
		// Throws ClassCastException if the host's callback does not implement UserProfileListener.
		listener = (UserProfileListener)callback;
	}

	@Override
	protected void clearListener() {
		listener = null;
	}
	

	@Override
	public void onProfileFetched() {
		if (listener!=null) {
			listener.onUserLoaded();
		}
	}

	@Override
	public void onConnectivityError() {
		showAlertDialog(R.string.np__dialog_alert_error_connectivity_title, R.string.np__dialog_alert_error_connectivity_description);
	}

	@Override
	public void onDialogDismissed(BaseDialogFragment dialog) {
		if (listener!=null) {
			listener.onUserError();
		}
	}

}
