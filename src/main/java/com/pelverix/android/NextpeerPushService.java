/*
 * Started and stopped through the static helpers. Each start intent that carries a match id extra
 * is stored on the Nextpeer singleton as the pending bundle, and intents without one are ignored.
 * It has no binding and keeps no state of its own.
 */
package com.pelverix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push notification service of Facebook accounts: it runs while a Facebook account is signed in.
 * No push backend is part of this library: a push is delivered as this service's start intent, and one that carries
 * a match id (TournamentArgs.addMatchId) becomes the pending action that the game's next Nextpeer.onStart opens.
 */
public final class NextpeerPushService extends Service {

	static void startService(Context context) {
		context.startService(new Intent(context, NextpeerPushService.class));
	}

	static void stopService(Context context) {
		context.stopService(new Intent(context, NextpeerPushService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only intents carrying ARGS_MATCH_ID replace the pending bundle.
		if (intent.hasExtra(TournamentArgs.ARGS_MATCH_ID)) {
			Nextpeer.getInstance().setPendingBundle(intent.getExtras());
		}
		// START_NOT_STICKY means that if the system kills the process, the service is not
		// recreated until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding; the service is used only through start intents.
		return null;
	}
}
