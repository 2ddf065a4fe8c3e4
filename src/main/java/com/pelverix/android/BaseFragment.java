/*
 * Shared base of the dashboard screen fragments. onAttach asks a host that implements Listener for
 * the Callback matching getTrackingType and passes it to setListener, and onDetach hides any
 * loading dialog and calls clearListener. Alert and question dialogs get this fragment as their
 * listener, and both kinds of close end in onDialogDismissed, which subclasses override. The
 * loading dialog is held in one field, so at most one shows at a time.
 */
package com.pelverix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Base of every dashboard screen. On attach it asks the host for the delegate of its screen type
 * and hands it to setListener; it also raises the screen's alert, question and loading dialogs.
 */
abstract class BaseFragment extends Fragment implements QuestionDialog.QuestionListener, AlertDialogFragment.AlertDialogListener {

    /**
     * Marker type with no methods, for the delegates a host hands to its screens.
     */
    interface Callback {
    }

    interface Listener {
        Callback getSupportedDelegate(ScreenType type);
    }

    private ProgressDialog loadingIndicator = null;

    abstract ScreenType getTrackingType();

    void logDisplay() {
    }

    /**
     * Runs when Back leaves this screen.
     */
    void handleBackPressed() {
    }

    protected boolean isBackAllowed() {
        return true;
    }

    protected abstract void setListener(Callback listener);

    protected abstract void clearListener();

    @Override
    public void onDialogDismissed(BaseDialogFragment dialog) {
    }

    public void pause() {
    }

    protected void clearResources() {
    }

    void prepareRemoval() {
        this.clearResources();
    }

    public boolean allowsBackPress() {
        return this.isBackAllowed();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Listener) {
            // A host that does not implement Listener leaves setListener uncalled; whatever the
            // host returns, null included, is passed on.
            this.setListener(((Listener) activity).getSupportedDelegate(this.getTrackingType()));
        }
    }

    @Override
    public void onDetach() {
        // Hides the loading dialog and drops the delegate before the fragment leaves its activity.
        this.hideLoadingIndicator();
        this.clearListener();
        super.onDetach();
    }

    /**
     * A screen without a view of its own shows a progress wheel.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Default view for screens that do not inflate their own: an indeterminate progress wheel.
        return new ProgressBar(this.getActivity());
    }

    @Override
    public void onAnswer(final QuestionDialog dialog) {
        // Sends a question answer into the same hook as an alert's OK.
        this.onDialogDismissed(dialog);
    }

    final boolean isAttachedToActivity() {
        return this.isAdded();
    }

    final void showAlertDialog(final int titleResId, final int descriptionResId) {
        this.showDialog(AlertDialogFragment.create(R.drawable.np__ic_dialog_error, titleResId, descriptionResId));
    }

    /**
     * The tag comes back to onDialogDismissed as the dialog's dialogTag.
     */
    final void showErrorDialog(final int titleResId, final int descriptionResId, final int tag) {
        final AlertDialogFragment dialog = AlertDialogFragment.create(R.drawable.np__ic_dialog_error, titleResId, descriptionResId);
        // The tag lets onDialogDismissed tell apart the error dialogs raised by one screen.
        dialog.dialogTag = tag;
        this.showDialog(dialog);
    }

    private void showDialog(final AlertDialogFragment dialog) {
        dialog.setListener(this);
        // Every alert uses the same fragment tag.
        dialog.show(this.getFragmentManager(), "NPUIAlertDialogFragment");
    }

    final void showQuestionDialog(final int titleResId, final int descriptionResId) {
        final QuestionDialog dialog = QuestionDialog.newInstance(titleResId, descriptionResId, 0, 0);
        dialog.setListener(this);
        dialog.show(this.getFragmentManager(), "NPUIQuestionDialog");
    }

    final void showLoadingIndicator(final String message) {
        // Dismisses any earlier loading dialog first, so only one is ever held.
        this.hideLoadingIndicator();
        // Indeterminate and not cancelable, so only hideLoadingIndicator or onDetach closes it.
        this.loadingIndicator = ProgressDialog.show(this.getActivity(), null, message, true, false);
    }

    final void hideLoadingIndicator() {
        if (this.loadingIndicator != null) {
            this.loadingIndicator.dismiss();
            this.loadingIndicator = null;
        }
    }
}
