/*
 * Base for the Robolectric tests. It points the app at a resource folder and starts MainActivity,
 * then gives static helpers that run scripts on the page root, read its properties and search the
 * captured log. await is how work done on the app's other threads becomes visible to a test: each
 * turn it sleeps in real time and then advances the main looper, so posted callbacks run and their
 * log lines appear for logged and awaitScript.
 */
package com.jalnovex.pointvt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches MainActivity on the test page (src/test/resources/server), runs scripts on its root
 * and waits, with real time for the sockets' threads, for what reaches the log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected MainActivity launch(String server) {
		// Set before setup so it is in place while the activity starts; getResource gives null for
		// a folder missing from the test resources, and toString then throws.
		System.setProperty("moml.appServer", getClass().getResource("/" + server + "/").toString());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Either line ends the wait, so launching a missing start page still returns.
		await(() -> logged("page loaded") || logged("xml.fileNotFound"));
		return activity;
	}

	@After
	public void destroyActivity() {
		// Skips tests that never launched and activities a test has already destroyed.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	protected static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; it is released on close, so a test can bind it
		// again straight after.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	protected static String run(String script) {
		return MainActivity.momlView.getRoot().runScript(script);
	}

	protected static Object rootProperty(String name) {
		return MainActivity.momlView.getRoot().getProperty(name);
	}

	protected static void await(BooleanSupplier condition) {
		// Ten seconds of wall time before the assertion fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Runs whatever other threads posted to the main looper; without it their callbacks
			// would never reach the log.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	protected static boolean logged(String fragment) {
		return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains(fragment));
	}

	/** Waits for a script that matches regex to run; gives its first group. */
	protected static String awaitScript(String regex) {
		Pattern pattern = Pattern.compile("script " + regex);
		// One-slot array so the lambda can hand the match back.
		String[] group = new String[1];
		await(() -> ShadowLog.getLogsForTag("MOML").stream().anyMatch(log -> {
			Matcher matcher = pattern.matcher(log.msg);
			if (matcher.find()) {
				// With no capture group the whole match is returned, e.g. the pattern x\(\) gives
				// "script x()".
				group[0] = matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
			}
			return group[0] != null;
		}));
		return group[0];
	}
}
