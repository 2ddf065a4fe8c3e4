package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverix.android.facebook.Session;
import com.pelverix.android.facebook.internal.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Manages the current user's session.
 */
final class SessionManager {
	
	/**
	 * 
	 * Listener for session related events
	 *
	 */
	interface RegisterListener {
		
		/**
		 * Called when the user has been registered successfully
		 */
		public void onRegisterUserSuccessfully(Boolean newUser);
		
		/**
		 * Called when the user has failed to register
		 */
		public void onRegisterUserFailed();
		
	}

    /**
     * AccountType
     *
     */
    public enum AccountType {
        /**
         * Guest account type
         */
        UserAccountTypeGuest(0),

        /**
         * Facebook account type
         */
        UserAccountTypeFacebook(1);

        private int value;

        private AccountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the enum member whose value is equal to the given value
         * or NULL if that value does not match any of the enum members.
         */
        public static AccountType fromValue(int value) {
            for (AccountType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }
	
	/**
	 * Keeps track of registration status
	 */
	private volatile boolean registering;

    /**
     * {@link AccountType}
     */
    private AccountType accountType;

	
	/**
	 * Keeps track of any pending request of registering the user
	 */
	private PendingRequest pendingRequest;
	
	/**
	 * The currently registered user id
	 */
	private String userId;
	
	/**
	 * The user's current session token
	 */
	private String sessionToken;

	/**
	 * The user's social ID
	 */
	private String socialId;

	/**
	 * The user's social token
	 */
	private String socialToken;
	
	/**
	 * Holds currently registered listeners
	 */
	private final ListenerList<SessionManager.RegisterListener> registerListeners;

    /**
     * Lazily created FacebookCookieStore.
     */
    private FacebookCookieStore facebookCookieStore;
	
	/**
	 * Caches the credentials map until the credentials change
	 */
	private Map<String, String> credentialsCache;

    /**
     * Singleton instance.
     */
    private static SessionManager instance;

    /**
     * Returns null until initialize has run.
     */
    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Creates the singleton only once. Later calls keep the existing instance and the state it
     * loaded from preferences.
     */
    public static void initialize()
    {
        if(instance != null ) {
            return;
        }
        instance = new SessionManager();
    }

	/**
	 * @return Whether the session has missing credentials
	 */
	public final boolean isSessionMissing() {
		// A null or empty user id or token counts as no session.
		return TextUtils.isEmpty(userId) || TextUtils.isEmpty(sessionToken);
	}
	
	/**
	 * @return The session credentials as a map.
	 * Will return an empty map if any of the required fields is missing.
	 */
	public final Map<String, String> getCredentials() {
		// The cached map is returned as it is. Every path that changes the id, token, social
		// fields or account type must null credentialsCache, or callers keep getting the old
		// values.
		if (this.credentialsCache != null) {
			return this.credentialsCache;
		}
		
		// This empty map is not cached, so credentials saved later show up on the next call.
		if (this.isSessionMissing()) {
			return new HashMap<String, String>();
		}
		
		this.credentialsCache = new HashMap<String, String>();
		this.credentialsCache.put("userId", this.userId);
		this.credentialsCache.put("sessionToken", this.sessionToken);
		
		// accountType is always a member here. The constructor falls back to guest, and every
		// saveCredentials caller passes a constant or the current type.
		AccountType accountType = this.getAccountType();
		// The type is sent as its number, "0" for guest and "1" for Facebook.
		this.credentialsCache.put("accountType", String.valueOf(accountType.getValue()));
		if (accountType == AccountType.UserAccountTypeFacebook) {
			if (!TextUtils.isEmpty(this.socialToken)) {
				this.credentialsCache.put("socialToken", this.socialToken);
			}
			if (!TextUtils.isEmpty(this.socialId)) {
				this.credentialsCache.put("socialId", this.socialId);
			}
            // For Facebook this repeats the same value, "1".
            this.credentialsCache.put("socialAccountType", String.valueOf(accountType.getValue()));

            final Context context = Nextpeer.getInstance().getContext();

            final Map<String, Object> socialCredentials = new HashMap<String, Object>();
            socialCredentials.put("sdk_version", "3.5.2");
            // Reuses the active Facebook session, or creates one and makes it active, so the token
            // and expiration below come from a session object.
            Session session = Session.getActiveSession();
            if (session == null) {
                session = new Session(context);
                Session.setActiveSession(session);
            }
            if (session != null) {
                // "kk" prints hours 1 to 24, so midnight appears as 24. Locale.US keeps the digits
                // ASCII on any device. The same string is used for the cookie lookup and sent as
                // "expiration".
                final String facebookExpiration = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss ZZ", Locale.US).format(session.getExpirationDate());
                final ArrayList<String> cookies = Utility.getFacebookCookies(context, facebookExpiration);
                // A null cookie list is sent as an empty list, so the "cookies" key is always
                // present.
                if (cookies == null) {
                    socialCredentials.put("cookies", new ArrayList<String>());
                } else {
                    socialCredentials.put("cookies", cookies);
                }
                socialCredentials.put("access_token", session.getAccessToken());
                socialCredentials.put("expiration", facebookExpiration);
            }
            final String encodedSocialCredentials = new Gson().toJson(socialCredentials);
            this.credentialsCache.put("socialCredentials", encodedSocialCredentials);
		}
		
		return this.credentialsCache;
	}
	
	/**
     * Registers the user currently logged in, using the given profile credentials
	 * @param userUuid The Nextpeer user's uuid.
	 * @param sessionToken The Nextpeer user's session token.
     */
    public final void loginGuest(final String userUuid, final String sessionToken) {
		// Ignored while a registration is in progress, and no listener is told about the ignored
		// call.
		if (this.isRegistering()) {
			return;
		}
		
		// Kept true until notifyRegistered clears it, so isRegistering reports this synchronous
		// login as busy.
		this.registering = true;

        this.saveCredentials(userUuid, sessionToken, AccountType.UserAccountTypeGuest);

        Nextpeer.getInstance().onAccountTypeChanged(AccountType.UserAccountTypeGuest);

        // Always false here, because the credentials come from the caller rather than from a new
        // server account.
        this.notifyRegistered(false);
        Logger.logDebug("User login completed");
	}
	
	/**
	 * Registers the current user with the Nextpeer servers.
	 */
	public final void registerGuest() {
		if (this.isRegistering()) {
			return;
		}
		
		this.registering = true;
		
		// Clears stored credentials and Facebook cookies before the request is sent. A failed
		// registration therefore leaves no session at all.
		this.logout(); // Clear everything first

		final SessionManager self = this;
		// The handle is kept so that cancelRegistration can cancel the request and isRegistering
		// stays true until a reply arrives.
		this.pendingRequest = RequestManager.getInstance().register(new RequestCallback() {
			
			@Override
			public void onSuccess(String response) {
				try {
					JsonElement parsed = JsonParser.parseString(response);
					if (parsed instanceof JsonObject) {
						JsonObject json = parsed.getAsJsonObject();
						// Only the number 1 marks a new user; any other value means an existing
						// one.
						final Boolean newUser = json.get("isNew").getAsInt() == 1;
						// Credentials are saved before listeners run, so listeners already see the
						// new id and token.
						self.saveCredentials(json.get("userUuid").getAsString(), json.get("sessionToken").getAsString(), AccountType.UserAccountTypeGuest);
                        Nextpeer.getInstance().onAccountTypeChanged(AccountType.UserAccountTypeGuest);
						self.notifyRegistered(newUser);
						Logger.logDebug("User registration completed");
					}
					else {
                        Logger.logError("User registration failed due to JSON parse problem");
						self.notifyRegisterFailed();
					}
				} catch (Exception e) {
					Logger.logError("User registration failed due to JSON parse error " + e);
					self.notifyRegisterFailed();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				Logger.logError("User registration failed with error " + error);
                self.notifyRegisterFailed();
			}
		});
		
	}
	
	/**
	 * Notifies all listeners about a registration event
	 */
	private void notifyRegistered(Boolean newUser) {
		// Busy state is cleared before the callbacks run, so a listener may start another
		// registration.
		this.pendingRequest = null;
		this.registering = false;
		
		// Listeners are removed, then called from the last added to the first. Each listener
		// hears one outcome and must be re-added to hear the next; one added by a callback stays.
		int i = this.registerListeners.size();
		this.registerListeners.clear();
		while(i > 0) {
			--i;
			this.registerListeners.get(i).onRegisterUserSuccessfully(newUser);
		}
	}
	
	/**
	 * Notifies all listeners that registration has failed
	 */
	private void notifyRegisterFailed() {
		this.pendingRequest = null;
		this.registering = false;
		
		int i = this.registerListeners.size();
		this.registerListeners.clear();
		while(i > 0) {
			--i;
			this.registerListeners.get(i).onRegisterUserFailed();
		}
	}
	
	/**
	 * Cancels an active request to register the user
	 */
	public final void cancelRegistration() {
		if (this.pendingRequest != null) {
            RequestManager.getInstance().cancel(this.pendingRequest);
		}
		// Cancelling notifies no listener, and the listeners stay registered for the next outcome.
		this.pendingRequest = null;
		this.registering = false;
	}
	
	/**
	 * @return Whether the session is currently being set up.
	 */
	public final boolean isRegistering() {
		// registering covers the synchronous loginGuest path; pendingRequest covers the time a
		// request is in flight.
		return this.registering || this.pendingRequest != null;
	}
	
	/**
	 * Adds a registration listener
	 */
	public final void addRegisterListener(final SessionManager.RegisterListener listener) {
		this.registerListeners.add(listener);
	}
	
	/**
	 * Removes a registration listener
	 */
	public final void removeRegisterListener(final SessionManager.RegisterListener listener) {
		this.registerListeners.remove(listener);
	}
	
	/**
	 * Constructor
	 */
	private SessionManager() {
		this.registering = false;
		this.pendingRequest = null;
		this.registerListeners = new ListenerList<SessionManager.RegisterListener>();

		this.userId = null;
		this.sessionToken = null;
		this.socialId = null;
		this.socialToken = null;
        this.accountType = AccountType.UserAccountTypeGuest;
        this.facebookCookieStore = null;
		this.credentialsCache = null;
		
		// Load the user info from the preferences
		SharedPreferences prefs = Nextpeer.getInstance().getContext()
                                      .getSharedPreferences("NPPrefrences",
                                      Context.MODE_PRIVATE);
		// With no stored user id nothing else is read, and the defaults set above stand.
		if (!prefs.contains("npUserId")) {
			return;
		}
		// decrypt gives null for a value it cannot decrypt, for example after the device id or
		// salt changes. isSessionMissing is then true.
		this.userId = decrypt(prefs.getString("npUserId", null));
		this.sessionToken = decrypt(prefs.getString("npUserToken", null));
        String decryptedUserType = decrypt(prefs.getString("npUserType", null));
        if (decryptedUserType != null) {
            // fromValue returns null for an unknown number, which the next check turns into guest.
            // Non-numeric text makes Integer.valueOf throw.
            this.accountType = AccountType.fromValue(Integer.valueOf(decryptedUserType));
        }
        if (this.accountType == null) {
            this.accountType = AccountType.UserAccountTypeGuest;
        }
        if (this.accountType == AccountType.UserAccountTypeFacebook ) {
            this.socialId = decrypt(prefs.getString("npFBUserId", null));
            this.socialToken = decrypt(prefs.getString("npFBAccessToken", null));
            // A Facebook account without both a social id and a social token is downgraded to
            // guest.
            if (TextUtils.isEmpty(this.socialToken) || TextUtils.isEmpty(this.socialId)) {
                this.accountType = AccountType.UserAccountTypeGuest;
                this.socialId = null;
                this.socialToken = null;
            }
        }


	}
	
	/**
	 * Saves the user credentials securely
	 * @param userId The account id that the user is logged in with
	 * @param sessionToken The session token for the user
	 */
	private void saveCredentials(String userId, String sessionToken, AccountType accountType) {
		this.userId = userId;
		this.sessionToken = sessionToken;
        this.accountType = accountType;
		// The cache is invalidated because the cached map contains these fields.
		this.credentialsCache = null;// Invalidate

		SharedPreferences prefs = Nextpeer.getInstance().getContext()
                                      .getSharedPreferences("NPPrefrences",
                                      Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// encrypt returns null on failure. When the value is read back, decrypt(null) stays null.
		editor.putString("npUserId", encrypt(this.userId));
		editor.putString("npUserToken", encrypt(this.sessionToken));
        editor.putString("npUserType", encrypt(String.valueOf(this.accountType.getValue())));
		// commit writes synchronously, so the values are on disk before any listener runs. The
		// social fields are written by loginFacebook, not here.
		editor.commit();
	}
	
	/**
     * Logs in with Facebook and registers the current Facebook user with the Nextpeer servers.
	 * @param socialId The facebook user's id.
	 * @param socialToken The facebook user's oauth token.
	 */
	public final void loginFacebook(String socialId, String socialToken) {
        // Social credentials and the account type are stored before the busy check. A call made
        // during another registration still updates them, but sends no request.
        this.socialId = socialId;
        this.socialToken = socialToken;
        this.credentialsCache = null;// Invalidate
        this.accountType = AccountType.UserAccountTypeFacebook;

        SharedPreferences prefs = Nextpeer.getInstance().getContext()
                .getSharedPreferences("NPPrefrences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("npFBUserId", encrypt(this.socialId));
        editor.putString("npFBAccessToken", encrypt(this.socialToken));
        editor.commit();

        if (this.isRegistering()) {
            return;
        }

        this.registering = true;
        final SessionManager self = this;

        this.pendingRequest = RequestManager.getInstance().register(new RequestCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JsonElement parsed = JsonParser.parseString(response);
                    if (parsed instanceof JsonObject) {
                        JsonObject json = parsed.getAsJsonObject();
                        String userUuid = json.get("userUuid").getAsString();
                        String sessionToken = json.get("sessionToken").getAsString();
                        // Facebook registration always reports newUser as false.
                        self.saveCredentials(userUuid, sessionToken, AccountType.UserAccountTypeFacebook);
                        Logger.logDebug("Facebook User registration completed");
                        Nextpeer.getInstance().onAccountTypeChanged(AccountType.UserAccountTypeFacebook);
                        self.notifyRegistered(false);
                    }
                    else {
                        Logger.logError("Facebook User registration failed due to JSON parse issue");
                        self.notifyRegisterFailed();
                    }
                } catch (Exception e) {
                    Logger.logError("Facebook User registration failed due to JSON parse error " + e);
                    self.notifyRegisterFailed();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Logger.logError("Facebook user registration failed with error " + error);
                // A network failure clears everything, including the social credentials stored
                // above. A reply that cannot be read keeps them.
                self.logout();
                self.notifyRegisterFailed();
            }
        });
    }

    /**
     * Get userId
     * @return userId
     */
    public final String getUserId() {
        return this.userId;
    }

	/**
	 * Updates the user's session token
	 */
	public final void setSessionToken(String sessionToken) {
		// A null or empty token is ignored, so the stored token is never wiped through this path.
		if (TextUtils.isEmpty(sessionToken)) {
			return;
		}
        // The id and type are written again with their current values.
        this.saveCredentials(this.userId, sessionToken, this.accountType);
	}
	
	/**
	 * @return The user's current session token.
	 */
	public final String getSessionToken() {
		return this.sessionToken;
	}

	/**
	 * @return The user's current social token.
	 */
	public final String getSocialToken() {
		return this.socialToken;
	}

    /**
     * @return The user's current social id
     */
    public final String getSocialId() {
        return this.socialId;
    }

	/**
	 * @return The user's current {@link AccountType}
	 */
	public final AccountType getAccountType() {
		return this.accountType;
	}

	/**
	 * User logout
	 */
	public final void logout() {

		Context context = Nextpeer.getInstance().getContext();

        // Cookies are cleared only for a Facebook account. This check must run before accountType
        // is reset below.
        if (this.accountType == AccountType.UserAccountTypeFacebook) {
            FacebookCookieStore.clearCookies(context);
        }
		this.sessionToken = null;
		this.userId = null;
		this.credentialsCache = null;
		this.socialId = null;
		this.socialToken = null;
        this.accountType = AccountType.UserAccountTypeGuest;
        // getFacebookCookieStore creates a new store the next time it is called.
        this.facebookCookieStore = null;

        SharedPreferences prefs = context.getSharedPreferences("NPPrefrences",
                                          Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// All five stored keys are removed in a single commit.
		editor.remove("npUserId");
		editor.remove("npUserToken");
        editor.remove("npUserType");
        editor.remove("npFBUserId");
		editor.remove("npFBAccessToken");
		editor.commit();
	}

    public final FacebookCookieStore getFacebookCookieStore() {
        // Returns null when Nextpeer is not set up or Facebook login is unavailable, so callers
        // must handle null.
        if(Nextpeer.getInstance() == null || ! Nextpeer.getInstance().isFacebookLoginAvailable())
        {
            return null;
        }
        if(facebookCookieStore == null)
        {
            facebookCookieStore = new FacebookCookieStore(Nextpeer.getInstance().getContext());
        }

        return facebookCookieStore;
    }

	/**
	 * Encrypts the given string
	 */
	private static String encrypt(String text) {
		// Null passes through as null, so absent values stay absent.
		if (text == null) {
			return null;
		}
		try {
			AppInfo appInfo = AppInfo.getInstance();

			byte[] input = (text != null ? text.getBytes("utf-8") : new byte[0]);
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			// The key depends on the device id and bundle id. A value stored under another device
			// or app decrypts to null.
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(("KEY_PREFIX_PLACEHOLDER" + appInfo.getDeviceId() + appInfo.getBundleId()).toCharArray()));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			// The salt and the iteration count of 20 must match decrypt exactly.
			pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(appInfo.getSalt().getBytes("utf-8"), 20));
			// NO_WRAP produces a single line of Base64, which decrypt's default flag (0) reads
			// back.
			return new String(Base64.encode(pbeCipher.doFinal(input), Base64.NO_WRAP), "utf-8");
		
		} catch (Exception e) {
			// Any failure returns null instead of throwing.
			return null;
		}
	}
	
	/**
	 * Decrypts the data
	 */
	private static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			AppInfo appInfo = AppInfo.getInstance();
			
			// Flag 0 is Base64.DEFAULT, matching the NO_WRAP output of encrypt.
			byte[] input = (text != null ? Base64.decode(text, 0) : new byte[0]);
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(("KEY_PREFIX_PLACEHOLDER" + appInfo.getDeviceId() + appInfo.getBundleId()).toCharArray()));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(appInfo.getSalt().getBytes("utf-8"), 20));
			return new String(pbeCipher.doFinal(input), "utf-8");
		
		} catch (Exception e) {
			// Bad Base64, a wrong key or bad padding all end here as null.
			return null;
		}
	}
}
