package com.pelverix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push notification service of Facebook accounts: it runs while a Facebook account is signed in
 * and receives nothing, as no push backend is part of this library.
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
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
