/*
 * Fetches the invitable friends when its view is created, parses the JSON with Gson into
 * FriendList, and shows the names in a multiple-choice list. The list positions match the friends
 * list one to one. The Invite button maps checked positions back to Friend objects for the
 * listener. A failed fetch shows a connectivity alert, and dismissing that alert calls
 * onMatchesClosed. The running request is kept so that onDestroyView can cancel it.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lists the friends the server says the player can invite; Invite hands the checked ones over to
 * start a match with them. If the list cannot be fetched, an alert says so and the screen closes.
 */
public final class InviteFriendsFragment extends BaseFragment {

    interface InviteFriendsListener extends Callback {

        /**
         * Receives only a non-empty selection, in list order.
         */
        void onFriendsSelected(Collection<FriendList.Friend> friends);

        void onMatchesClosed();

    }

    private InviteFriendsListener listener = null;

    /**
     * Non-null only while the fetch runs; both callbacks clear it, so onDestroyView never cancels
     * a finished request.
     */
    private PendingRequest pendingRequest = null;

    /**
     * Starts empty, so pressing Invite before the fetch returns selects nothing.
     */
    private List<FriendList.Friend> friends = new ArrayList<FriendList.Friend>();

    private ListView listView = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.np__fragment_invite_friends, container, false);
        listView = (ListView) view.findViewById(R.id.np__invite_friends_list);
        view.findViewById(R.id.np__invite_friends_button_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View button) {
                final List<FriendList.Friend> selected = new ArrayList<FriendList.Friend>();
                // Checked positions index the adapter, which was built from friends in the same
                // order, so position i is friends.get(i). For example, rows 0 and 2 checked give
                // the first and third friend.
                final SparseBooleanArray checked = listView.getCheckedItemPositions();
                for (int i = 0; i < friends.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(friends.get(i));
                    }
                }
                // An empty selection or a missing listener makes the tap do nothing.
                if (!selected.isEmpty() && null != listener) {
                    listener.onFriendsSelected(selected);
                }
            }
        });

        pendingRequest = RequestManager.getInstance().fetchFriends(new RequestCallback() {
            @Override
            public void onSuccess(final String response) {
                pendingRequest = null;
                // Replaces the list the Invite handler reads before the adapter is set, so
                // positions and friends stay aligned.
                friends = new Gson().fromJson(response, FriendList.class).friends;
                // The name of a friend is kept in its userId.
                final List<String> names = new ArrayList<String>();
                for (final FriendList.Friend friend : friends) {
                    names.add(friend.name);
                }
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
            }

            @Override
            public void onFailure(final Throwable error, final String content) {
                pendingRequest = null;
                Logger.logError("Fetching the friends failed with error: " + error);
                // The dismissal of this alert comes back through onDialogDismissed, which closes
                // the screen.
                showAlertDialog(R.string.np__dialog_alert_error_connectivity_title, R.string.np__dialog_alert_error_connectivity_description);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        if (null != pendingRequest) {
            // Cancelled here because the callbacks touch listView and the activity, which must not
            // be used once the view is gone.
            RequestManager.getInstance().cancel(pendingRequest);
            pendingRequest = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.np__invite_friends_title);
    }

    @Override
    public void onDialogDismissed(final BaseDialogFragment dialog) {
        // The fetch failure alert is the only dialog this screen shows, so any dismissal closes
        // the screen.
        if (null != listener) {
            listener.onMatchesClosed();
        }
    }

    @Override
    ScreenType getTrackingType() {
        return ScreenType.InviteFBFriends;
    }

    @Override
    protected void setListener(final Callback callback) {
        // Throws ClassCastException if the callback does not implement InviteFriendsListener.
        listener = (InviteFriendsListener) callback;
    }

    @Override
    protected void clearListener() {
        listener = null;
    }

}
