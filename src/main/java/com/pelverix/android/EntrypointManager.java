package com.pelverix.android;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches and caches the Nextpeer user profile
 */
final class EntrypointManager {

    /**
     * The instance
     */
    private static EntrypointManager instance = null;

    /**
     * @return The instance
     */
    public static EntrypointManager getInstance() {
        // Returns null until initialize has run.
        return instance;
    }

    /**
     * Initializes the instance
     */
    public static void initialize() {
        if (instance != null) {
            return;
        }
        instance = new EntrypointManager();
    }

    /**
     * Whether the manager is fetching the profile
     */
    private volatile boolean fetching = false;
    
    /**
     * The currently fetched user profile
     */
    private PlayerSession profile = null;
    
    /**
     * An active request to the server for fetching the user profile
     */
    private PendingRequest pendingRequest = null;
    
    /**
     * Holds listeners that interact with the manager
     */
    private final ListenerList<ProfileListener> profileListeners = new ListenerList<ProfileListener>();
    
    /**
     * Holds information that will be initialized to the user's profile when fetched.
     */
    public final PreferenceStore prefs;
    
    /**
     * Constructor
     */
    private EntrypointManager() {
        this.prefs = new PreferenceStore();
    }
    
    /**
     * @return Whether a profile fetch is currently in progress.
     */
    public final boolean isBusy() {
        return this.fetching || this.pendingRequest != null;
    }
    
    /**
     * @return The user's profile that has been fetched. 
     * Will return {@code null} if there is a fetch in progress at the moment or no fetch has been made yet
     */
    public final PlayerSession getProfile() {
        // Returns null while busy, even if an earlier profile is still held.
        if (this.isBusy()) {
            return null;
        }
        return this.profile;
    }
    
    /**
     * Adds a listener 
     */
    public final void addProfileListener(final ProfileListener listener) {
        this.profileListeners.add(listener);
    }
    
    /**
     * Removes a listener
     */
    public final void removeProfileListener(final ProfileListener listener) {
        this.profileListeners.remove(listener);
    }
    
    /**
     * Fetches the user profile or checks its validity if a profile already exists
     * @param forceFetch Whether to force a new fetch even if the current profile exists
     */
    public final void fetchProfile(boolean forceFetch) {
		if (this.isBusy()) {
			return;
		}
		
		// Without forceFetch, a held profile that is not stale is reused. Listeners are notified
		// at once and no request is sent.
		if (!forceFetch && (!(this.getProfile() == null || this.getProfile().isStale()))) {
			// Already have a profile - just proceed
			this.onProfileFetched();
			return;
		}
		
		this.fetching = true;

        String nextpeerPlayerName = this.prefs.getPlayerName();
        String nextpeerAvatarUrl = this.prefs.getAvatarUrl();
        
        InteractionState interactionState = this.prefs.getLastInteractionState();

        // True when either a name or an avatar was set locally; both values go out with the
        // request.
        final boolean profileExists = !TextUtils.isEmpty(nextpeerPlayerName)
                                      || !TextUtils.isEmpty(nextpeerAvatarUrl);

		final EntrypointManager self = this;
		this.pendingRequest = RequestManager.getInstance().fetchEntrypoint(nextpeerPlayerName, nextpeerAvatarUrl, interactionState, new RequestCallback() {
			
		    @Override
			public void onSuccess(String response) {
				final PlayerSession result = self.parseProfile(response);
				if (result == null || !result.isValid()) {
					Logger.logError("Entrypoint failed - could not parse the response content");
					self.onProfileFetchFailed();
				}
				else {
					// Filter out any tournaments that are unsupported
					boolean shouldReturnProfile = self.filterProfile(result);
					if (shouldReturnProfile) {
						// Handle the profile
                        Logger.logDebug("Entrypoint completed successfully");
                        self.profile = result;
                        // Once the locally set name and avatar have been sent and accepted, they
                        // are cleared so they are not sent again.
                        if (profileExists) {
                            // Reset the current data
                            self.prefs.setPlayerName(null);
                            self.prefs.setAvatarUrl(null);
                        }
                        else {
                            // Let the prefs override the fetched data if exists
                            String playerName = self.prefs.getPlayerName();
                            if (!TextUtils.isEmpty(playerName)) {
                                self.profile.setName(playerName);
                            }
                            String avatarUrl = self.prefs.getAvatarUrl();
                            if (!TextUtils.isEmpty(avatarUrl)) {
                                self.profile.setImageUrl(avatarUrl);
                            }

                        }
						self.onProfileFetched();
					}
					else {
						// No supported tournaments
						Logger.logError("Entrypoint failed - could not parse the response content");
						self.onProfileFetchFailed();
					}
				}
				self.pendingRequest = null;
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				Logger.logError("Entrypoint failed with error " + error + " and content string is: " + content);
				self.onProfileFetchFailed();
			}
			
			@Override
			public void onHeld() {
				Logger.logDebug("Entrypoint held - should reauthenticate");

				// A held reply tells listeners to reauthenticate and then removes them. The held
				// profile stays unchanged.
				int i = self.profileListeners.size();
				while(i > 0) {
					--i;
					self.profileListeners.get(i).onShouldReauthenticate();
				}
				self.profileListeners.clear();
				self.pendingRequest = null;
				self.fetching = false;
			}
		});
    }
    
    /*
     * Cancels a pending fetch that is still in progress
     */
    public final void cancelFetch() {
        if (this.pendingRequest != null) {
            RequestManager.getInstance().cancel(this.pendingRequest);
        }
        this.pendingRequest = null;
        this.fetching = false;
    }
    
    /**
     * Called when the entrypoint call returns a positive response or if no response is fetched
     * and we're using cached data
     */
    private void onProfileFetched() {
		// Busy state is cleared first, because getProfile returns null while busy and listeners
		// call it.
		this.pendingRequest = null;
		this.fetching = false;
		
		// Update the static information
		Logger.setLoggingEnabled(this.profile.controller.isLoggingEnabled());
		this.prefs.setGameId(this.profile.controller.gameId);
		this.prefs.setCookies(this.profile.settings.cookies);
		this.prefs.setSharedKey(this.profile.settings.sharedKey);
		this.prefs.setAiPercentage(this.profile.settings.aiPercentage);
		this.prefs.setNextInteractionState(this.profile.controller.getNextInteractionState());
		
		// Make sure the user profile comes sorted by rating
		Comparator<PlayerSession.SessionController.PlayerEntry> comparator = new Comparator<PlayerSession.SessionController.PlayerEntry>() {
            @Override
            public int compare(PlayerSession.SessionController.PlayerEntry entry1, PlayerSession.SessionController.PlayerEntry entry2) {
                int rating1 = entry1.getRank();
                int rating2 = entry2.getRank();
                if (rating1 < rating2) {
                    return -1;
                }
                else if (rating1 > rating2) {
                    return 1;
                }
                else {
                    return 0;
                }
            }
        };
        // Sorts the profile's arrays in place.
        Arrays.sort(this.profile.controller.getPlayers(), comparator);
        Arrays.sort(this.profile.controller.getOpponents(), comparator);

		// Notify that the profile has been fetched successfully
		int i = this.profileListeners.size();
		while (i > 0) {
			--i;
			this.profileListeners.get(i).onFetchUserProfileSuccessfully(this.profile);
		}
		this.profileListeners.clear();
	}

	/**
	 * Notifies all listeners that fetching the profile has failed
	 */
	private void onProfileFetchFailed() {
		this.pendingRequest = null;
		this.fetching = false;

		int i = this.profileListeners.size();
		while (i > 0) {
			--i;
			this.profileListeners.get(i).onFetchUserProfileFailed();
		}
		this.profileListeners.clear();
	}
	
	/**
	 * Parses a user profile 
	 * @return The user profile or null if not valid
	 */
	private PlayerSession parseProfile(String jsonString) {
		try {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(NPTournamentMatchPlayer.class, new NPTournamentMatchPlayer.MatchPlayerDeserializer());
            return builder.create().fromJson(jsonString, PlayerSession.class);
		} catch (RuntimeException e) {
			Logger.logError("Entrypoint failed to parse profile with error: " + e);
			return null;
		}
	}

	/**
	 * Removes tournaments that the game does not support from the user's profile
     * @return Whether any supported tournament is left, hence the profile should be used.
	 */
	private boolean filterProfile(final PlayerSession playerSession) {
		if (playerSession == null) {
			return false;
		}

		final NextpeerListener listener = Nextpeer.getInstance().getListener();
		// With no listener no tournament can be checked, so the whole profile is rejected.
		if (listener == null) {
			return false;
		}

		List<Tournament> tournaments = playerSession.tournaments;
		Iterator<Tournament> iterator = tournaments.iterator();
		// Iterator.remove avoids ConcurrentModificationException. It shrinks the list the profile
		// itself holds.
		while (iterator.hasNext()) {
			Tournament tournament = iterator.next();
			if (!listener.onSupportsTournament(tournament.getPublicId())) {
				iterator.remove();
			}
		}

		// An empty list after filtering rejects the profile, and the error is logged both through
		// Logger and through Android Log.
		boolean hasTournaments = tournaments.size() > 0;
		if (!hasTournaments) {
			Logger.logError("UserProfile parse failed! NextpeerListener not supporting any of the given tournaments");
			Log.e("Nextpeer", "Failed to parse the user profile. NextpeerListener's onSupportsTournament method returned 'false' value to all available tournaments");
		}
		return hasTournaments;
	}
}
