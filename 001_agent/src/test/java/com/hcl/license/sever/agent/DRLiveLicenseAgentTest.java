/*
 * Runs the agent as a separate JVM against a loopback license server double and drives it over
 * socket.io, checking the text it answers for each event and what it prints when it cannot start.
 * startAgent must run first: it starts the double, launches the agent with the double's port@host
 * and a free agent port, waits for its start line and connects the shared client that emit uses.
 * stopAgent closes all three.
 */
package com.hcl.license.sever.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent as it runs, in a child JVM, asked by a socket.io client. Its license server is a
 * double that refuses every checkout: -4 for feature F, -5 for any other. It never grants.
 */
public class DRLiveLicenseAgentTest {

	private static ServerSocket licenseServer;
	private static Process agent;
	private static Socket client;

	@BeforeClass
	public static void startAgent() throws Exception {
		// Port 0 lets the system pick a free port, and the loopback address keeps the double off
		// the network.
		licenseServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (java.net.Socket socket = licenseServer.accept()) {
					String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					// One line comes in and one status line goes out, as FLEXLicense.send expects:
					// a request for feature F gets -4, any other gets -5.
					new PrintWriter(socket.getOutputStream(), true).println(line.startsWith("checkout F ") ? -4 : -5);
				} catch (Exception e) {
					// Accept fails once the socket is closed by stopAgent or by the checkout test,
					// and that ends this thread.
					return;
				}
			}
		}).start();
		int port = freePort();
		// The agent takes the license server path first and its own listening port second.
		agent = agent(licenseServer.getLocalPort() + "@localhost", String.valueOf(port)).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(agent.getInputStream()));
		// Reads the agent's merged output until it reports being started, so no event is emitted
		// before the agent listens.
		for (String line = ""; !line.equals("License server agent is started."); line = out.readLine()) {
			assertTrue("the agent stopped before it started", line != null);
		}
		client = IO.socket("http://localhost:" + port);
		client.connect();
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		client.close();
		agent.destroy();
		licenseServer.close();
	}

	@Test
	public void checkoutAnswersWhyNoLicenseWasGranted() throws Exception {
		// The double's -4 for F must come back as not available, and its -5 for G as an
		// unsupported feature.
		assertEquals("License is not available", emit("checkout", "s1:F:1.0"));
		assertEquals("License server system does not support required license feature", emit("checkout", "s2:G:2.0"));
		// With the double closed, connections are refused, so the agent finds no license server at
		// all.
		licenseServer.close();
		assertEquals("License server is not reachable", emit("checkout", "s3:F:1.0"));
	}

	@Test
	public void checkinAnswersSuccess() throws Exception {
		assertEquals("success", emit("checkin", "s1:F:1.0"));
	}

	@Test
	public void clearlistAnswersSuccess() throws Exception {
		assertEquals("success", emit("clearlist", "s1::s2"));
	}

	@Test
	public void startFailsWithoutServerPathOrPort() throws Exception {
		assertTrue(run(agent()).startsWith("Usage:"));
		// "localhost" has no port and no '@', so it is not a path entry; the trailing newline
		// added by run makes the check match the end of that line.
		assertTrue(run(agent("localhost", "6666")).contains("Initialization failed to license server: localhost\n"));
		// Holding this socket open keeps the port bound, so the agent cannot listen on it.
		try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			String port = String.valueOf(taken.getLocalPort());
			assertTrue(run(agent("27000@localhost", port)).contains("License server agent port " + port + " is not available.\n"));
		}
	}

	private static Object emit(String event, String data) throws Exception {
		CompletableFuture<Object> answer = new CompletableFuture<>();
		// The agent's acknowledgement completes the future with its first argument, the answer
		// text.
		client.emit(event, data, (Ack) args -> answer.complete(args[0]));
		// A missing acknowledgement fails the test with a timeout after 20 seconds instead of
		// hanging it.
		return answer.get(20, TimeUnit.SECONDS);
	}

	private static ProcessBuilder agent(String... args) {
		// Uses the running JVM's java binary and class path, so the child runs the same agent
		// classes.
		ProcessBuilder agent = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), DRLiveLicenseAgent.class.getName());
		agent.command().addAll(java.util.Arrays.asList(args));
		// Merging stderr into stdout lets one reader see both the start line and any error
		// message.
		return agent.redirectErrorStream(true);
	}

	/** Runs the agent to its end: its output, after checking that it exited with 1 */
	private static String run(ProcessBuilder agent) throws Exception {
		Process process = agent.start();
		// Every line, the last one included, ends with "\n".
		String out = new BufferedReader(new InputStreamReader(process.getInputStream())).lines().collect(Collectors.joining("\n", "", "\n"));
		assertEquals(1, process.waitFor());
		return out;
	}

	private static int freePort() throws Exception {
		// The socket is closed on return, which releases the port for the agent to bind.
		try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
