package com.pelverix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelverix.android.facebook.LoginActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Nextpeer {
	
	/* Static members */
	private static Nextpeer instance = null;
	
	/* Members */
	private Context context = null;
	private NextpeerSettings settings = null;
	private boolean tournamentRunning = false, tournamentEnded;
	private final NextpeerListener listener;
	private final String gameKey;
	private boolean sessionStarted = false;
	private boolean facebookLoginAvailable = false;
	private Bundle pendingBundle = null;
	private Handler mainHandler = null;
	
	private final TournamentListener tournamentEventListener = new TournamentListener() {
		@Override
		public void onEncounterError(String error) {
			// Errors outside a running tournament are ignored. Only a running tournament closes
			// the activity.
			if (!tournamentRunning) {
				return;
			}
			NextpeerActivity.showTournamentError(getInstance().getContext());
		}
		
		@Override
		public void onDisconnectFromServer() {
			if (!tournamentRunning) {
				return;
			}
			NextpeerActivity.showTournamentError(getInstance().getContext());
		}
		
		@Override
		public void onTournamentStart(int clock, int timeout) {
			// Set before any of the early returns below. Error and disconnect callbacks therefore
			// close the activity even when the start data could not be built.
			tournamentRunning = true;
			TournamentService service = TournamentService.getInstance();
			if (null == service) {
				return;
			}
			Tournament tournament = service.getTournament();
			if (null == tournament) {
				return;
			}
			EntrypointManager em = EntrypointManager.getInstance();
			if (null == em) {
				return;
			}
			PlayerSession profile = em.getProfile();
			if (null == profile) {
				return;
			}
			profile.refresh();
	    	NextpeerTournamentPlayer currentPlayer = Nextpeer.getCurrentPlayerDetails();
			Collection<NPTournamentPlayer> players = service.getPlayers();
			List<NextpeerTournamentPlayer> participants = new ArrayList<NextpeerTournamentPlayer>();
			// Everyone except the local player, matched by user id. TextUtils.equals treats two
			// null ids as equal.
			for (NPTournamentPlayer player : players) {
				if (!TextUtils.equals(player.getUserId(), currentPlayer.playerId)) {
					participants.add(new NextpeerTournamentPlayer(player.getUserId(), player.name, player.imageUrl, player.recording));
				}
			}
			
			NextpeerTournamentStartData tsd = 
				new NextpeerTournamentStartData(
						tournament.getPublicId(), 
						tournament.getName(), 
						clock, 
						timeout, 
						tournament.getTypeId() == Tournament.TournamentItemType.NPTournamentItemTypeGameControlled.getValue(), 
						currentPlayer, 
						participants, 
						service.getPlayerCount());
			// Reset for each new tournament so reportForfeitForCurrentTournament works again.
			tournamentEnded = false;
			getListener().onTournamentStart(tsd);
		}
		
		@Override
		public void onReportedTournamentEnd() {
			// Cleared first, so an error or disconnect arriving during the end flow does not close
			// the activity.
			tournamentRunning = false;
			TournamentService service = TournamentService.getInstance();
			if (null == service) {
				return;
			}
			Tournament tournament = service.getTournament();
			if (null == tournament) {
				return;
			}
			EntrypointManager em = EntrypointManager.getInstance();
			if (null == em) {
				return;
			}
			PlayerSession profile = em.getProfile();
			if (null == profile) {
				return;
			}
			int playerCount = service.getPlayerCount();
			
	    	NextpeerTournamentPlayer currentPlayer = Nextpeer.getCurrentPlayerDetails();
			Collection<NPTournamentPlayer> players = service.getPlayers();
			List<NextpeerTournamentPlayer> participants = new ArrayList<NextpeerTournamentPlayer>();
			for (NPTournamentPlayer player : players) {
				if (!TextUtils.equals(player.getUserId(), currentPlayer.playerId)) {
					participants.add(new NextpeerTournamentPlayer(player.getUserId(), player.name, player.imageUrl, player.recording));
				}
			}
			NextpeerTournamentEndData ted = new NextpeerTournamentEndData(tournament.getPublicId(), currentPlayer, participants, playerCount);
			// Set before the listener runs, so a forfeit reported from inside onTournamentEnd is
			// ignored.
			tournamentEnded = true;
			getListener().onTournamentEnd(ted);
			
			// The activity is shown only after the game has received the end data. The profile is
			// refreshed last.
			NextpeerActivity.showAfterTournamentEnd(getInstance().getContext());
			profile.refresh();
		}
		
		@Override
		public void onReceiveTournamentUpdate(NextpeerTournamentCustomMessage reliableInfo) {
			getListener().onReceiveTournamentCustomMessage(reliableInfo);
		}
		
		@Override
		public void onReceiveUnreliableTournamentUpdate(NextpeerTournamentCustomMessage unreliableInfo) {
			getListener().onReceiveUnreliableTournamentCustomMessage(unreliableInfo);
		}
		
		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo statusInfo) {
			getListener().onReceiveTournamentStatus(statusInfo);
		}
	};
	
	/* Public static methods */

	/**
	 * 	Initializes the Nextpeer SDK library.
	 *
	 *
	 *	@param context Android context for initializing Nextpeer SDK
	 *	@param gameKey The game key provided when registering at Nextpeer.
     *  @param listener Calls that can be sent from Nextpeer to the client
	 */
	public static final void initialize(Context context, String gameKey, NextpeerListener listener) {
		initialize(context, gameKey, listener, null);
	}
	
	
	/**
	 * 	Initializes the Nextpeer SDK library.
	 *
	 *
	 *	@param context Android context for initializing Nextpeer SDK
	 *	@param gameKey The game key provided when registering at Nextpeer.
     *  @param listener Calls that can be sent from Nextpeer to the client
     *  @param settings The initial dashboard settings
	 */
	public static final void initialize(Context context, String gameKey, NextpeerListener listener, NextpeerSettings settings) {
		// A second call keeps the first instance and its arguments. The new arguments are not even
		// validated.
		if (null != instance) {
			Log.w("Nextpeer", "Warning: Nextpeer already initialized");
			return;
		}
		if (null == context) {
			throw new IllegalArgumentException("context cannot be null");
		}
		if (TextUtils.isEmpty(gameKey)) {
			throw new IllegalArgumentException("gameKey cannot be null or empty");
		}
		if (null == listener) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		PackageManager pm = context.getPackageManager();
		// Checked once, at initialization, by the app's own package name. A missing INTERNET
		// permission fails fast instead of on the first request.
		if (PackageManager.PERMISSION_GRANTED != pm.checkPermission("android.permission.INTERNET", context.getPackageName())) {
			throw new IllegalStateException("Nextpeer requires internet connection. Your AndroidManifest.xml file should include 'android.permission.INTERNET' permission");
		}
		
		// Initialize Nextpeer
		instance = new Nextpeer(context, gameKey, listener, settings);
	}
	
	
	/**
	 * 	Get Nextpeer sdk build version number
	 *
	 *
	 *	@return Nextpeer sdk version
	 */
	public static final String getNextpeerVersion() {
		return "1.3.9";
	}

	
	/**
	 * 	Determines whether or not Nextpeer was initialized
	 *
	 *
	 *	@return true if Nextpeer was initialized, otherwise false
	 */
	public static final boolean isNextpeerInitialized() {
		if (null != instance) {
			return true;
		}
		return false;
	}

	
	/**
	 * 	Informs Nextpeer that the user opened the game.
	 * Initializes the Nextpeer subsystems on the first call and performs a pending Nextpeer action, if any.
	 *
	 *	@note You must call this method in your activity.onStart() method.
	 */
	public static final void onStart() {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		// Checked again under the lock so only one caller runs initializeSubsystems. The flag is
		// set before the call, so if initialization throws, it is not retried on a later call.
		if (!instance.sessionStarted) {
			synchronized (instance) {
				if (!instance.sessionStarted) {
					instance.sessionStarted = true;
					instance.initializeSubsystems();
				}
			}
		}
		Nextpeer nextpeer = getInstance();
		// Perform a pending Nextpeer action
		if (null != nextpeer.pendingBundle) {
			if (null == nextpeer.mainHandler) {
				// Created once and reused by later onStart calls.
				nextpeer.mainHandler = new Handler(Looper.getMainLooper());
			}
			
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					// Checked again when the runnable runs, because launch() or
					// consumePendingBundle() may have cleared the bundle during the delay. A
					// cleared bundle means nothing is launched.
					if (null != instance.pendingBundle) {
						TournamentService service = TournamentService.getInstance();
						if (service.isActive()) {
							service.cancelSignIn(true);
						}
						Context context = getInstance().getContext();
						NextpeerActivity.launchPending(context);
					}
				}
			};
			nextpeer.mainHandler.postDelayed(runnable, 500);
		}
	}
	
	/**
     *  Launches the Nextpeer user interface.
     *  
	 * @note If Nextpeer.onStart was not called yet, the Nextpeer subsystems are initialized here and a warning is logged
     */
	public static final void launch() {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		
		if (!instance.sessionStarted) {
			synchronized (instance) {
				if (!instance.sessionStarted) {
					instance.sessionStarted = true;
					instance.initializeSubsystems();
					Log.w("Nextpeer", "Warning: You should place a call to Nextpeer.onStart in your Activity.onStart method");
				}
			}
		}
		
		TournamentService service = TournamentService.getInstance();
		if (service.isActive()) {
			service.cancelSignIn(true);
		}
		
		// Cleared so that a delayed pending action queued by onStart does not open a second screen
		// after the dashboard.
		instance.pendingBundle = null;
		
        // Launches tournaments activity
        NextpeerActivity.launchDashboard(instance.context);
        
        Analytics.logEvent("NPA_NEXTPEER_LAUNCHED_DASHBOARD");
	}
	
	
	public static final boolean isNextpeerSupported() {
		// API level 8 is the minimum. The constructor uses the same threshold when choosing the
		// application context.
		if (Build.VERSION.SDK_INT >= 8) {
			return true;
		}
		return false;
	}

	
	/**
	 * 	Report current player state to Nextpeer.
	 *
	 *
	 *	@param time The player's current score (must not be negative).
	 */
	public static final void reportScoreForCurrentTournament(int time) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		// Zero is accepted. Only negative values throw, and they are logged first.
		if (time < 0) {
			Log.e("Nextpeer", "ERROR: [Nextpeer reportScoreForCurrentTournament] score must be a positive number");
			throw new IllegalArgumentException("score cannot be negative");
		}
		
		TournamentService service = TournamentService.getInstance();
		// Without a tournament service, the score is dropped silently.
		if (null == service) {
			return;
		}
		service.sendScore(time);
	}

	
	/**
	 * 	This method should be used only in controlled tournaments in order to submit the player's time or score.
	 *
	 *
	 *	@param playerScore The player's time or score (must not be negative).
	 */
	public static final void reportControlledTournamentOverWithScore(int playerScore) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		if (playerScore < 0) {
			Log.e("Nextpeer", "ERROR: [Nextpeer reportControlledTournamentOverWithScore] score must be a positive number");
			throw new IllegalArgumentException("score cannot be negative");
		}
		
		TournamentService service = TournamentService.getInstance();
		if (null == service) {
			return;
		}

		// Cleared before the request, so errors or a disconnect after a game-controlled end no
		// longer close the activity.
		instance.tournamentRunning = false;
		service.reportControlledTournamentOver(playerScore);
	}

	
	/**
	 * 	Report that the local player abandons the tournament in order to stop updates that the player
     *  might receive during the on going tournament play.
	 * An example scenario for forefeit is if the the player enter game mode outside of the tournament game mode.
	 */
	public static final void reportForfeitForCurrentTournament() {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		TournamentService service = TournamentService.getInstance();
		if (null == service) {
			return;
		}
		// A tournament already reported as ended cannot be forfeited. Its ranking toast is not
		// dismissed either.
		if (getInstance().tournamentEnded) {
			Logger.logInfo("Tournament reported already on end, cannot forfeit ended tournament");
			return;
		}
		
		RankingDisplay rankingDisplay = RankingDisplay.getInstance();
		// The ranking display is dismissed even when the service is inactive. The running flag is
		// cleared only for an active service.
		rankingDisplay.dismiss();
		
		if (!service.isActive()) {
			return;
		}
		
		instance.tournamentRunning = false;
		service.cancelSignIn(true);
	}
	
	
	/**
	 * Nextpeer communication with other players during a tournament run
	 *
	 *	@param data Array of bytes which contain message that would be sent to users on the same tournament.
	 */
	public static final void pushDataToOtherPlayers(byte[] data) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		// Null and zero-length arrays are both rejected. When the service is missing, data is
		// dropped without error.
		if (null == data || 0 == data.length) {
			Log.e("Nextpeer", "ERROR: [Nextpeer pushDataToOtherPlayers] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}
		TournamentService service = TournamentService.getInstance();
		if (null == service) {
			return;
		}
		service.sendReliableBytes(data);
	}
	
	
	/**
	 * Nextpeer unreliable communication with other players during a tournament run 
	 *
	 *	@param data Array of bytes which contain message that would be sent to users on the same tournament.
	 */
	public static final void unreliablePushDataToOtherPlayers(byte[] data) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		if (null == data || 0 == data.length) {
			Log.e("Nextpeer", "ERROR: [Nextpeer unreliablePushDataToOtherPlayers] data must have content");
			throw new IllegalArgumentException("data cannot be empty");
		}
		TournamentService service = TournamentService.getInstance();
		if (null == service) {
			return;
		}
		service.sendUnreliableBytes(data);
	}
	
	/**
	 * Gets whether Nextpeer is ready for the given player identified with @userId
	 *
	 * @return true if Nextpeer is ready for the given player, or false otherwise
	 */
	private static final boolean isReadyForUser(String userId) {
		// Throws when not initialized or when the id is empty. Returns false only when the
		// tournament service is missing, and the callers then send nothing.
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		if (TextUtils.isEmpty(userId)) {
			throw new IllegalArgumentException("userId cannot be empty or null");
		}
		TournamentService service = TournamentService.getInstance();
		if (null == service) {
			return false;
		}
		return true;
	}

	/**
     * Sends a message to the player that instructs her to update his game score
     * 
	 * @param userId user id
     * @param gameScore new game score
     */
    public static final void requestRecordingControlScoreModifier(String userId, int gameScore) {
    	if (isReadyForUser(userId)) {
    		TournamentService.getInstance().modifyRecordingScore(userId, gameScore);
    	}
    }

    /**
     * Sends a message to the player that instructs her to pause recording
     * 
     * @param userId user id
     */
    public static final void requestRecordingControlPauseRecording(String userId) {
    	if (isReadyForUser(userId)) {
        	TournamentService.getInstance().pauseRecording(userId);
    	}
    }
    
    /**
     * Sends a message to the player that instructs her to resume recording
     * 
     * @param userId user id
     */
    public static final void requestRecordingControlResumeRecording(String userId) {
    	if (isReadyForUser(userId)) {
        	TournamentService.getInstance().resumeRecording(userId);
    	}
    }
    
    /**
     * Sends a message to the player that instructs her to stop recording
     * 
     * @param userId user id
     */
    public static final void requestRecordingControlStopRecording(String userId) {
    	if (isReadyForUser(userId)) {
        	TournamentService.getInstance().stopRecording(userId);
    	}
    }
    
    /**
     * Sends a message to the player that instructs her to rewind the recording by a given time delta
     * 
     * @param userId user id
     * @param timeDelta time to retreat (must not be negative)
     */
    public static final void requestRecordingControlRewindRecording(String userId, int timeDelta) {
    	// The delta is validated before isReadyForUser, so a negative delta throws
    	// IllegalArgumentException even when Nextpeer is not initialized.
    	if (timeDelta < 0) {
    		throw new IllegalArgumentException("timeDelta cannot be negative");
    	}
    	if (isReadyForUser(userId)) {
        	TournamentService.getInstance().rewindRecording(userId, timeDelta);	
    	}
    }
    
    /**
     * Sends a message to the player that instructs her to fast forward the recording by a given time delta
     * 
     * @param userId user id
     * @param timeDelta time to advance (must not be negative)
     */
    public static final void requestRecordingControlFastForwardRecording(String userId, int timeDelta) {
    	if (timeDelta < 0) {
    		throw new IllegalArgumentException("timeDelta cannot be negative");
    	}
    	if (isReadyForUser(userId)) {
        	TournamentService.getInstance().fastForwardRecording(userId, timeDelta);
    	}
    }
    
    /**
     * Check if the current user is in on going tournament.
	 *
	 * @return true if the user is in on going tournament, otherwise false
	 */
	public static final boolean isCurrentlyInTournament() {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		TournamentService service = TournamentService.getInstance();
		if (null == service) {
			return false;
		}
		return service.isStarted();
	}

	
	/**
	 * 	Check how much time left for current running tournament
	 *
	 *
	 *	@return time left for current running tournament, or 0 if the tournament service is not available
	 */
	public static final int timeLeftForTournament() {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		TournamentService service = TournamentService.getInstance();
		if (null == service) {
			// A missing service and an expired tournament both yield 0.
			return 0;
		}
		return service.getRemainingTime();
	}
    
	
    /**
     * Gets the player details
     * 
     * @return if the player is known to Nextpeer then a valid instance of NextpeerTournamentPlayer will be returned, otherwise null.
     */
	public static final NextpeerTournamentPlayer getCurrentPlayerDetails() {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		EntrypointManager em = EntrypointManager.getInstance();
		if (null == em) {
			return null;
		}
		PlayerSession profile = em.getProfile();
		if (null == profile) {
			return null;
		}
    	// The local player's details always carry false for recording.
    	return new NextpeerTournamentPlayer(profile.profileInfo.userId, profile.profileInfo.getName(), profile.profileInfo.getImageUrl(), false);
	}
	

	/**
	 * Enables ranking display toast pop-up.
	 * if not enabled, Nextpeer will not report rankings on local player as toast.
	 * @param enable Enable display
	 */
	public static final void enableRankingDisplay(boolean enable) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}

		RankingDisplay rankingDisplay = RankingDisplay.getInstance();
		// RankingDisplay is created in initializeSubsystems, so null means neither onStart nor
		// launch has run yet.
		if (null == rankingDisplay) {
			throw new IllegalStateException("Nextpeer onStart wasn't called");
		}
		rankingDisplay.setEnabled(enable);
	}
    
    
    /**
     * Notifies Nextpeer that the player changed her name.
     * 
     * @param playerName player name
     */
	public static final void changeCurrentPlayerName(String playerName) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		// Trimmed before the manager check. A name that is blank after trimming is ignored without
		// error.
		playerName = playerName.trim();
		EntrypointManager em = EntrypointManager.getInstance();
		if (null == em) {
			throw new IllegalStateException("Nextpeer onStart wasn't called");
		}
		if (TextUtils.isEmpty(playerName)) {
			return;
		}
		// Stored in prefs before the live profile is updated, so the name persists even when no
		// profile exists yet.
		em.prefs.setPlayerName(playerName);
		PlayerSession profile = em.getProfile();
		if (null != profile) {
			profile.setName(playerName);
		}
	}
    
    
    /**
     * Notifies Nextpeer that the player changed her avatar url.
     * 
     * @param avatarUrl player avatar url
     */
	public static final void changeCurrentPlayerAvatarUrl(String avatarUrl) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		avatarUrl = avatarUrl.trim();
		EntrypointManager em = EntrypointManager.getInstance();
		if (null == em) {
			throw new IllegalStateException("Nextpeer onStart wasn't called");
		}
		if (TextUtils.isEmpty(avatarUrl)) {
			return;
		}
		// Stored in prefs first, so the URL persists even when no profile exists yet.
		em.prefs.setAvatarUrl(avatarUrl);
		PlayerSession profile = em.getProfile();
		if (null != profile) {
			profile.setImageUrl(avatarUrl);
		}
	}

	
	/**
	 * Set Nextpeer settings from an instance of NextpeerSettings class
	 * 
	 * @param settings Nextpeer settings as a NextpeerSettings object
	 */
	public static final void setNextpeerSettings(NextpeerSettings settings) {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		if (null == settings) {
			throw new IllegalArgumentException("settings cannot be null");
		}
		// Replaces the settings object given at initialize or the default one. Null is never
		// stored.
		instance.settings = settings;
	}
	
	
	/**
	 * Get Nextpeer settings as a NextpeerSettings object
	 * 
	 * @return Nextpeer settings as a NextpeerSettings object
	 */
	public static final NextpeerSettings getNextpeerSettings() {
		if (!isNextpeerInitialized()) {
			throw new IllegalStateException("Nextpeer is not initialized");
		}
		return instance.settings;
	}
	
	
	/* Protected methods */
	protected static Nextpeer getInstance() {
		return instance;
	}
	
	protected final Context getContext() {
		return context;
	}
	
	protected final NextpeerListener getListener() {
		return listener;
	}
	
	protected final void notifyAppear() {
		listener.onNextpeerAppear();
	}
	
	protected final void notifyDisappear() {
		listener.onNextpeerDisappear();
	}
	
	/**
	 * Order matters: the end event is logged before the flush, so it is sent with this session.
	 * The game is told to resume only after sign-in is cancelled.
	 */
	protected final void endSession() {
		Analytics.logEvent("NPA_NEXTPEER_SESSION_ENDED");
		TournamentService service = TournamentService.getInstance();
		if (null != service) {
			service.cancelSignIn(true);
		}
		Analytics.flush();
		listener.onNextpeerReturnToGame();
	}
	
	protected final NextpeerSettings getSettings() {
		return settings;
	}
	
	protected final boolean isFacebookLoginAvailable() {
		return facebookLoginAvailable;
	}
	
	/**
	 * Clears Facebook cookies, resets sync and signs out of the session. It then refreshes the
	 * profile to reflect the signed-out state and stops the push service.
	 */
	protected final void logout() {
		SessionManager sm = SessionManager.getInstance();
		if (null == sm) {
			Logger.logError("Could not destroy the local credentials - the credentails instanse is not available");
			return;
		}
		
		FacebookCookieStore.clearCookies(context);
		
		SyncManager.getInstance().reset();
		
		sm.logout();
		
		EntrypointManager em = EntrypointManager.getInstance();
		if (null != em) {
			PlayerSession profile = em.getProfile();
			if (null != profile) {
				profile.refresh();
			}
		}
		
		NextpeerPushService.stopService(context);
	}
	
	protected final void onAccountTypeChanged(SessionManager.AccountType accountType) {
		// Only a switch to a Facebook account starts the push service, and only when Facebook
		// login was found available.
		if (accountType == SessionManager.AccountType.UserAccountTypeFacebook) {
			
			restartPushServiceIfNeeded();
			
		}
	}
	
	private void restartPushServiceIfNeeded() {
		if (facebookLoginAvailable) {
			NextpeerPushService.startService(this.context);
			
		}
	}
	
	protected final void setPendingBundle(Bundle bundle) {
		pendingBundle = bundle;
	}
	
	/**
	 * Hands the bundle over once. A second call returns null until setPendingBundle is called
	 * again.
	 */
	protected final Bundle consumePendingBundle() {
		Bundle bundle = pendingBundle;
		pendingBundle = null;
		return bundle;
	}
	
	/* Private methods */
	private Nextpeer(Context context, String gameKey, NextpeerListener listener, NextpeerSettings settings) {
		// Should only operate off of application contexts
		boolean isMocked = context.getClass().getName().equals("android.test.RenamingDelegatingContext");
		// The application context keeps the singleton from holding an Activity. A
		// RenamingDelegatingContext, or an SDK below 8, keeps the given context as is.
		this.context = (isMocked || ClientType.sdkVersion < 8) ? context : context.getApplicationContext();
		// Initialize to default settings
		if (null != settings) {
			this.settings = settings;
		}
		else {
			// Without explicit settings, a default NextpeerSettings is used, so getSettings never
			// returns null.
			this.settings = new NextpeerSettings();
		}
		this.gameKey = gameKey;
		this.listener = listener;
        
        // Application info is set up here with the chosen context, before any subsystem exists.
        AppInfo.initialize(this.context, this.gameKey);
		Log.v("Nextpeer", "Using Nextpeer version "+ getNextpeerVersion() + ". "+ ClientType.getDeviceInfo());
	}

	
	/**
	 * Runs once per process, from onStart or launch. Logging is configured first so the later
	 * steps can log.
	 */
	private void initializeSubsystems() {
		/* Before anything - should we enable logging? Apply it */
		Logger.loadLoggingEnabled();
		
		// Check if facebook login is avaialble
		facebookLoginAvailable = false;
		// Facebook login needs three things: the Facebook app installed, NextpeerPushService
		// declared, and LoginActivity declared. Each missing piece is logged and leaves
		// facebookLoginAvailable false.
		if (FacebookCookieStore.isFacebookAppInstalled()) {
			// Check that NextpeerPushService is present
			boolean hasPushService;
			{
				Context context = this.context;
				Intent i = new Intent();
				i.setClass(context, NextpeerPushService.class);
				// resolveService returns null when the service is not declared in the manifest.
				ResolveInfo ri = context.getPackageManager().resolveService(i, 0);
				hasPushService = (null != ri);
			}
			if (hasPushService) {
				// Check that Facebook's LoginActivity is declared in the manifest
				boolean hasFacebookLoginActivity;
				{
					Context context = this.context;
					Intent i = new Intent();
					i.setClass(context, LoginActivity.class);
					// resolveActivity returns null when the activity is not declared in the
					// manifest.
					ResolveInfo ri = context.getPackageManager().resolveActivity(i, 0);
					hasFacebookLoginActivity = (null != ri);
				}
				if (hasFacebookLoginActivity) {
					facebookLoginAvailable = true;
				}
				else {
					Log.w("Nextpeer", "Facebook's LoginActivity is not declared as an activity in AndroidManifest.xml");
				}
			}
			else {
				Log.w("Nextpeer", "NextpeerPushService is not declared as an service in AndroidManifest.xml");
			}
		}
		else {
			Logger.logWarning("Could not find Facebook application on device. Nextpeer supports FB SSO only");
		}
		
		/* Setup analytics subsystem */
		Analytics.initialize(this.context.getPackageName());
		
		/* Setup request subsystem */
		RequestManager.initialize(this.context);
		
		/* Setup the Session Manager */
		SessionManager.initialize();

		/* Setup the Entrypoint Manager */
		EntrypointManager.initialize();

		/* Prepare the tournament subsystem */
		TournamentService.initialize();
		
		/* Prepare the sync manager */
		SyncManager.initialize();
		
		// Should start service?
		SessionManager sm = SessionManager.getInstance();
		// Runs after SessionManager.initialize, because the account type is read from it. The push
		// service starts only for a Facebook account with Facebook login available.
		if (null != sm) {
			if (sm.getAccountType() == SessionManager.AccountType.UserAccountTypeFacebook) {
				restartPushServiceIfNeeded();
			}
		}
		
		// Initialize ranking subsystem
		RankingDisplay.initialize(this.context);
		
		// Start the startup subsystem
		Startup.begin();
		
		// ready the module
		// The listener is registered after TournamentService.initialize, which creates the service
		// it is added to.
		TournamentService service = TournamentService.getInstance();
		service.addListener(tournamentEventListener);
		
		boolean firstInit = false;
		// Only on runs after the first are earlier queued events flushed. The first run logs both
		// the init and the first-time init events.
		if (!ClientType.isFirstRun()) {
			Analytics.flush();
		}
		else {
			firstInit = true;
		}
		Analytics.logEvent("NPA_NEXTPEER_INIT");
		if (firstInit) {
			Analytics.logEvent("NPA_NEXTPEER_FIRST_TIME_INIT");
		}
	}
}
