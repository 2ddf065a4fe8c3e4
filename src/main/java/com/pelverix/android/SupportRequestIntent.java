/*
 * Builds a chooser for sending an email-type message whose subject names the game and whose body
 * lists the user id, game key, version and device model. AppInfo and SessionManager must both be
 * initialized before create is called.
 */
package com.pelverix.android;

import android.content.Intent;

/**
 * The "report to support" request: a message, sent through an app the player picks, that carries
 * what support needs to find the player and the game.
 */
final class SupportRequestIntent {

	static Intent create() {
		final AppInfo appInfo = AppInfo.getInstance();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Support request: " + appInfo.getGame());
		intent.putExtra(Intent.EXTRA_TEXT, "User: " + SessionManager.getInstance().getUserId()
				+ "\nGame key: " + appInfo.getAppKey() + "\nVersion: " + appInfo.getVersion()
				+ "\nDevice: " + appInfo.getDeviceModel());
		return Intent.createChooser(intent, null);
	}
}
