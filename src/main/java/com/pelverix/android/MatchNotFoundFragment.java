/*
 * Inflates a one-button screen whose OK tap asks the MatchNotFoundListener to reset to the root.
 * The listener comes from BaseFragment's setListener and clearListener, and a tap made with none
 * set does nothing.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells the player the match asked for is gone; OK starts over from login.
 */
public final class MatchNotFoundFragment extends BaseFragment {

    interface MatchNotFoundListener extends Callback {

        /**
         * Called only from the OK button.
         */
        void onRootReset();

    }

    private MatchNotFoundListener listener = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.np__fragment_match_not_found, container, false);
        view.findViewById(R.id.np__match_not_found_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                if (null != listener) {
                    listener.onRootReset();
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart so the title appears each time the screen becomes visible.
        getActivity().setTitle(R.string.np__match_not_found_title);
    }

    @Override
    ScreenType getTrackingType() {
        return ScreenType.MatchNotFound;
    }

    @Override
    protected void setListener(final Callback callback) {
        // Throws ClassCastException if the callback does not implement MatchNotFoundListener.
        listener = (MatchNotFoundListener) callback;
    }

    @Override
    protected void clearListener() {
        listener = null;
    }

}
