/*
 * Exercises FLEXLicense and FLEXLicenseControl through LicenseControlFactory, using loopback
 * doubles that answer every request with one fixed status and record each request line. Each test
 * sets the license server path it needs before checking out, because the settings in
 * FLEXLicenseControl are static and carry over from one test to the next. stopServers closes the
 * doubles after each test, which ends their threads. LicenseSettingsTest reuses assertThrows.
 */
package com.ibm.rcl.ibmratl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Checkouts against license server doubles that refuse with a given status and never grant.
 */
public class CheckoutTest {

	private final List<ServerSocket> servers = new ArrayList<>();
	/**
	 * Synchronized because each double's thread adds to it; entries are in the order the doubles
	 * were asked.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void stopServers() throws Exception {
		for (ServerSocket server : servers) {
			server.close();
		}
	}

	@Test
	public void licenseServerPathIsPortAtHostEntries() throws Exception {
		// No port, a port that is not a number, a second entry without a port, and null each fail
		// checkPath with status -1.
		for (String path : new String[] { "localhost", "x@host", "27000@a:b", null }) {
			assertThrows(LicenseConfigurationException.class, -1, () -> LicenseControlFactory.configureLicenseServerPortAtHostVals(path));
		}
		LicenseControlFactory.configureLicenseServerPortAtHostVals("27000@a:27001@b.example");
	}

	@Test
	public void refusalsMapToTheirExceptionsAndTheLastRefusalIsThrown() throws Exception {
		String closed = closedServer();
		License license = LicenseControlFactory.newLicense("F", "1.0", 2, "s1", 1, 0, null);
		// Path -5, closed, -4: the -5 refusal is kept, the closed entry is skipped as unreachable,
		// and the -4 refusal replaces the -5 one, so -4 is thrown.
		LicenseControlFactory.configureLicenseServerPortAtHostVals(refusingServer(-5) + ":" + closed + ":" + refusingServer(-4));
		assertThrows(LicenseNotAvailableException.class, -4, license::Out_Name);
		// Only the two doubles got a request; the closed entry records nothing.
		assertEquals(2, requests.size());
		LicenseControlFactory.configureLicenseServerPortAtHostVals(closed + ":" + refusingServer(-5));
		assertThrows(LicenseNotFoundException.class, -5, license::Out_Name);
		LicenseControlFactory.configureLicenseServerPortAtHostVals(refusingServer(-7));
		// -7 has no exception class of its own, so a plain LicenseException carries it.
		assertThrows(LicenseException.class, -7, license::Out_Name);
		LicenseControlFactory.configureLicenseServerPortAtHostVals(closed);
		// No entry answered, so no refusal was kept and Out_Name throws the -15 unreachable
		// exception.
		assertThrows(LicenseServerUnreachableException.class, -15, license::Out_Name);
		// Nothing was ever granted, so In_Name returns without a request and the count is 2 + 1 +
		// 1 = 4.
		license.In_Name();
		assertEquals(4, requests.size());
	}

	@Test
	public void requestsCarryWhatTheFactoryWasGiven() throws Exception {
		LicenseControlFactory.configureLicenseServerPortAtHostVals(refusingServer(-4));
		LicenseControlFactory.useNodeLocked(true);
		assertThrows(LicenseNotAvailableException.class, -4, LicenseControlFactory.newLicense("F", "u", "s", 2, 1, 0, null)::Out_Name);
		assertThrows(LicenseNotAvailableException.class, -4, LicenseControlFactory.newLicense(new int[] { 7, 8 }, "u", 0, 1, 0, null)::Out_Name);
		// The fields follow Out_Name's order: feature, version ('-' for null), user, number of
		// licenses, dupGroup, linger time and the node locked flag set above.
		assertEquals("checkout F - u#@%$@#s 1 2 0 true", requests.get(0));
		// The int feature details are sent joined by commas, with no version.
		assertEquals("checkout 7,8 - u 1 0 0 true", requests.get(1));
	}

	@Test
	public void factoryRejectsInvalidInput() {
		// Each rejected input must raise LicenseInvalidInputException with exactly this message,
		// so these texts cannot change without this test changing too.
		assertInvalid("Invalid feature version", () -> LicenseControlFactory.newLicense("F", "", 2, 1, 0, null));
		assertInvalid("Invalid key", () -> LicenseControlFactory.newLicense("F", "1.0", "u", "", 2, 1, 0, null));
		assertInvalid("User Name null", () -> LicenseControlFactory.newLicense("F", null, "s", 2, 1, 0, null));
		assertInvalid("Invalid feature details", () -> LicenseControlFactory.newLicense((int[]) null, "u", "s", 2, 1, 0, null));
		assertInvalid("dupGroup or numberOfLicenses or lingerTimeshould be greater than 0.",
				() -> LicenseControlFactory.newLicense(new int[] { 7 }, "u", "s", 2, 1, -1, null));
	}

	@Test
	public void checkoutsAreLoggedAtTheConfiguredLevel() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		LicenseControlFactory.configureLicenseServerPortAtHostVals(refusingServer(-4));
		License license = LicenseControlFactory.newLicense("F", "1.0", 2, "s1", 1, 0, null);
		LicenseControlFactory.initializeRCLLogging(dir.getPath());
		assertThrows(LicenseNotAvailableException.class, -4, license::Out_Name);
		String event = "checkout feature F version 1.0 user s1 status -4";
		// The format of initializeRCLLogging gives date, time, level and message, and a -4 refusal
		// is logged at WARNING.
		assertTrue(read(dir, "rcl.log").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d WARNING " + event + "\\R"));
		LicenseControlFactory.configureRCLLogging(dir.getPath(), "agent", "%4$s|%5$s%n", "SEVERE", 0, 1, 0, 0, false, false);
		assertThrows(LicenseNotAvailableException.class, -4, license::Out_Name);
		// SEVERE filters out the WARNING, so the newly opened agent.log stays empty.
		assertEquals("", read(dir, "agent.log"));
		LicenseControlFactory.configureRCLLogging(dir.getPath(), "agent", "%4$s|%5$s%n", "INFO", 0, 1, 0, 0, false, false);
		assertThrows(LicenseNotAvailableException.class, -4, license::Out_Name);
		// The file is reopened for appending, and INFO now lets the WARNING through in the new
		// format.
		assertEquals("WARNING|" + event + System.lineSeparator(), read(dir, "agent.log"));
		// Each configureRCLLogging closes the earlier handlers, so rcl.log holds only the first
		// checkout.
		assertEquals(1, read(dir, "rcl.log").split("\\R").length);
	}

	@Test
	public void loggingRejectsUnknownLevelsAndMissingDirectories() throws Exception {
		String missing = Files.createTempDirectory("logs").resolve("missing").toString();
		// The level is parsed before any handler is touched, so an unknown level fails with -42.
		assertThrows(LicenseInvalidInputException.class, -42,
				() -> LicenseControlFactory.configureRCLLogging(missing, "agent", "%5$s%n", "LOUD", 0, 1, 0, 0, false, false));
		// A missing directory makes the FileHandler fail, and configureRCLLogging reports that as
		// false.
		assertFalse(LicenseControlFactory.configureRCLLogging(missing, "agent", "%5$s%n", "INFO", 0, 1, 0, 0, false, false));
		// initializeRCLLogging turns that false into a configuration exception with status -1.
		assertThrows(LicenseConfigurationException.class, -1, () -> LicenseControlFactory.initializeRCLLogging(missing));
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	interface Call {
		/**
		 * Unlike Runnable, this lets lambdas and method references throw LicenseException.
		 */
		void run() throws LicenseException;
	}

	static void assertThrows(Class<?> type, int status, Call call) {
		try {
			call.run();
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// throws nothing fails the test.
			fail("no " + type.getSimpleName());
		} catch (LicenseException e) {
			// The class must match exactly; a subclass of the expected type fails too.
			assertEquals(type, e.getClass());
			assertEquals(status, e.getLicenseError());
		}
	}

	private static void assertInvalid(String message, Call call) {
		try {
			call.run();
			fail("accepted: " + message);
		} catch (LicenseException e) {
			assertEquals(LicenseInvalidInputException.class, e.getClass());
			assertEquals(message, e.getMessage());
		}
	}

	/** A license server double that answers every request with status */
	String refusingServer(int status) throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		servers.add(server);
		new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					// The request is recorded before the answer is sent, so it is in the list by
					// the time the checkout returns.
					requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
					new PrintWriter(socket.getOutputStream(), true).println(status);
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		return server.getLocalPort() + "@localhost";
	}

	private static String closedServer() throws Exception {
		// The port is released on return, so nothing listens there and a connection to it is
		// refused.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			return server.getLocalPort() + "@localhost";
		}
	}
}
