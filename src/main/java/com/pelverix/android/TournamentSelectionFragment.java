package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A fragment presenting a list of tournaments that the player can enter.
 */
public final class TournamentSelectionFragment extends BaseFragment {

    // The listener of the fragment's events.
    interface TournamentSelectionListener extends Callback {

        /**
         * Called when the player selected a tournament to enter.
         * 
         * @param tournament
         *            The selected tournament.
         */
        void onTournamentSelected(final Tournament tournament);

    }

    /**
     * Holds the views of a tournament's list item.
     */
    private static final class TournamentViewHolder {

        // The tournament's thumbnail.
        ImageView thumbnail;

        // The tournament's title
        TextView titleText;

    }

    /**
     * This adapter class is responsible for displaying the tournaments in the list view.
     */
    private static final class TournamentAdapter extends BaseAdapter {

        // The layout inflater we use to inflate the tournament cell instances.
        final LayoutInflater inflater;

        // The tournaments list maintained by the adapter.
        final List<Tournament> tournaments;

        /**
         * The list is kept by reference, not copied, so the adapter and the click handler index
         * the same tournaments.
         */
        public TournamentAdapter(final Context context, final List<Tournament> tournaments) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.tournaments = tournaments;
        }

        @Override
        public int getCount() {
            return tournaments.size();
        }

        @Override
        public Object getItem(final int position) {
            return tournaments.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        /**
         * Rows are recycled through the tag holder, so the thumbnail and title are set on every
         * call.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final TournamentViewHolder viewHolder;
            View view = convertView;

            // Check if the view has already been created
            if (null == view) {

                // Allocate a new view holder
                viewHolder = new TournamentViewHolder();

                // Create the buffer's view
                view = inflater.inflate(R.layout.np__layout_listitem_tournament_selection, parent, false);

                // Extract the inner views
                viewHolder.thumbnail = (ImageView) view.findViewById(R.id.np__tournament_selection_tournament_thumbnail);

                // Extract the text views
                viewHolder.titleText = (TextView) view.findViewById(R.id.np__tournament_selection_tournament_title);

                // Bind the view holder
                view.setTag(viewHolder);

            } else {
                // Extract the view holder from the tag
                viewHolder = (TournamentViewHolder) view.getTag();
            }

            // Retrieve the tournament
            final Tournament tournament = tournaments.get(position);

            // Set the thumbnail
            com.koushikdutta.urlimageviewhelper.UrlImageViewHelper.setUrlDrawable(viewHolder.thumbnail, tournament.getImageUrl());

            // Set the title
            viewHolder.titleText.setText(tournament.getName());

            return view;

        }

    }

    // The listener of the fragment.
    private TournamentSelectionListener listener;

    // The list of available tournaments.
    private List<Tournament> tournaments;

    // The list view in which the tournaments are displayed.
    private ListView listView;

    /**
     * The tournaments list is read once, from the profile current at creation.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the profile and cache the list of tournaments
        tournaments = EntrypointManager.getInstance().getProfile().tournaments;

    }

    /**
     * The layout's root must itself be a ListView, or the cast throws ClassCastException.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        
        // Inflate the view
        final View result = inflater.inflate(R.layout.np__fragment_tournament_selection, container, false);

        // Retrieve the list view
        listView = (ListView) result;

        // Register for click events
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes the same list the adapter shows, so it picks the tapped tournament.
            // Without a listener only the analytics event is logged.
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                
                // Log the tournament selected item
                Analytics.logEvent("NPA_TOURNAMENT_SELECTION_TAPPED_ITEM");
                
                // Check if a listener is registered
                if (null != listener) {
                    
                    // Retrieve the tournament
                    final Tournament tournament = tournaments.get(position);
                    
                    // Tell the listener
                    listener.onTournamentSelected(tournament);
                    
                }
            }
        });

        // Construct the adapter
        final TournamentAdapter adapter = new TournamentAdapter(getActivity(), tournaments);

        // Set the adapter
        listView.setAdapter(adapter);

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the title
        getActivity().setTitle(R.string.np__tournament_selection_title);
    }

    @Override
    public void onDialogDismissed(final BaseDialogFragment fragment) {
        // Nothing to do here
    }

    @Override
    void logDisplay() {
        Analytics.logEvent("NPA_TOURNAMENT_SELECTION_DISPLAY");
    }

    @Override
    void handleBackPressed() {
        Analytics.logEvent("NPA_TOURNAMENT_SELECTION_CANCELLED");
    }

    @Override
    ScreenType getTrackingType() {
        return ScreenType.TournamentSelection;
    }

    @Override
    protected boolean isBackAllowed() {
        return true;
    }

    @Override
    protected void setListener(final Callback callback) {
        // The callback must implement TournamentSelectionListener, or the cast throws
        // ClassCastException.
        listener = (TournamentSelectionListener) callback;
    }

    @Override
    protected void clearListener() {
        listener = null;
    }

}
