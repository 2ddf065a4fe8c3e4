/*
 * Holds the context and game key given at initialize, and builds the request fields about the app
 * and device from them, mostly by reading Build, Locale, package and display data on each call. A
 * single static instance is replaced on every initialize, and each new instance also makes a new
 * session id.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

/**
 * The game key, and what the library tells the server about the app and the device.
 */
final class AppInfo {

	private static AppInfo instance = null;

	public static void initialize(Context context, String gameKey) {
		// Replaces any earlier instance, so the session id changes with each call.
		instance = new AppInfo(context, gameKey);
	}

	/**
	 * @return The instance, or null until initialize has run
	 */
	public static AppInfo getInstance() {
		return instance;
	}

	/**
	 * @return Whether the library talks to a staging server
	 */
	public static boolean getStaging() {
		return false;
	}

	public static int getDollopType() {
		return 0;
	}

	public static int getProductionType() {
		return 0;
	}

	private final Context context;
	private final String gameKey;
	/**
	 * Random UUID made when the instance is built; it stays the same for that instance.
	 */
	private final String sessionId = UUID.randomUUID().toString();

	private AppInfo(Context context, String gameKey) {
		this.context = context;
		this.gameKey = gameKey;
	}

	/**
	 * @return The game key given at initialize
	 */
	public final String getAppKey() {
		return gameKey;
	}

	public final String getBundleId() {
		return context.getPackageName();
	}

	/**
	 * @return 8 characters derived from the bundle id, the salt of the stored credentials
	 */
	public final String getSalt() {
		// Formats the package name's hash as zero-padded hex: a hash of 255 gives 000000ff, and a
		// negative hash such as -1 gives ffffffff, so the result is always 8 characters.
		return String.format(Locale.US, "%08x", getBundleId().hashCode());
	}

	public final String getDeviceId() {
		// Reads ANDROID_ID from the secure settings on each call.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return The host app's version name, or null if unknown
	 */
	public final String getAppInformation() {
		try {
			// Looks up this app's own package; the not-found branch covers only a failed lookup.
			return context.getPackageManager().getPackageInfo(getBundleId(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return An id made for this run of the app
	 */
	public final String getSessionId() {
		return sessionId;
	}

	public final String getDeviceName() {
		return Build.DEVICE;
	}

	public final String getDeviceModel() {
		return Build.MODEL;
	}

	public final int getScreenDensity() {
		return getDisplayMetrics().densityDpi;
	}

	public final int getScreenLayoutSize() {
		// Keeps only the size bits of screenLayout and drops the other fields packed into it.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public final String getCpuAbi() {
		// The first listed ABI is the device's preferred one; the result is null when the list is
		// empty.
		return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
	}

	public final String getSdkName() {
		return "android";
	}

	public final String getVersion() {
		return Nextpeer.getNextpeerVersion();
	}

	public final String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public final String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * @return The game's name as the app shows it
	 */
	public final String getGame() {
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	public final int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public final int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	private DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}
}
