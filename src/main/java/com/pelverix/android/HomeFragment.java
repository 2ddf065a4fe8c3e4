/*
 * Inflates the home screen and routes its four buttons through one click handler to a
 * HomeListener. The listener arrives through BaseFragment's setListener and is dropped in
 * clearListener, and taps made while none is set are ignored.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The dashboard's home: play with random opponents, play with friends, the current matches, or
 * sign out.
 */
public final class HomeFragment extends BaseFragment {

    /**
     * Implemented by the callback that BaseFragment supplies; setListener casts that callback to
     * this type.
     */
    interface HomeListener extends Callback {

        void onRandomRequested();

        void onFriendsRequested();

        void showCurrentMatches();

        /**
         * Signs the player out; login starts again.
         */
        void onExitRequested();

    }

    /**
     * Null until setListener runs, and null again after clearListener.
     */
    private HomeListener listener = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.np__fragment_home, container, false);

        // Every button tells the listener; without one a tap does nothing.
        final View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                if (null == listener) {
                    return;
                }
                // The handler is shared by all four buttons, so the id of the tapped view picks
                // the action.
                final int id = button.getId();
                if (id == R.id.np__home_button_play_random) {
                    listener.onRandomRequested();
                } else if (id == R.id.np__home_button_play_with_friends) {
                    listener.onFriendsRequested();
                } else if (id == R.id.np__home_button_current_matches) {
                    listener.showCurrentMatches();
                } else {
                    // Only four buttons use this handler, so any id not matched above is the exit
                    // button.
                    listener.onExitRequested();
                }
            }
        };
        view.findViewById(R.id.np__home_button_play_random).setOnClickListener(onClick);
        view.findViewById(R.id.np__home_button_play_with_friends).setOnClickListener(onClick);
        view.findViewById(R.id.np__home_button_current_matches).setOnClickListener(onClick);
        view.findViewById(R.id.np__home_button_exit).setOnClickListener(onClick);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart so the title shows again whenever the screen becomes visible, for example
        // after backing out of another screen.
        getActivity().setTitle(R.string.np__home_title);
    }

    @Override
    ScreenType getTrackingType() {
        // Names this screen for tracking.
        return ScreenType.Home;
    }

    @Override
    protected void setListener(final Callback callback) {
        // Throws ClassCastException if the callback does not implement HomeListener.
        listener = (HomeListener) callback;
    }

    @Override
    protected void clearListener() {
        listener = null;
    }

}
