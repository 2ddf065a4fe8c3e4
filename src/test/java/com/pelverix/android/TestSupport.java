/*
 * Shared helpers for the tournament tests, used in this order in each setUp: reset, start a
 * StubServer, initialize, Nextpeer.onStart, then login. await drives Robolectric's paused main
 * looper while it polls a condition. reset wipes the library's singletons between tests, and
 * initialize points Nextpeer at the server. login registers a guest and loads its profile through
 * the same managers the tests inspect afterwards.
 */
package com.pelverix.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared test helper: waits on the paused main looper, resets the library's static state, initializes Nextpeer. */
final class TestSupport {

	/**
	 * Passed both to Nextpeer.initialize and to TournamentConnections built directly, so both use
	 * the same game key.
	 */
	static final String GAME_KEY = "test-game-key";

	/** Idles the main looper until the condition holds; fails after about 10 seconds. */
	static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs everything posted to the main looper, so callbacks the condition
			// depends on are delivered before it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is tested only after the condition, so a condition that already holds
			// passes even when idling took long.
			if (System.currentTimeMillis() > deadline) {
				fail("condition not met within 10 s");
			}
			try {
				// The short sleep lets background network threads make progress between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Clears every singleton of the library (each static, non-final field of a class holding its own type), Nextpeer's instance included. */
	static void reset() {
		// Scans the directory that holds the compiled Nextpeer class, so only classes of this
		// package sitting beside it are covered.
		File dir = new File(Nextpeer.class.getResource("Nextpeer.class").getPath()).getParentFile();
		for (String file : dir.list()) {
			// Nested and anonymous classes, whose names contain "$", are skipped.
			if (!file.endsWith(".class") || file.contains("$")) {
				continue;
			}
			try {
				// Passing false loads each class without running its static initializers just for
				// this scan.
				Class<?> type = Class.forName("com.pelverix.android." + file.substring(0, file.length() - 6), false, TestSupport.class.getClassLoader());
				for (Field field : type.getDeclaredFields()) {
					int modifiers = field.getModifiers();
					// Only a field typed exactly as its own class counts; final fields and fields
					// of a supertype or interface type are left alone.
					if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == type) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Nextpeer.initialize with the application context, GAME_KEY and settings pointing at the server stand-in. */
	static void initialize(StubServer server, NextpeerListener listener) {
		NextpeerSettings settings = new NextpeerSettings();
		settings.serverUrl = server.getBaseUrl();
		Nextpeer.initialize(RuntimeEnvironment.getApplication(), GAME_KEY, listener, settings);
	}

	/** After initialize and Nextpeer.onStart: registers a guest and fetches the profile, as the dashboard does; returns the profile. */
	static PlayerSession login() {
		SessionManager.getInstance().registerGuest();
		// Registration runs asynchronously; waiting on isRegistering lets the session check below
		// see its outcome.
		await(() -> !SessionManager.getInstance().isRegistering());
		assertFalse("registration failed", SessionManager.getInstance().isSessionMissing());
		EntrypointManager.getInstance().fetchProfile(true);
		await(() -> !EntrypointManager.getInstance().isBusy());
		assertNotNull("profile fetch failed", EntrypointManager.getInstance().getProfile());
		return EntrypointManager.getInstance().getProfile();
	}
}
