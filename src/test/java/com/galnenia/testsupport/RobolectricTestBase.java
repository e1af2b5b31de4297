package com.galnenia.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnenia.auth.GalneniaAccount;
import com.galnenia.server.GalneniaServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the Galnenia servers' stand-in once (the test addresses on a second one, in maintenance),
 * points IntegrationApi at them, and captures what UnitySendMessage prints.
 */
public abstract class RobolectricTestBase {
	public static final GalneniaServerStandIn SERVER;
	public static final GalneniaServerStandIn TEST_SERVER;
	public static final String URL;

	static {
		try {
			SERVER = new GalneniaServerStandIn(0, false);
			TEST_SERVER = new GalneniaServerStandIn(0, true);
			// Port 0 lets the system choose a free port; start() returns the port actually bound,
			// so URL carries it.
			URL = "http://127.0.0.1:" + SERVER.start() + "/";
			String testUrl = "http://127.0.0.1:" + TEST_SERVER.start() + "/";
			System.setProperty("galnenia.integrationHost", URL);
			System.setProperty("galnenia.maintenanceUrl", URL + "authMaintenance.json");
			System.setProperty("galnenia.testIntegrationHost", testUrl);
			System.setProperty("galnenia.maintenanceTestUrl", testUrl + "authMaintenanceTest.json");
		} catch (IOException e) {
			// A failure to bind makes this class, and every subclass, fail to initialize.
			throw new ExceptionInInitializerError(e);
		}
	}

	private PrintStream originalOut;
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();

	@Before
	public void captureUnityMessages() {
		originalOut = System.out;
		// Autoflush is on so each println reaches the buffer at once.
		System.setOut(new PrintStream(unity, true));
	}

	@After
	public void restore() {
		System.setOut(originalOut);
		// Clearing instance makes the next test build a fresh account object instead of reusing
		// this test's one.
		ReflectionHelpers.setStaticField(GalneniaAccount.class, "instance", null);
	}

	protected String unityMessages() {
		return unity.toString();
	}

	/** Runs the main looper until UnitySendMessage has printed this line. */
	protected void awaitMessage(String line) {
		// The trailing newline makes a whole line match, so "Shop OnOk a" does not also match
		// "Shop OnOk ab".
		runUntil(() -> unityMessages().contains("UnitySendMessage " + line + "\n"));
	}

	public static void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// The condition is tested before any looper work, so a condition that is already true
			// returns at once.
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
