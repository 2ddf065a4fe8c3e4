/*
 * Socket-level callbacks for one TCP connection; TournamentConnection implements each one by
 * posting an event to its handler.
 */
package com.pelverix.android;

import java.io.IOException;

interface ConnectionListener
{
	void onDisconnected();

	void onConnected();

	void onConnectionError(final IOException e);

	void onMessage(final TablerMessage message);

	void onReadError(final Exception e);

	void onWriteError(final Exception e);

	void onAuthenticationError(final Exception e);
}
