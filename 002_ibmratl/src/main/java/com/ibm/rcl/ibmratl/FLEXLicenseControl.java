package com.ibm.rcl.ibmratl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The license library's settings, shared by every License: the license server path, whether the
 * registry is read and whether checkouts are node locked.
 */
public class FLEXLicenseControl implements LicenseControl {

	/** One license server path entry: a port, '@' and a host */
	private static final String ENTRY = "\\d+@[^@\\s" + File.pathSeparator + "]+";

	/** The license server path that was configured, null when none was */
	private static String portAtHostVals = null;

	private static boolean ignoreRegistry = false;

	private static boolean nodeLocked = false;

	/**
	 * The title, message and ports of the constructors are not used: no window is built.
	 * 
	 * @param juststartWindowTitle
	 * @throws LicenseConfigurationException - If neither the configured path nor the registry gives
	 * 						 a license server path.
	 */
	public FLEXLicenseControl(String juststartWindowTitle) throws LicenseConfigurationException {
		licenseServerPath();
	}

	public FLEXLicenseControl(String juststartWindowTitle, int[] ports) throws LicenseConfigurationException {
		this(juststartWindowTitle);
	}

	public FLEXLicenseControl(String juststartWindowTitle, String juststartWindowMessage) throws LicenseConfigurationException {
		this(juststartWindowTitle);
	}

	public FLEXLicenseControl(String juststartWindowTitle, String juststartWindowMessage, int[] portRange) throws LicenseConfigurationException {
		this(juststartWindowTitle);
	}

	/**
	 * @param ignore - true to read no license server path from the registry
	 */
	public static synchronized void ignoreRegistrySettings(boolean ignore) {
		ignoreRegistry = ignore;
	}

	/**
	 * @param nodeLocked - carried by each later checkout request
	 */
	public static synchronized void useNodeLocked(boolean nodeLocked) {
		FLEXLicenseControl.nodeLocked = nodeLocked;
	}

	static synchronized boolean isNodeLocked() {
		return nodeLocked;
	}

	/**
	 * Keeps the license server path for every later checkout.
	 * 
	 * @param portAtHost - entries port@host joined by File.pathSeparator
	 * @throws LicenseConfigurationException - If an entry is not a port, '@' and a host.
	 */
	public static synchronized void configureLicenseServerPortAtHostVals(String portAtHost) throws LicenseConfigurationException {
		checkPath(portAtHost);
		portAtHostVals = portAtHost;
	}

	private static void checkPath(String portAtHost) throws LicenseConfigurationException {
		if (portAtHost == null || !portAtHost.matches(ENTRY + "(" + File.pathSeparator + ENTRY + ")*")) {
			throw new LicenseConfigurationException("Invalid license server path: " + portAtHost);
		}
	}

	/**
	 * The configured license server path, else the registry's unless it is ignored. On this
	 * platform the registry is the file .flexlmrc in the user's home, with KEY=VALUE lines.
	 * 
	 * @return the license server path
	 * @throws LicenseConfigurationException - If neither gives a license server path.
	 */
	static synchronized String licenseServerPath() throws LicenseConfigurationException {
		String path = portAtHostVals;
		if (path == null && !ignoreRegistry) {
			Properties registry = new Properties();
			try (InputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".flexlmrc"))) {
				registry.load(in);
			} catch (IOException e) {
				// no registry: it gives no path
			}
			path = registry.getProperty("LM_LICENSE_FILE");
			if (path != null) {
				checkPath(path);
			}
		}
		if (path == null) {
			throw new LicenseConfigurationException("No license server path is configured");
		}
		return path;
	}

	public static void checkServerVersion(String serverVersion) throws LicenseException {
	}

	public static void addBorrowPluginLocation(String filename, String domain, String pluginlocation) throws LicenseException {
	}

	public static void removeBorrowPluginLocation(String domain, String pluginlocation) throws LicenseException {
	}

	public static void initializeRCLLogging(String loggingDirectory) throws LicenseException {
	}

	public static void initializeRCLLogging(String loggingDirectory, String loggingModuleName) throws LicenseException {
	}

	public static boolean configureRCLLogging(String loggingDirectory, String loggingModuleName, String eventFormat, String eventLevel, int maxFileSize,
			int maxFiles, int eventCount, int eventInterval, boolean console, boolean rollOver) throws LicenseException {
		return false;
	}
}
