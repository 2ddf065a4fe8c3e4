/*
 * Shows the waiting screen for a tournament against random opponents: it signs in through the
 * shared TournamentService and copies the room's other players into the peers list, which
 * PeerAdapter reads directly. Room callbacks replace, add to or remove from that list and then
 * refresh the title, whose count comes from the service's player count and not from the list. The
 * joined flag follows the same cycle as the friends screen: pause and back press clear it so
 * onStart signs in again, and clearResources leaves it set. A pre-start countdown fills the
 * progress text until the start callback hands control to the host listener.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class TournamentLoadingRandomFragment extends BaseFragment {
	
	private boolean joined = false;
	
	private ImageView thumbnail;
	private TextView nameText;
	
	private TextView titleText;
	private TextView progressText;
	
	private ListView peerList;
	
	private PreStartCountdown countDownTimer;

	private TournamentLoadingListener listener = null;

	private PeerAdapter peerAdapter;
	/**
	 * Backing list for PeerAdapter, holding every room player except the local user; change it
	 * only with a notifyDataSetChanged after.
	 */
	private List<NPTournamentPlayer> peers = new ArrayList<NPTournamentPlayer>();
	
	private Tournament tournament;
	
	private TournamentService roomManager;

	private final TournamentListener roomListener = new TournamentListener() {

		@Override
		public void onEnterRoom(Collection<NPTournamentPlayer> players) {
			
			Logger.logDebug("Random - onEnterRoom with " + players);
			
			// A room entry replaces the whole list rather than merging with earlier events.
			peers.clear();
			
			String profileId = EntrypointManager.getInstance().getProfile().profileInfo.userId;
			
			for (final NPTournamentPlayer player : players) {
				
				// TextUtils.equals also matches when both ids are null.
				if (!TextUtils.equals(player.getUserId(), profileId)) {
				
					peers.add(player);
				}
			}
			
			peerAdapter.notifyDataSetChanged();
			updateTitle();
		}

		@Override
		public void onPlayerEnteredRoom(NPTournamentPlayer player) {

			Logger.logDebug("Random - onPlayerEnteredRoom " + player.name + " id " +
					player.getUserId());
						
			// The duplicate check uses NPTournamentPlayer.equals; the redraw and title update
			// happen only when a player is actually added.
			if (!peers.contains(player)) {
				
				peers.add(player);
				peerAdapter.notifyDataSetChanged();
				updateTitle();
			}
		}

		@Override
		public void onPlayerLeftRoom(NPTournamentPlayer player) {

			Logger.logDebug("Random - onPlayerLeftRoom " + player.name + " id " +
					player.getUserId());
			
			// Removing an absent player changes nothing, but the list and title are refreshed
			// anyway.
			peers.remove(player);
			
			peerAdapter.notifyDataSetChanged();
			updateTitle();
		}

		@Override
		@SuppressLint("DefaultLocale")
		public void onNotifiedAboutPreTournamentTimeLimit(final int timeLimitInSeconds) {
			
			Logger.logDebug(String.format("Random - onNotifiedAboutPreTournamentTimeLimit %d", timeLimitInSeconds));
			
			cancelCountdown();
			
			// Seconds become milliseconds: a limit of 20 gives 20000 ms.
			countDownTimer = new PreStartCountdown(timeLimitInSeconds * 1000);
			countDownTimer.start();
		}

		@Override
		public void onTournamentStart(int seed, int roundDurationSeconds) {

			Logger.logDebug("Random - onTournamentStart");

			// The host listener can be null between clearListener and setListener, and the start
			// is then not forwarded.
			if (listener != null) {

				listener.onTournamentStarted();
			}
		}

		@Override
		public void onTournamentFailedToSignIn() {
			
			Logger.logDebug("Random - onTournamentFailedToSignIn");

			showConnectivityError();
		}

		@Override
		public void onEncounterError(String error) {
			
			Logger.logError("Random - onEncounterError with error " + error);

			showConnectivityError();
		}

		@Override
		public void onDisconnectFromServer() {
			
			Logger.logError("Random - onDisconnectFromServer");

			showConnectivityError();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Bundle arguments = getArguments();

		if (arguments == null) {

			throw new IllegalArgumentException("No arguments was given.");
		}

		this.tournament = TournamentArgs.getTournament(arguments);

		if (this.tournament == null) {

			throw new IllegalArgumentException("No given serialized tournament was given.");
		}
				
		this.roomManager = TournamentService.getInstance();
		
		Logger.logVerbose("connecting to a room.");

		// The listener is added before the sign-in starts, so room events from that sign-in are
		// not missed.
		roomManager.addListener(roomListener);
		roomManager.signIn(tournament);
		joined = true;

		// The adapter constructor calls getActivity(), so the adapter must be built while the
		// fragment is attached, which holds in onCreate.
		peerAdapter = new PeerAdapter();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		// The retained instance keeps peers and the sign-in state across configuration changes,
		// when onCreate does not run again.
		setRetainInstance(true);

		final View view = inflater.inflate(R.layout.np__fragment_tournament_loading_random, container, false);

		thumbnail = (ImageView) view.findViewById(R.id.np__tournament_loading_random_player_bar_thumbnail);
		nameText = (TextView) view.findViewById(R.id.np__tournament_loading_random_player_bar_text_name);
		
		titleText = (TextView) view.findViewById(R.id.np__tournament_loading_random_loading_bar_title);
		progressText = (TextView) view.findViewById(R.id.np__tournament_loading_random_loading_bar_text_progress);
		
		peerList = (ListView) view.findViewById(R.id.np__tournament_loading_random_list_peers);
		
		final PlayerSession.ProfileInfo user = EntrypointManager.getInstance().getProfile().profileInfo;
		final String imageUrl = user.getImageUrl();
		
		if (!TextUtils.isEmpty(imageUrl)) {
		
			UrlImageViewHelper.setUrlDrawable(thumbnail, imageUrl, R.drawable.np__ic_thumbnail_place_holder);
		
		} else {
			
			thumbnail.setImageResource(0);
		}

		nameText.setText(user.getName());
		
		peerList.setAdapter(peerAdapter);
		
		// While connecting, the room callbacks set the title later.
		if (!roomManager.isConnecting()) {
				
			updateTitle();
		}

		return view;
	}
	
	@Override
	public void onStart() {

		super.onStart();

		getActivity().setTitle(R.string.np__tournament_loading_random_title);

		// Signs in again only after pause or back press cleared joined.
		if (!joined) {

			joined = true;

			roomManager.addListener(roomListener);
			roomManager.signIn(tournament);
		}
	}

	@Override
	final void logDisplay() {

		Analytics.logEvent("NPA_TOURNAMENT_LOADING_RANDOM_DISPLAY");
	}

	@Override
	final void handleBackPressed() {

		Analytics.logEvent("NPA_TOURNAMENT_LOADING_RANDOM_CANCELLED");
		
		Logger.logVerbose("disconnecting from current room.");
		
		// Stops callbacks and cancels the sign-in; clearing joined makes the next onStart sign in
		// again.
		roomManager.removeListener(roomListener);
		roomManager.cancelSignIn(true);
		joined = false;
	}

	@Override
	final ScreenType getTrackingType() {
		
		return ScreenType.TournamentLoadingRandom;
	}
	
	@Override
	public void pause() {
		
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

		this.listener = (TournamentLoadingListener) listener;
	}
	
	@Override
	protected void clearListener() {

		this.listener = null;
	}
	
	@Override
	protected void clearResources() {
		
		Logger.logVerbose("Random Loading - onNextpeerFragmentShouldClearResources");
		
		cancelCountdown();
		
		roomManager.removeListener(roomListener);
		// joined stays true, so onStart does not sign in again after the resources were released.
		roomManager.cancelSignIn(false);
		joined = true;
	}
	
	@Override
	public void onDialogDismissed(BaseDialogFragment dialog) {
		
		if (listener != null) {
			
			listener.onErrorDismissed();
		}
	}
	
	private void cancelCountdown() {
		
		if (countDownTimer != null) {
			
			countDownTimer.cancel();
			countDownTimer = null;
			
			progressText.setText("");
		}
	}
	
	private void updateTitle() {
		
		// The service count includes the local user: 4 players give 3 and the plural text, 2 give
		// the singular text, and 1 or 0 give 0 or -1, both shown as the zero text.
		final int count = roomManager.getPlayerCount() - 1;
		final String title;
		
		if (count <= 0) {
			
			title = getStringSafe(R.string.np__tournament_loading_random_loading_bar_title_zero);
			
		} else if (count == 1) {
			
			title = getStringSafe(R.string.np__tournament_loading_random_loading_bar_title_one);
			
		} else { 
			
			title = getStringSafe(R.string.np__tournament_loading_random_loading_bar_title_many, count);
		}
		
		titleText.setText(title);
	}

	private String getStringSafe(int resId, Object... formatArgs) {
		
		String string = null;
		
		// Returns null when the fragment is detached, so the title is not read from missing
		// resources.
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

			// toSeconds truncates, so 9800 ms remaining shows 9.
			progressText.setText(String.format("%d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
		}
	}
	
	private final class PeerAdapter extends BaseAdapter {

		final LayoutInflater inflater;

		PeerAdapter() {

			// The inflater comes from the application context, so the adapter holds no reference
			// to the activity.
			this.inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return peers.size();
		}

		@Override
		public Object getItem(int position) {
			
			return peers.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The position doubles as the id, so ids shift when peers are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			// Recycled rows are reused, but their child views are looked up again on every bind.
			if (convertView == null) {

				view = inflater.inflate(R.layout.np__layout_listitem_tournament_loading_random_peer, parent, false);

			} else {

				view = convertView;
			}

			final ImageView thumbnail = (ImageView) view.findViewById(R.id.np__tournament_loading_random_peer_thumbnail);
			final TextView nameText = (TextView) view.findViewById(R.id.np__tournament_loading_random_peer_text_name);
			
			final NPTournamentPlayer player = (NPTournamentPlayer) getItem(position);
			
			nameText.setText(player.name);

			final String imageUrl = player.imageUrl;

			if (!TextUtils.isEmpty(imageUrl)) {

				UrlImageViewHelper.setUrlDrawable(thumbnail, imageUrl, R.drawable.np__ic_thumbnail_place_holder);

			} else {

				thumbnail.setImageResource(0);
			}

			return view;
		}
	}
	
	interface TournamentLoadingListener extends Callback {
		
		void onTournamentStarted();

		void onErrorDismissed();
	}
}
