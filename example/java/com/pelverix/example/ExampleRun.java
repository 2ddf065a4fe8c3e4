/*
 * Robolectric test that plays one tournament of the example game end to end against a StubServer.
 * run starts the server, builds ExampleGameActivity with the server URL, taps Play, builds the
 * dashboard activity the game launched, then clicks through the home and tournament selection
 * screens. waitUntil is the only way time passes: it idles the main looper in 20 ms steps, prints
 * each new dashboard screen through printScreen and lines, and checks a condition. lastScreen is
 * shared between those calls so that each screen prints once.
 */
package com.pelverix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.R;
import com.pelverix.android.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example game against the server stand-in: starts the server, starts the game, opens the
 * dashboard and plays one tournament through it, printing each screen the player sees and every
 * callback the game gets. Run it with the README's command; it ends by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	/**
	 * Simple name of the last printed fragment, or null when nothing has been printed for the
	 * current activity.
	 */
	private String lastScreen = null;

	@Test
	public void run() throws Exception {
		StubServer server = StubServer.start();
		System.out.println("[example] game server stand-in at " + server.getBaseUrl());
		try {
			Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
					.putExtra(ExampleGameActivity.EXTRA_SERVER_URL, server.getBaseUrl());
			// setup runs create, start and resume, so onCreate initializes the library with the
			// server's URL before Play is tapped.
			ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, start).setup().get();
			System.out.println("[example] the player taps Play");
			game.play();

			NextpeerActivity dashboard = openDashboard();
			// Waits while the first screen is the user profile; the screen that follows decides
			// whether Home needs a tap.
			waitUntil(() -> !"UserProfileFragment".equals(screen(dashboard)), 20000, dashboard);
			if ("HomeFragment".equals(screen(dashboard))) {
				System.out.println("[example] the player taps " + text(dashboard, R.id.np__home_button_play_random));
				dashboard.findViewById(R.id.np__home_button_play_random).performClick();
				waitUntil(() -> "TournamentSelectionFragment".equals(screen(dashboard)), 10000, dashboard);
			}
			// Takes the first AdapterView in the selection screen's view tree as the tournament
			// list, and the player picks its first row.
			AdapterView<?> tournaments = firstList(current(dashboard).getView());
			System.out.println("[example] the player picks " + texts(tournaments.getAdapter().getView(0, null, tournaments)));
			tournaments.performItemClick(null, 0, tournaments.getAdapter().getItemId(0));
			// Done once the game's onTournamentStart has set playing.
			waitUntil(() -> game.isPlaying(), 20000, dashboard);
			System.out.println("[example] the dashboard closed: " + dashboard.isFinishing());

			// A condition that is never true makes waitUntil run its full 3.5 s, so the game's
			// play loop keeps reporting scores in the meantime.
			waitUntil(() -> false, 3500, null);
			System.out.println("[example] the server ends the tournament");
			server.endTournaments();
			waitUntil(() -> game.tournamentEnded, 10000, null);

			// If the library started another activity after the end, it is built as a
			// NextpeerActivity and its screens are printed for 1.5 s. lastScreen is cleared so
			// that its first screen prints even when its name matches one the dashboard already
			// printed.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				NextpeerActivity results = Robolectric.buildActivity(NextpeerActivity.class, next).setup().get();
				lastScreen = null;
				waitUntil(() -> false, 1500, results);
			}
		} finally {
			server.stop();
			System.out.println("[example] done");
		}
	}

	private NextpeerActivity openDashboard() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(NextpeerActivity.class, intent).setup().get();
	}

	/** Lets the main looper and the clock run, printing each new screen, until the condition holds or the time is up. */
	private void waitUntil(BooleanSupplier condition, long millis, Activity dashboard) throws InterruptedException {
		// The deadline is wall-clock time, while idleFor moves Robolectric's clock, so the two run
		// at different rates. On timeout the method just returns and the run carries on.
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			// Runs the main-looper tasks due within the next 20 ms of the shadow clock, including
			// delayed posts such as the game's play runnable.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (dashboard != null) {
				printScreen((NextpeerActivity) dashboard);
			}
			if (condition.getAsBoolean()) {
				return;
			}
			// A real sleep gives other threads time to make progress between steps.
			Thread.sleep(20);
		}
	}

	private void printScreen(NextpeerActivity dashboard) {
		Fragment fragment = current(dashboard);
		String name = screen(dashboard);
		// A fragment without a view is skipped and lastScreen is left alone, so it prints on a
		// later round once its view exists.
		if (fragment == null || fragment.getView() == null || name.equals(lastScreen)) {
			return;
		}
		lastScreen = name;
		System.out.println("[dashboard] " + name + " \"" + dashboard.getTitle() + "\"");
		for (String line : lines(fragment.getView())) {
			System.out.println("[dashboard]   " + line);
		}
	}

	private static Fragment current(NextpeerActivity dashboard) {
		return dashboard.getSupportFragmentManager().findFragmentById(R.id.np__main_fragment_container);
	}

	private static String screen(NextpeerActivity dashboard) {
		Fragment fragment = current(dashboard);
		return fragment == null ? "" : fragment.getClass().getSimpleName();
	}

	private static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	/** The visible texts of a screen, one line per text and one per list row. */
	private static List<String> lines(View view) {
		List<String> lines = new ArrayList<String>();
		// Views that are invisible or gone add nothing, and neither do their children.
		if (view.getVisibility() != View.VISIBLE) {
			return lines;
		}
		// Checked before ViewGroup, since an AdapterView is a ViewGroup: its rows come from the
		// adapter, each one built fresh and flattened into a single line.
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				lines.add("- " + texts(adapter.getView(i, null, (ViewGroup) view)));
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				lines.add(text.toString());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				lines.addAll(lines(((ViewGroup) view).getChildAt(i)));
			}
		}
		return lines;
	}

	private static String texts(View row) {
		// A row with the texts Daily and 3 min becomes "Daily | 3 min".
		return String.join(" | ", lines(row));
	}

	private static AdapterView<?> firstList(View view) {
		// Searches depth first in child order and returns null when the tree has no AdapterView.
		if (view instanceof AdapterView) {
			return (AdapterView<?>) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AdapterView<?> list = firstList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}
}
