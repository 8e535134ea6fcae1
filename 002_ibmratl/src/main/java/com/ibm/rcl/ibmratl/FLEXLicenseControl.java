package com.ibm.rcl.ibmratl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The license library's settings, shared by every License: the license server path, whether the
 * registry is read, whether checkouts are node locked, the borrow plugin locations and the logging.
 */
public class FLEXLicenseControl implements LicenseControl {

	/** The library's own version, the same as the 002_ibmratl module's Maven version */
	public static final String VERSION = "1.0.0";

	/** For each domain of addBorrowPluginLocation, the properties file that holds it */
	private static final Map<String, String> borrowFiles = new HashMap<>();

	/** The library's events: printed nowhere until initializeRCLLogging or configureRCLLogging */
	static final Logger LOG = Logger.getLogger("com.ibm.rcl.ibmratl");

	static {
		LOG.setUseParentHandlers(false);
	}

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

	/**
	 * The library's version check: a license server must be at least as new as this library.
	 * 
	 * @param serverVersion - dotted numbers
	 * @throws LicenseConfigurationException - If serverVersion is older than VERSION.
	 * @throws LicenseInvalidInputException - If serverVersion is not dotted numbers.
	 */
	public static void checkServerVersion(String serverVersion) throws LicenseException {
		if (serverVersion == null || !serverVersion.matches("\\d{1,9}(\\.\\d{1,9})*")) {
			throw new LicenseInvalidInputException("Invalid server version: " + serverVersion);
		}
		String[] server = serverVersion.split("\\."), library = VERSION.split("\\.");
		for (int i = 0; i < Math.max(server.length, library.length); i++) {
			int difference = (i < server.length ? Integer.parseInt(server[i]) : 0) - (i < library.length ? Integer.parseInt(library[i]) : 0);
			if (difference < 0) {
				throw new LicenseConfigurationException("License server version " + serverVersion + " is older than license library version " + VERSION);
			}
			if (difference > 0) {
				return;
			}
		}
	}

	/**
	 * Records pluginlocation under the key domain in the properties file filename, created when
	 * missing, and remembers which file holds that domain.
	 * 
	 * @throws LicenseException - If the file cannot be read or written.
	 */
	public static synchronized void addBorrowPluginLocation(String filename, String domain, String pluginlocation) throws LicenseException {
		Properties locations = loadBorrowFile(filename);
		locations.setProperty(domain, pluginlocation);
		storeBorrowFile(filename, locations);
		borrowFiles.put(domain, filename);
	}

	/**
	 * Removes the key domain from the file that holds it when its value is pluginlocation, and
	 * forgets the domain.
	 * 
	 * @throws LicenseInvalidInputException - If no addBorrowPluginLocation recorded the domain.
	 * @throws LicenseException - If the file cannot be read or written.
	 */
	public static synchronized void removeBorrowPluginLocation(String domain, String pluginlocation) throws LicenseException {
		String filename = borrowFiles.get(domain);
		if (filename == null) {
			throw new LicenseInvalidInputException("No borrow plugin location is recorded for domain " + domain);
		}
		Properties locations = loadBorrowFile(filename);
		if (locations.getProperty(domain, "").equals(pluginlocation)) {
			locations.remove(domain);
			storeBorrowFile(filename, locations);
			borrowFiles.remove(domain);
		}
	}

	private static Properties loadBorrowFile(String filename) throws LicenseException {
		Properties locations = new Properties();
		if (new File(filename).exists()) {
			try (InputStream in = new FileInputStream(filename)) {
				locations.load(in);
			} catch (IOException e) {
				throw new LicenseConfigurationException(e.getMessage());
			}
		}
		return locations;
	}

	private static void storeBorrowFile(String filename, Properties locations) throws LicenseException {
		try (OutputStream out = new FileOutputStream(filename)) {
			locations.store(out, null);
		} catch (IOException e) {
			throw new LicenseConfigurationException(e.getMessage());
		}
	}

	/**
	 * Logs the library's events to loggingDirectory/rcl.log.
	 * 
	 * @throws LicenseConfigurationException - If the log file cannot be opened.
	 */
	public static void initializeRCLLogging(String loggingDirectory) throws LicenseException {
		initializeRCLLogging(loggingDirectory, "rcl");
	}

	/**
	 * Logs the library's events at level INFO to loggingDirectory/loggingModuleName.log.
	 * 
	 * @throws LicenseConfigurationException - If the log file cannot be opened.
	 */
	public static void initializeRCLLogging(String loggingDirectory, String loggingModuleName) throws LicenseException {
		if (!configureRCLLogging(loggingDirectory, loggingModuleName, "%1$tF %1$tT %4$s %5$s%n", "INFO", 0, 1, 0, 0, false, false)) {
			throw new LicenseConfigurationException("Cannot open the log file of " + loggingModuleName + " in " + loggingDirectory);
		}
	}

	/**
	 * Logs the library's events to loggingDirectory/loggingModuleName.log, appending, or with rollOver
	 * to loggingModuleName%g.log, maxFiles files of maxFileSize bytes. It replaces the earlier call's
	 * file. eventCount and eventInterval have no counterpart in java.util.logging and are not used.
	 * 
	 * @param eventFormat - a java.util.Formatter pattern over the arguments of SimpleFormatter: 1 date,
	 * 						 2 source, 3 logger, 4 level, 5 message, 6 thrown
	 * @param eventLevel - a java.util.logging.Level name
	 * @return true when the log file is open, false when it cannot be opened
	 * @throws LicenseInvalidInputException - If eventLevel is not a level.
	 */
	public static synchronized boolean configureRCLLogging(String loggingDirectory, String loggingModuleName, String eventFormat, String eventLevel,
			int maxFileSize, int maxFiles, int eventCount, int eventInterval, boolean console, boolean rollOver) throws LicenseException {
		Level level;
		try {
			level = Level.parse(eventLevel);
		} catch (IllegalArgumentException | NullPointerException e) {
			throw new LicenseInvalidInputException("Invalid event level: " + eventLevel);
		}
		// closed first: a file still open in the earlier handler would be locked
		for (Handler earlier : LOG.getHandlers()) {
			LOG.removeHandler(earlier);
			earlier.close();
		}
		Handler file;
		try {
			String pattern = loggingDirectory + "/" + loggingModuleName;
			file = rollOver ? new FileHandler(pattern + "%g.log", maxFileSize, maxFiles, true) : new FileHandler(pattern + ".log", true);
		} catch (IOException e) {
			return false;
		}
		Formatter formatter = new Formatter() {
			@Override
			public String format(LogRecord event) {
				return String.format(eventFormat, new Date(event.getMillis()), event.getSourceClassName() + " " + event.getSourceMethodName(),
						event.getLoggerName(), event.getLevel().getName(), formatMessage(event), event.getThrown() == null ? "" : event.getThrown());
			}
		};
		file.setFormatter(formatter);
		LOG.addHandler(file);
		if (console) {
			Handler consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.ALL);
			consoleHandler.setFormatter(formatter);
			LOG.addHandler(consoleHandler);
		}
		LOG.setLevel(level);
		return true;
	}
}
