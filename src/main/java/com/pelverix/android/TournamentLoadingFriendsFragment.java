/*
 * Shows the waiting screen before a friends tournament match starts: it signs in to one stored
 * match through the shared TournamentService, lists the other players from that match, and updates
 * the list, a countdown and a title as room callbacks arrive. The roomListener callbacks, the
 * lifecycle methods and the Play Now button all work on the same fields: joinedIds holds who is in
 * the room now, playerIndices holds who has ever been listed, and joined records whether a sign-in
 * is active. Android runs onCreate before onCreateView, which matters because onCreate builds the
 * adapter that the view attaches. Pause and back press clear joined, so the next onStart signs in
 * again, while clearResources leaves it set.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TournamentLoadingFriendsFragment extends BaseFragment {
	
	/**
	 * True while a sign-in is active or must not be repeated; onStart signs in again only when
	 * this is false.
	 */
	private boolean joined = false;
	
	private ImageView thumbnail;
	private TextView nameText;
	
	private TextView titleText;
	private TextView progressText;
	
	private ListView peerList;
	private Button playNowButton;
	
	private PreStartCountdown countDownTimer;
	private ProgressBar progressBar;

	private TournamentLoadingListener listener = null;

	private PeerAdapter peerAdapter;

	private Tournament tournament;
	private TournamentMatch match;
	/**
	 * User ids of peers in the room right now; it sets each row's online or away icon and the
	 * count in the title.
	 */
	private HashSet<String> joinedIds;
	/**
	 * Maps a peer id to the adapter position it got when first added; entries are never removed,
	 * so a peer who leaves and comes back is not listed twice.
	 */
	private Hashtable<String, Integer> playerIndices;
	
	private TournamentService roomManager;

	/**
	 * Registered with roomManager on every sign-in and removed on pause, back press and
	 * clearResources, so callbacks reach this fragment only while it is signed in.
	 */
	private final TournamentListener roomListener = new TournamentListener() {

		@Override
		public void onEnterRoom(final Collection<NPTournamentPlayer> players) {
			
			Logger.logDebug("onEnterRoom with players " + players);

			// New peers get positions after the rows already in the adapter: with A and B seeded
			// from the match, index starts at 2, and a room of A, B, C marks all three joined but
			// only appends C, at position 2.
			Integer index = peerAdapter.getCount();
			
			boolean didAddPlayer = false;
			// The local user is matched by id and never appears in the peer list.
			String profileId = EntrypointManager.getInstance().getProfile().profileInfo.userId;
			
			for (NPTournamentPlayer player : players) {
				
				final String playerId = player.getUserId();
				
				if (playerId != null && !TextUtils.equals(playerId, profileId)) {
				
					// Set for any other player, even one already listed, because adding it to
					// joinedIds changes its icon and so needs a redraw.
					didAddPlayer = true;
					
					joinedIds.add(playerId);

					// Ignore existing players or players already have index.
					if (!playerIndices.containsKey(playerId)) {
						playerIndices.put(playerId, index);
						peerAdapter.add(player);
						index++;
					}
				}
			}
			
			if (didAddPlayer) {
				peerAdapter.notifyDataSetChanged();
			}
			
			updateTitle();
		}

		@Override
		public void onPlayerEnteredRoom(NPTournamentPlayer player) {
			
			final String playerId = player.getUserId();

			Logger.logDebug("Friends - onPlayerEnteredRoom " + player.name + " id " +
					playerId);
						
			joinedIds.add(playerId);

			// Ignore existing players or players already have index.
			if (!playerIndices.containsKey(playerId)) {
				playerIndices.put(playerId, peerAdapter.getCount());
				peerAdapter.add(player);
			}
			
			// Redraws even when the player was already listed, because its presence icon switches
			// from away to online.
			peerAdapter.notifyDataSetChanged();
			updateTitle();
		}

		@Override
		public void onPlayerLeftRoom(NPTournamentPlayer player) {
			
			final String playerId = player.getUserId();

			Logger.logDebug("Friends - onPlayerLeftRoom " + player.name + " id " +
					playerId);

			// The player stays in the adapter; removal only turns its row to the away icon, and
			// the redraw is skipped when the id was not present.
			if (joinedIds.remove(playerId)) {
			
				peerAdapter.notifyDataSetChanged();
			}
			
			updateTitle();
		}

		@Override
		@SuppressLint("DefaultLocale")
		public void onNotifiedAboutPreTournamentTimeLimit(final int timeLimitInSeconds) {
			
			Logger.logDebug(String.format("Friends - onNotifiedAboutPreTournamentTimeLimit %d", timeLimitInSeconds));
			
			cancelCountdown();
			
			// Seconds become milliseconds: a limit of 30 gives 30000 ms, shown with one tick per
			// second.
			countDownTimer = new PreStartCountdown(timeLimitInSeconds * 1000);
			countDownTimer.start();
		}

		@Override
		public void onTournamentStart(int seed, int roundDurationSeconds) {

			Logger.logDebug("Friends - onTournamentStart");

			// The host listener can be null between clearListener and setListener, and the start
			// is then not forwarded.
			if (listener != null) {

				listener.onFriendsTournamentStarted();
			}
		}

		@Override
		public void onTournamentFailedToSignIn() {
			
			Logger.logDebug("Friends - onTournamentFailedToSignIn");
			
			showConnectivityError();
		}

		@Override
		public void onEncounterError(String error) {
			
			Logger.logError("Friends - onEncounterError with error " + error);
			
			showConnectivityError();
		}

		@Override
		public void onDisconnectFromServer() {
			
			Logger.logError("Friends - onDisconnectFromServer");
			
			showConnectivityError();
		}

		@Override
		public void onReceiveShowPlayNow() {
			
			Logger.logDebug("Friends - onReceiveShowPlayNow");
			
			// Stops the countdown and blanks its text before the progress views are hidden.
			cancelCountdown();
			
			progressBar.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
			playNowButton.setVisibility(View.VISIBLE);

			final String title = getStringSafe(
					R.string.np__tournament_loading_friends_loading_bar_title_stop_waiting);
				
			titleText.setText(title);
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();

		// Missing arguments, tournament or match throw at once; a match id of 0 counts as missing.
		if (arguments == null) {

			throw new IllegalArgumentException("No arguments was given.");
		}

		this.tournament = TournamentArgs.getTournament(arguments);

		if (this.tournament == null) {

			throw new IllegalArgumentException("No given serialized tournament was found.");
		}
		
		final int matchId = TournamentArgs.getMatchId(arguments);
		
		if (matchId == 0) {
			
			throw new IllegalArgumentException("No given match id was found.");
		}
		
		this.match = EntrypointManager.getInstance().getProfile().findMatch(matchId);
		
		if (this.match == null) {
			
			throw new IllegalArgumentException("Loading. Could not find the given match id (" + matchId + ") in the user profile");
		}
				
		this.roomManager = TournamentService.getInstance();
		
		Logger.logVerbose("connecting to a match with id " + matchId);

		this.playerIndices = new Hashtable<String, Integer>();
		this.joinedIds = new HashSet<String>();
		
		// The listener is added before the sign-in starts, so room events raised by that sign-in
		// are not missed.
		roomManager.addListener(roomListener);
		roomManager.signInToMatch(tournament, matchId);
		joined = true;

		peerAdapter = new PeerAdapter(getActivity(), new ArrayList<NPTournamentPlayer>());

		// Initialize the players list based on the match's initial player list
		int index = 0;
		String profileId = EntrypointManager.getInstance().getProfile().profileInfo.userId;
		
		for (final NPTournamentMatchPlayer matchPlayer : match.players) {
			
			final String playerId = matchPlayer.getUserId();					
			
			if (playerId != null && !TextUtils.equals(playerId, profileId)) {
				
				playerIndices.put(playerId, index);
				peerAdapter.add(matchPlayer);
				index++;
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		
		// The retained instance keeps the adapter, sets and sign-in state across configuration
		// changes, when onCreate does not run again.
		setRetainInstance(true);
		
		final View view = inflater.inflate(R.layout.np__fragment_tournament_loading_friends, container, false);

		thumbnail = (ImageView) view.findViewById(R.id.np__tournament_loading_friends_player_bar_thumbnail);
		nameText = (TextView) view.findViewById(R.id.np__tournament_loading_friends_player_bar_text_name);
		
		titleText = (TextView) view.findViewById(R.id.np__tournament_loading_friends_loading_bar_title);
		progressText = (TextView) view.findViewById(R.id.np__tournament_loading_friends_loading_bar_text_progress);
		
		peerList = (ListView) view.findViewById(R.id.np__tournament_loading_friends_list_peers);
		playNowButton = (Button) view.findViewById(R.id.np__tournament_loading_friends_loading_bar_play_now);
		progressBar = (ProgressBar) view.findViewById(R.id.np__tournament_loading_friends_loading_bar_progressbar);
		
		peerList.setAdapter(peerAdapter);
		
		final PlayerSession.ProfileInfo user = EntrypointManager.getInstance().getProfile().profileInfo;
		final String imageUrl = user.getImageUrl();
		
		if (!TextUtils.isEmpty(imageUrl)) {
		
			UrlImageViewHelper.setUrlDrawable(thumbnail, imageUrl, R.drawable.np__ic_thumbnail_place_holder);
		
		} else {
			
			// Resource 0 clears the image when the user has no picture URL.
			thumbnail.setImageResource(0);
		}

		nameText.setText(user.getName());
		
		// While the service is still connecting, the callbacks set the title later. Otherwise the
		// current state is restored here: the Play Now state if the service already allows it, or
		// else the player-count title.
		if (!roomManager.isConnecting()) {
			
			if (roomManager.canShowPlayNow()) {
				
				roomListener.onReceiveShowPlayNow();
			
			} else {
				
				updateTitle();
			}
		}
		
		playNowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Tapping swaps the button back to the progress bar, shows a connecting title and
				// reports this player ready to the service.
				progressBar.setVisibility(View.VISIBLE);
				playNowButton.setVisibility(View.GONE);
				
				final String title = getStringSafe(
						R.string.np__tournament_loading_loading_bar_title_connecting);
				
				titleText.setText(title);
				
				roomManager.sendMatchReady();
			}
		});
		
		return view;
	}

	@Override
	public void onStart() {

		super.onStart();

		getActivity().setTitle(R.string.np__tournament_loading_friends_title);

		// A new sign-in happens only after handleBackPressed or pause cleared joined.
		if (!joined && match != null) {

			joined = true;
			
			roomManager.addListener(roomListener);
			roomManager.signInToMatch(tournament, match.matchId);
		}
	}

	@Override
	final void logDisplay() {

		Analytics.logEvent("NPA_TOURNAMENT_LOADING_FRIENDS_DISPLAY");
	}

	@Override
	final void handleBackPressed() {

		Analytics.logEvent("NPA_TOURNAMENT_LOADING_FRIENDS_CANCELLED");
		
		Logger.logVerbose("disconnecting from current room.");
		
		// Stops room callbacks and cancels the sign-in; clearing joined makes the next onStart
		// sign in again.
		roomManager.removeListener(roomListener);
		roomManager.cancelSignIn(true);
		joined = false;
	}

	@Override
	final ScreenType getTrackingType() {
		
		return ScreenType.TournamentLoadingFriends;
	}
	
	@Override
	public void pause() {
		
		// Unlike back press, this also stops the countdown, since no ticks should run while the
		// fragment is paused.
		roomManager.removeListener(roomListener);
		roomManager.cancelSignIn(true);
		
		cancelCountdown();
		
		joined = false;
	}

	@Override
	protected boolean isBackAllowed() {

		return true;
	}
	
	@Override
	protected void setListener(Callback listener) {

		// The host callback must implement TournamentLoadingListener, or this cast throws
		// ClassCastException.
		this.listener = (TournamentLoadingListener) listener;
	}
	
	@Override
	protected void clearListener() {

		this.listener = null;
	}
	
	@Override
	protected void clearResources() {
		
		Logger.logVerbose("Friends Loading - onNextpeerFragmentShouldClearResources");
		
		cancelCountdown();
		
		roomManager.removeListener(roomListener);
		// joined stays true here, so a later onStart does not sign in again after the resources
		// were released.
		roomManager.cancelSignIn(false);
		joined = true;
	}
	
	@Override
	public void onDialogDismissed(BaseDialogFragment dialog) {
		
		if (listener != null) {
			
			listener.onFriendsErrorDismissed();
		}
	}
	
	private void cancelCountdown() {
		
		// Safe to call repeatedly; the progress text is cleared only when a timer existed.
		if (countDownTimer != null) {
			
			countDownTimer.cancel();
			countDownTimer = null;
			
			progressText.setText("");
		}
	}
	
	private void updateTitle() {
		
		// Only rewrites the title while the title view is visible.
		if (titleText.getVisibility() == View.VISIBLE) {
		
			final int count = joinedIds.size();
			final String title;
			
			// Zero or fewer present peers use the zero text, exactly 1 uses the singular text, and
			// 3 formats the plural text with 3.
			if (count <= 0) {
				
				title = getStringSafe(R.string.np__tournament_loading_friends_loading_bar_title_zero);
				
			} else if (count == 1) {
				
				title = getStringSafe(R.string.np__tournament_loading_friends_loading_bar_title_one);
				
			} else { 
				
				title = getStringSafe(R.string.np__tournament_loading_friends_loading_bar_title_many, count);
			}
			
			titleText.setText(title);
		}
	}

	private String getStringSafe(int resId, Object... formatArgs) {
		
		String string = null;
		
		// Returns null when the fragment is not attached, because resources are only read through
		// the activity.
		if (isAttachedToActivity()) {
			
			string = getResources().getString(resId, formatArgs);
		}
		
		return string;
	}
	
	private void showConnectivityError() {
		
		showAlertDialog(R.string.np__dialog_alert_error_connectivity_title,
				R.string.np__dialog_alert_error_connectivity_description);
	}
	
	private final class PreStartCountdown extends CountDownTimer {

		public PreStartCountdown(long millisInFuture) {
			// Ticks every 1000 ms.
			super(millisInFuture, 1000);
		}

		@Override
		public void onFinish() {
			// NO OP
		}

		@Override
		public void onTick(long millisUntilFinished) {

			// toSeconds truncates, so 29500 ms remaining shows 29.
			progressText.setText(String.format("%d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
		}
	}

	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static final class PeerViewHolder {
		
		ImageView thumbnail;
		TextView nameText;
		ImageView onlineIcon;
		ImageView awayIcon;
	}
	
	private final class PeerAdapter extends ArrayAdapter<NPTournamentPlayer> {

		final LayoutInflater inflater;

		public PeerAdapter(Context context, List<NPTournamentPlayer> players) {

			super(context, R.layout.np__layout_listitem_tournament_loading_friends_peer, players);
			
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final PeerViewHolder viewHolder;

			if (convertView == null) {

				viewHolder = new PeerViewHolder();
				convertView = inflater.inflate(R.layout.np__layout_listitem_tournament_loading_friends_peer, parent, false);
				
				viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.np__tournament_loading_friends_peer_thumbnail);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.np__tournament_loading_friends_peer_text_name);
				viewHolder.onlineIcon = (ImageView)  convertView.findViewById(R.id.np__tournament_loading_friends_online_presence);
				viewHolder.awayIcon = (ImageView)  convertView.findViewById(R.id.np__tournament_loading_friends_away_presence);

				convertView.setTag(viewHolder);
			
			} else {

				viewHolder = (PeerViewHolder) convertView.getTag();
			}

			final NPTournamentPlayer player = getItem(position);
			
			viewHolder.nameText.setText(player.name);

			final String imageUrl = player.imageUrl;

			if (!TextUtils.isEmpty(imageUrl)) {

				UrlImageViewHelper.setUrlDrawable(viewHolder.thumbnail, imageUrl, R.drawable.np__ic_thumbnail_place_holder);

			} else {

				viewHolder.thumbnail.setImageResource(0);
			}
			
			// The row shows the online icon if the player is in joinedIds and the away icon
			// otherwise; exactly one of the two is visible.
			if (joinedIds.contains(player.getUserId())) {
				
				viewHolder.onlineIcon.setVisibility(View.VISIBLE);
				viewHolder.awayIcon.setVisibility(View.GONE);
			
			} else {
				
				viewHolder.awayIcon.setVisibility(View.VISIBLE);
				viewHolder.onlineIcon.setVisibility(View.GONE);
			}

			return convertView;
		}
	}
	
	/**
	 * Implemented by the host passed to setListener; it receives the match start and the dismissal
	 * of the connectivity error dialog.
	 */
	interface TournamentLoadingListener extends Callback {
		
		void onFriendsTournamentStarted();

		void onFriendsErrorDismissed();
	}
}
