/*
 * Robolectric tests for the Nextpeer entry points. They check that initialize refuses bad
 * arguments and keeps only its first successful call. They also check that launch and repeated
 * onStart start the dashboard activity and send the init analytics event just once. Each test gets
 * a fresh StubServer and a reset library state from setUp, and tearDown stops the server before
 * resetting again.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NextpeerTest {

	private StubServer server;
	/**
	 * An empty listener. The first test checks by identity that this instance, not a later one,
	 * stays registered.
	 */
	private final NextpeerListener listener = new NextpeerListener() { };

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
		TestSupport.reset();
	}

	@Test
	public void initializeRefusesBadArgumentsAndKeepsTheFirstCall() {
		final Application app = RuntimeEnvironment.getApplication();
		assertThrows(IllegalArgumentException.class, () -> Nextpeer.initialize(null, "key", listener));
		assertThrows(IllegalArgumentException.class, () -> Nextpeer.initialize(app, "", listener));
		assertThrows(IllegalArgumentException.class, () -> Nextpeer.initialize(app, "key", null));
		final ContextWrapper otherApp = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.example.nointernet";
			}
		};
		// A context whose getPackageName differs from the application's is refused with
		// IllegalStateException. None of the four refused calls leaves the library initialized.
		assertThrows(IllegalStateException.class, () -> Nextpeer.initialize(otherApp, "key", listener));
		assertTrue(!Nextpeer.isNextpeerInitialized());

		TestSupport.initialize(server, listener);
		// After TestSupport.initialize, a second initialize with another key and another listener
		// has no effect: the original listener and TestSupport.GAME_KEY stay in place.
		Nextpeer.initialize(app, "other-key", new NextpeerListener() { });
		assertSame(listener, Nextpeer.getInstance().getListener());
		assertEquals(TestSupport.GAME_KEY, AppInfo.getInstance().getAppKey());
	}

	@Test
	public void launchStartsSubsystemsOnceAndFlushSendsTheirEvents() {
		TestSupport.initialize(server, listener);
		Nextpeer.launch();
		assertEquals(NextpeerActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		Nextpeer.onStart();
		// onStart is called twice on purpose, yet the events must still hold exactly one
		// NPA_NEXTPEER_INIT.
		Nextpeer.onStart();
		TestSupport.login();

		Nextpeer.getInstance().endSession();
		// The test waits for the session-ended event before reading the list, then counts the init
		// event and looks for the dashboard-launch event.
		TestSupport.await(() -> server.analyticsEvents().contains("NPA_NEXTPEER_SESSION_ENDED"));
		final List<String> events = server.analyticsEvents();
		assertEquals(1, Collections.frequency(events, "NPA_NEXTPEER_INIT"));
		assertTrue(events.contains("NPA_NEXTPEER_LAUNCHED_DASHBOARD"));
	}
}
