/*
 * Describes the device and the server for the rest of the library. sdkVersion and getDeviceInfo
 * report the platform, and isFirstRun keeps a one-time flag in private shared preferences.
 * getBaseUrl reads the server address from the settings that the Nextpeer singleton holds at the
 * moment of the call.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The client platform: its SDK level, what it can do, and the server it talks to.
 */
final class ClientType {

	/**
	 * The client capabilities sent when connecting to a tournament: none beyond the basic protocol
	 */
	static final int CURRENT = 0;

	/**
	 * Read once when the class loads, since the platform level cannot change while the process
	 * runs.
	 */
	static final int sdkVersion = Build.VERSION.SDK_INT;

	static String getDeviceInfo() {
		// Gives a string such as "Android 4.4 (API 19), " followed by the maker and the model from
		// Build.
		return "Android " + Build.VERSION.RELEASE + " (API " + sdkVersion + "), " + Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * @return True the first time it is called for this app install
	 */
	static boolean isFirstRun() {
		SharedPreferences prefs = Nextpeer.getInstance().getContext().getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
		if (prefs.getBoolean("npRanBefore", false)) {
			return false;
		}
		// commit() writes synchronously, so the flag is stored before true is returned, and every
		// later call, even after a restart, finds npRanBefore and returns false.
		prefs.edit().putBoolean("npRanBefore", true).commit();
		return true;
	}

	/**
	 * @return The server's base URL, ending in "/", from the current {@link NextpeerSettings#serverUrl}
	 */
	static String getBaseUrl() {
		// Not cached: each call reads the settings the singleton holds at that moment.
		return Nextpeer.getInstance().getSettings().serverUrl;
	}
}
