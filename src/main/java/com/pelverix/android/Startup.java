/*
 * Writes a debug log line with the library version when begin is called.
 */
package com.pelverix.android;

/**
 * The last step of starting the Nextpeer subsystems
 */
final class Startup {

	static void begin() {
		Logger.logDebug("Nextpeer subsystems started, version " + Nextpeer.getNextpeerVersion());
	}
}
