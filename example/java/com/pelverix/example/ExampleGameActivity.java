/*
 * Example host game that drives the library through one tournament. onCreate builds the settings
 * from the intent's server URL and initializes the library with the anonymous listener, and
 * onStart forwards the lifecycle call. play opens the dashboard. When the listener hears that a
 * tournament has started, it sets playing and posts the play runnable on the main-thread handler,
 * which reports a score and pushes messages each second until the end callback clears playing.
 * ExampleRun reads isPlaying and tournamentEnded to follow progress.
 */
package com.pelverix.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerListener;
import com.pelverix.android.NextpeerSettings;
import com.pelverix.android.NextpeerTournamentCustomMessage;
import com.pelverix.android.NextpeerTournamentEndData;
import com.pelverix.android.NextpeerTournamentPlayer;
import com.pelverix.android.NextpeerTournamentPlayerResult;
import com.pelverix.android.NextpeerTournamentStartData;
import com.pelverix.android.NextpeerTournamentStatusInfo;

/**
 * A small game doing the host's part: it initializes the library with its listener, starts it, opens
 * the dashboard, and while a tournament runs reports a rising score and pushes data to the others.
 * It prints every callback the library makes.
 */
public class ExampleGameActivity extends Activity {

	/** The game server's base URL, handed in by whoever starts the game. */
	public static final String EXTRA_SERVER_URL = "serverUrl";

	/**
	 * Bound to the main looper, so the play loop runs on the UI thread and, under Robolectric,
	 * only moves forward when that looper is idled.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int score = 0;
	private boolean playing = false;
	/**
	 * Package-private so ExampleRun can poll it; onTournamentEnd sets it and nothing resets it.
	 */
	boolean tournamentEnded = false;

	private final NextpeerListener listener = new NextpeerListener() {
		@Override
		public void onTournamentStart(NextpeerTournamentStartData data) {
			print("onTournamentStart: " + data.tournamentName + " (" + data.tournamentId + "), time limit " + data.timeLimit
					+ " s, seed " + data.seed + ", me " + name(data.currentPlayer) + ", opponents " + names(data.opponents));
			// Set before posting so the first run of play passes its playing check.
			playing = true;
			handler.post(play);
		}

		@Override
		public void onTournamentEnd(NextpeerTournamentEndData data) {
			print("onTournamentEnd: " + data.tournamentId + ", me " + name(data.currentPlayer) + ", opponents " + names(data.opponents)
					+ ", " + data.playerCount + " players");
			// The next scheduled play run sees false and returns without reposting, which ends the
			// loop.
			playing = false;
			tournamentEnded = true;
		}

		@Override
		public void onReceiveTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			// Decodes the bytes with the platform default charset, the same one getBytes uses when
			// play builds them.
			print("onReceiveTournamentCustomMessage from " + message.playerName + ": " + new String(message.customMessage));
		}

		@Override
		public void onReceiveUnreliableTournamentCustomMessage(NextpeerTournamentCustomMessage message) {
			print("onReceiveUnreliableTournamentCustomMessage from " + message.playerName + ": " + new String(message.customMessage));
		}

		@Override
		public void onReceiveTournamentStatus(NextpeerTournamentStatusInfo status) {
			StringBuilder line = new StringBuilder("onReceiveTournamentStatus:");
			for (NextpeerTournamentPlayerResult result : status.results) {
				line.append(' ').append(name(result.player)).append('=').append(result.score);
			}
			print(line.toString());
		}

		@Override
		public void onNextpeerAppear() {
			print("onNextpeerAppear");
		}

		@Override
		public void onNextpeerDisappear() {
			print("onNextpeerDisappear");
		}

		@Override
		public void onNextpeerReturnToGame() {
			print("onNextpeerReturnToGame");
		}

		@Override
		public boolean onSupportsTournament(String tournamentId) {
			print("onSupportsTournament: " + tournamentId);
			// Answers yes for every tournament id it is asked about.
			return true;
		}
	};

	/** One step of play a second: a higher score, and a message to the other players. */
	private final Runnable play = new Runnable() {
		@Override
		public void run() {
			if (!playing) {
				return;
			}
			// The score climbs by 10 per tick: the first tick reports 10 and sends "score 10" and
			// "at 10", and the second reports 20.
			score += 10;
			Nextpeer.reportScoreForCurrentTournament(score);
			Nextpeer.pushDataToOtherPlayers(("score " + score).getBytes());
			Nextpeer.unreliablePushDataToOtherPlayers(("at " + score).getBytes());
			// Reschedules itself one second later; the loop goes on only while playing stays true.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NextpeerSettings settings = new NextpeerSettings();
		settings.serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
		// Runs in onCreate, which always comes before onStart, so Nextpeer.onStart below runs
		// after the listener and settings are handed over.
		Nextpeer.initialize(this, "example-game-key", listener, settings);
		print("Nextpeer " + Nextpeer.getNextpeerVersion() + " initialized: " + Nextpeer.isNextpeerInitialized());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Nextpeer.onStart();
	}

	boolean isPlaying() {
		return playing;
	}

	/** The game's "play" button. */
	public void play() {
		// Under ExampleRun, the activity started here is picked up as the next started activity
		// and built as the dashboard.
		Nextpeer.launch();
	}

	static void print(String line) {
		System.out.println("[game] " + line);
	}

	private static String name(NextpeerTournamentPlayer player) {
		// A missing player prints as a dash instead of failing.
		return player == null ? "-" : player.playerName;
	}

	private static String names(Iterable<NextpeerTournamentPlayer> players) {
		StringBuilder line = new StringBuilder();
		for (NextpeerTournamentPlayer player : players) {
			// A separator goes before every name but the first, so players A and B give [A, B] and
			// no players give [].
			line.append(line.length() == 0 ? "" : ", ").append(name(player));
		}
		return "[" + line + "]";
	}
}
