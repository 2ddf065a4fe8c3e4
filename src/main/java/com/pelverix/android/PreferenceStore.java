package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Caches user information to SharedPreferences
 */
final class PreferenceStore {
	
	/**
	 * Holds the cookies that were fetched from the server. 
	 */
	private String cookies;
	
	/**
	 * Holds the game id. 
	 */
	private int gameId;
	
	/**
	 * Holds the shared key. 
	 */
	private String sharedKey;
	
	/**
	 * Holds the AI percentage. 
	 */
	private int aiPercentage;
	
	/**
	 * Holds the name of the user. 
	 */
	private String playerName;
	
	/**
	 * Holds the avatar url of the user
	 */
	private String avatarUrl;
	
	/**
	 * The state of the interaction last submitted
	 */
	private InteractionState lastInteractionState; 
	
	/**
	 * The state last fetched from the server
	 */
	private InteractionState nextInteractionState; 
	
	/**
	 * Constructor
	 */
	public PreferenceStore() {
		// Load preferences from disk into cache
		this.cookies = loadCookies();
		// If nothing was stored yet, gameId is -999 and aiPercentage is 50.
		this.gameId = loadGameId();
		this.sharedKey = loadSharedKey();
		this.aiPercentage = loadAiPercentage();
		
		// Name and avatar are stored as plain text; only the shared key is encrypted.
		this.playerName = getPrefs().getString("npName", null);
		this.avatarUrl = getPrefs().getString("npAvatarUrl", null);
		this.lastInteractionState = loadLastInteractionState();
		this.nextInteractionState = loadNextInteractionState();
	}
	
	public final void setCookies(String cookies) {
		this.cookies = cookies;
		// Every setter writes through with a synchronous commit, keeping the field and the disk in
		// step. putString with null removes the key.
		getPrefs().edit().putString("npCookies", this.cookies).commit();
	}
	
	public final void setGameId(int gameId) {
		this.gameId = gameId;
		getPrefs().edit().putInt("npGameId", this.gameId).commit();
	}
	
	public final void setSharedKey(String sharedKey) {
		this.sharedKey = sharedKey;
		// If encrypt fails, null is stored and the key is removed.
		getPrefs().edit().putString("npPSK", encrypt(this.sharedKey)).commit();
	}
	
	public final void setAiPercentage(int aiPercentage) {
		this.aiPercentage = aiPercentage;
		getPrefs().edit().putInt("npPSKAI", this.aiPercentage).commit();
	}
	
	/**
	 * @return The name of the user
	 */
	public final String getPlayerName() {
		return this.playerName;
	}
	
	public final void setPlayerName(String playerName) {
		this.playerName = playerName;
		getPrefs().edit().putString("npName", this.playerName).commit();
	}
	
	/**
	 * @return The avatar url of the user
	 */
	public final String getAvatarUrl() {
		return this.avatarUrl;
	}
	
	public final void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
		getPrefs().edit().putString("npAvatarUrl", this.avatarUrl).commit();
	}
	
	/**
	 * @return The stored cookies
	 */
	public static String loadCookies() {
		return getPrefs().getString("npCookies", null);
	}
	
	/**
	 * @return The stored game id
	 */
	public static int loadGameId() {
		// -999 means no game id has been stored yet.
		return getPrefs().getInt("npGameId", -999);
	}
	
	/**
	 * @return The stored shared key
	 */
	public static String loadSharedKey() {
		// Null when the key is absent or cannot be decrypted on this device.
		return decrypt(getPrefs().getString("npPSK", null));
	}
	
	/**
	 * @return The stored AI percentage
	 */
	public static int loadAiPercentage() {
		return getPrefs().getInt("npPSKAI", 50);
	}
	
	/**
	 * @return The state of the interaction last submitted
	 */
	public final InteractionState getLastInteractionState() {
		return this.lastInteractionState;
	}
	
	/**
	 * Loads the last interaction state from the preferences
	 * @return The state of the interaction last submitted
	 */
	public static InteractionState loadLastInteractionState() {
		return InteractionState.fromValue(getPrefs().getInt("npLUCSL", InteractionState.NONE.getValue()));
	}
	
	/**
	 * Saves the given last interaction to the preferences.
	 */
	public static void saveLastInteractionState(InteractionState lastInteractionState) {
		// Writes to disk only. The lastInteractionState field of an existing instance keeps its
		// old value until a new store is built.
		getPrefs().edit().putInt("npLUCSL", lastInteractionState.getValue()).commit();
	}

	/**
	 * Sets the next interaction state received from the server
	 * @param nextInteractionState The state to set
	 */
	public final void setNextInteractionState(final InteractionState nextInteractionState) {
		this.nextInteractionState = nextInteractionState;
		// Must not be null, because getValue is called on it.
		getPrefs().edit().putInt("npNUCSL", this.nextInteractionState.getValue()).commit();
	}
	
	/**
	 * Loads the next interaction state from the preferences.
	 */
	public static InteractionState loadNextInteractionState() {
		return InteractionState.fromValue(getPrefs().getInt("npNUCSL", InteractionState.NONE.getValue()));
	}
	
	/**
	 * @return The applicable SharedPreferences object
	 */
	private static SharedPreferences getPrefs() {
		// Requires Nextpeer to be initialized with a context. This is the same file SessionManager
		// uses, so keys must not collide.
		return Nextpeer.getInstance().getContext()
                                      .getSharedPreferences("NPPrefrences",
                                      Context.MODE_PRIVATE);
	}
	
	/**
	 * Encrypts the given string
	 */
	private static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			AppInfo appInfo = AppInfo.getInstance();

			byte[] input = (text != null ? text.getBytes("utf-8") : new byte[0]);
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(("KEY_PREFIX_PLACEHOLDER" + appInfo.getDeviceId() + appInfo.getBundleId()).toCharArray()));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			// The salt and the iteration count of 20 must match decrypt below, or stored values
			// read back as null.
			pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(appInfo.getSalt().getBytes("utf-8"), 20));
			return new String(Base64.encode(pbeCipher.doFinal(input), Base64.NO_WRAP), "utf-8");
		
		} catch (Exception e) {
			// Any failure returns null instead of throwing.
			return null;
		}
	}
	
	/**
	 * Decrypts the given string
	 */
	private static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			AppInfo appInfo = AppInfo.getInstance();
			
			byte[] input = (text != null ? Base64.decode(text, 0) : new byte[0]);
			
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey key = keyFactory.generateSecret(new PBEKeySpec(("KEY_PREFIX_PLACEHOLDER" + appInfo.getDeviceId() + appInfo.getBundleId()).toCharArray()));
			Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
			pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(appInfo.getSalt().getBytes("utf-8"), 20));
			return new String(pbeCipher.doFinal(input), "utf-8");
		
		} catch (Exception e) {
			// Bad Base64, a wrong key or bad padding all return null.
			return null;
		}
	}
}
