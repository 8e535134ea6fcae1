package com.ibm.rcl.ibmratl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * A license for one feature, checked out from the license servers of the library's license server
 * path. Each request is one text line answered by one line, a status number: a protocol that stands
 * in for the FlexLM wire protocol.
 */
public class FLEXLicense implements License {

	/** How long a license server may take to accept a connection and to answer, in milliseconds */
	private static final int TIMEOUT = 3000;

	private final String featureName;
	private final String featureVersion;
	private final String user;
	private final int dupGroup;
	private final int numberOfLicenses;
	private final int lingerTime;

	/** The path entry of the license server that granted the license, null when none did */
	private String grantedBy = null;

	/**
	 * A license for the OS user. The ports of the constructors are not used.
	 */
	public FLEXLicense(String featureName, String featureVersion, int dupGroup, int numberOfLicenses, int lingerTime, int[] ports) {
		this(featureName, featureVersion, System.getProperty("user.name"), dupGroup, numberOfLicenses, lingerTime, ports);
	}

	/**
	 * @param featureVersion - null for no version
	 * @param user - the user as the license server sees it
	 */
	public FLEXLicense(String featureName, String featureVersion, String user, int dupGroup, int numberOfLicenses, int lingerTime, int[] ports) {
		this.featureName = featureName;
		this.featureVersion = featureVersion;
		this.user = user;
		this.dupGroup = dupGroup;
		this.numberOfLicenses = numberOfLicenses;
		this.lingerTime = lingerTime;
	}

	/**
	 * @param featureDetails - sent unchanged, comma-separated, as the feature, with no version
	 */
	public FLEXLicense(int[] featureDetails, String userName, int dupGroup, int numberOfLicenses, int lingerTime, int[] ports) {
		this(Arrays.stream(featureDetails).mapToObj(String::valueOf).collect(Collectors.joining(",")), null, userName, dupGroup,
				numberOfLicenses, lingerTime, ports);
	}

	/**
	 * Asks each license server of the path in order until one grants.
	 * 
	 * @throws LicenseException - The last refusal; LicenseServerUnreachableException when no license
	 * 						 server could be reached; LicenseConfigurationException when there is no path.
	 */
	public synchronized void Out_Name() throws LicenseException {
		String request = "checkout " + feature() + " " + user + " " + numberOfLicenses + " " + dupGroup + " " + lingerTime + " "
				+ FLEXLicenseControl.isNodeLocked();
		LicenseException refusal = null;
		for (String server : FLEXLicenseControl.licenseServerPath().split(File.pathSeparator)) {
			int status;
			try {
				status = send(server, request);
			} catch (IOException | IllegalArgumentException e) {
				continue;
			}
			if (status == 0) {
				grantedBy = server;
				log("checkout", 0);
				return;
			}
			refusal = refusal(status);
		}
		if (refusal == null) {
			refusal = new LicenseServerUnreachableException("Cannot connect to a license server");
		}
		log("checkout", refusal.getLicenseError());
		throw refusal;
	}

	/**
	 * Checks the license in on the license server that granted it; nothing when none did.
	 */
	public synchronized void In_Name() throws LicenseException {
		if (grantedBy == null) {
			return;
		}
		LicenseException refusal;
		try {
			int status = send(grantedBy, "checkin " + feature() + " " + user);
			grantedBy = null;
			refusal = status == 0 ? null : refusal(status);
		} catch (IOException | IllegalArgumentException e) {
			refusal = new LicenseServerUnreachableException("Cannot connect to license server " + grantedBy);
		}
		log("checkin", refusal == null ? 0 : refusal.getLicenseError());
		if (refusal != null) {
			throw refusal;
		}
	}

	/** Logs a checkout or checkin: INFO when granted, WARNING when refused or no server was reached */
	private void log(String request, int status) {
		FLEXLicenseControl.LOG.log(status == 0 ? Level.INFO : Level.WARNING,
				request + " feature " + featureName + " version " + featureVersion + " user " + user + " status " + status);
	}

	/** The feature and its version, '-' for none */
	private String feature() {
		return featureName + " " + (featureVersion == null ? "-" : featureVersion);
	}

	private static LicenseException refusal(int status) {
		switch (status) {
		case -4:
			return new LicenseNotAvailableException("Licensed number of users already reached");
		case -5:
			return new LicenseNotFoundException("No such feature exists");
		default:
			return new LicenseException("License server refused with status " + status, status);
		}
	}

	/**
	 * @param server - port@host
	 * @return the status the license server answered
	 */
	private static int send(String server, String request) throws IOException {
		int at = server.indexOf('@');
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(server.substring(at + 1), Integer.parseInt(server.substring(0, at))), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(request + "\n");
			out.flush();
			return Integer.parseInt(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
		}
	}
}
