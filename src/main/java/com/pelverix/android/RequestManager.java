/*
 * Turns each API call into one HTTP POST on its own background thread and hands the outcome back
 * through a main-thread handler. Each public method builds only its own fields; post merges them
 * with the session credentials and the game key, serializes the body with Gson, and returns a
 * PendingRequest at once. deliver then picks onSuccess, onHeld or onFailure from the status and
 * any error, unless cancel has set the request's flag first. initialize must run before
 * getInstance returns anything but null.
 */
package com.pelverix.android;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the requests to the Nextpeer server: each one is a JSON POST to {@link ClientType#getBaseUrl()} plus a path,
 * carrying the session credentials and the game key. The reply reaches the callback later, on the main thread,
 * unless the request was cancelled.
 */
final class RequestManager {

	private static RequestManager instance = null;

	public static void initialize(Context context) {
		if (instance != null) {
			return;
		}
		instance = new RequestManager(context);
	}

	/**
	 * @return The instance, or null until initialize has run
	 */
	public static RequestManager getInstance() {
		return instance;
	}

	/**
	 * Bound to the main looper, so every callback runs on the UI thread whichever thread issued
	 * the request.
	 */
	private final Handler mainHandler;

	private RequestManager(Context context) {
		this.mainHandler = new Handler(context.getMainLooper());
	}

	/**
	 * Fetches the user's profile (entrypoint). The name and avatar are sent only when set.
	 */
	public final PendingRequest fetchEntrypoint(String playerName, String avatarUrl, InteractionState lastState, RequestCallback callback) {
		Map<String, Object> fields = new HashMap<String, Object>();
		if (!TextUtils.isEmpty(playerName)) {
			fields.put("playerName", playerName);
		}
		if (!TextUtils.isEmpty(avatarUrl)) {
			fields.put("avatarUrl", avatarUrl);
		}
		// lastState must not be null, since its value is read here.
		fields.put("lastInteractionState", lastState.getValue());
		return post("entrypoint", fields, callback);
	}

	/**
	 * Registers the user: a Facebook user with its social id and token, else a guest.
	 */
	public final PendingRequest register(RequestCallback callback) {
		// Unlike post, this expects SessionManager to be initialized already.
		SessionManager sessionManager = SessionManager.getInstance();
		Map<String, Object> fields = new HashMap<String, Object>();
		if (sessionManager.getAccountType() == SessionManager.AccountType.UserAccountTypeFacebook) {
			fields.put("socialId", sessionManager.getSocialId());
			fields.put("socialToken", sessionManager.getSocialToken());
			return post("register/facebook", fields, callback);
		}
		return post("register/guest", fields, callback);
	}

	public final PendingRequest createMatch(List<String> friendIds, Tournament tournament, RequestCallback callback) {
		Map<String, Object> fields = new HashMap<String, Object>();
		// Gson writes the list as a JSON array of ids.
		fields.put("friendIds", friendIds);
		fields.put("tournamentId", tournament.getPublicId());
		return post("match/create", fields, callback);
	}

	public final PendingRequest forfeitMatch(TournamentMatch match, RequestCallback callback) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("matchId", match.matchId);
		return post("match/forfeit", fields, callback);
	}

	public final PendingRequest archiveMatch(TournamentMatch match, RequestCallback callback) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("matchId", match.matchId);
		return post("match/archive", fields, callback);
	}

	/**
	 * Signs in to a tournament; the reply holds the room's address and port.
	 */
	public final PendingRequest signInToTournament(int sessionType, Tournament tournament, RequestCallback callback) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("sessionType", sessionType);
		fields.put("tournamentId", tournament.getPublicId());
		return post("tournament/signin", fields, callback);
	}

	/**
	 * Signs in to a friends match; the reply holds the room's address and port.
	 */
	public final PendingRequest signInToMatch(int matchId, RequestCallback callback) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("matchId", matchId);
		return post("match/signin", fields, callback);
	}

	/**
	 * Fetches the friends the player can invite
	 */
	public final PendingRequest fetchFriends(RequestCallback callback) {
		return post("friends", new HashMap<String, Object>(), callback);
	}

	/**
	 * Sends the queued analytics events
	 */
	public final PendingRequest logEvents(List<String> events, RequestCallback callback) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("events", events);
		return post("analytics", fields, callback);
	}

	/**
	 * Drops the reply of the given request: its callback is not called.
	 */
	public final void cancel(PendingRequest request) {
		// Only the flag changes: the HTTP call still runs to completion, and deliver discards its
		// outcome when that outcome reaches the main thread.
		request.cancelled = true;
	}

	private PendingRequest post(final String path, Map<String, Object> fields, final RequestCallback callback) {
		final PendingRequest request = new PendingRequest();
		// Keys go in as credentials, then gameKey, then the caller's fields, so a later key with
		// the same name overwrites an earlier one. Without a SessionManager the body carries no
		// credentials at all.
		final Map<String, Object> body = new HashMap<String, Object>();
		SessionManager sessionManager = SessionManager.getInstance();
		if (sessionManager != null) {
			body.putAll(sessionManager.getCredentials());
		}
		body.put("gameKey", AppInfo.getInstance().getAppKey());
		body.putAll(fields);
		final String url = ClientType.getBaseUrl() + path;
		// Serialized on the calling thread before the worker starts, so the worker never touches
		// the map.
		final String json = new Gson().toJson(body);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// status stays 0 when the connection fails before a response code is read.
				int status = 0;
				String content = null;
				Throwable error = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = connection.getOutputStream();
					out.write(json.getBytes("UTF-8"));
					out.close();
					status = connection.getResponseCode();
					// Codes of 400 and above carry their body on the error stream, which may be
					// null; read then returns null.
					content = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
					connection.disconnect();
				} catch (IOException e) {
					error = e;
				}
				// Only 200 and 401 pass without an error. A 401 reaches deliver with no error and
				// becomes onHeld. A 204 or a 500, by contrast, becomes an IOException such as
				// "HTTP 500 for match/create" and goes to onFailure along with any body read
				// above.
				if (error == null && status != 200 && status != 401) {
					error = new IOException("HTTP " + status + " for " + path);
				}
				deliver(request, callback, status, error, content);
			}
		}, "NextpeerRequest-" + path);
		// A daemon thread does not keep the JVM from exiting while requests still wait on the
		// network.
		thread.setDaemon(true);
		thread.start();
		return request;
	}

	private void deliver(final PendingRequest request, final RequestCallback callback, final int status, final Throwable error, final String content) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked here on the main thread, so a cancel made before this runnable runs
				// suppresses every callback.
				if (request.cancelled) {
					return;
				}
				if (error == null && status == 200) {
					callback.onSuccess(content);
				}
				else if (error == null) {
					callback.onHeld();
				}
				else {
					callback.onFailure(error, content);
				}
			}
		});
	}

	/**
	 * Returns null for a null stream. Otherwise it reads the whole body in 4096-byte chunks and
	 * decodes it as UTF-8.
	 */
	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
