/*
 * Checks the registry lookup of the license server path, the server version check and the borrow
 * plugin locations, with no path configured beforehand.
 */
package com.ibm.rcl.ibmratl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

/**
 * The settings, with no license server path configured: this class has a JVM of its own.
 */
public class LicenseSettingsTest {

	@Test
	public void registryGivesThePathUnlessIgnoredAndAFailedControlIsNotCached() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// licenseServerPath reads user.home on each call, so pointing it at an empty temporary
		// directory leaves no registry file.
		System.setProperty("user.home", home.getPath());
		CheckoutTest.assertThrows(LicenseConfigurationException.class, -1, () -> LicenseControlFactory.getLicenseControl("title"));
		Files.write(new File(home, ".flexlmrc").toPath(), Collections.singleton("LM_LICENSE_FILE=27000@localhost"));
		LicenseControlFactory.ignoreRegistrySettings(true);
		// With the registry ignored, the file written above gives no path.
		CheckoutTest.assertThrows(LicenseConfigurationException.class, -1, () -> LicenseControlFactory.getLicenseControl("title"));
		LicenseControlFactory.ignoreRegistrySettings(false);
		// The same call now succeeds, so neither earlier failure was kept by the factory.
		assertNotNull(LicenseControlFactory.getLicenseControl("title"));
	}

	@Test
	public void serverVersionMustBeAtLeastTheLibrarys() throws Exception {
		LicenseControlFactory.checkServerVersion(FLEXLicenseControl.VERSION);
		LicenseControlFactory.checkServerVersion("1.0.0.1");
		CheckoutTest.assertThrows(LicenseConfigurationException.class, -1, () -> LicenseControlFactory.checkServerVersion("0.9.10"));
		CheckoutTest.assertThrows(LicenseInvalidInputException.class, -42, () -> LicenseControlFactory.checkServerVersion("abc"));
	}

	@Test
	public void borrowPluginLocationsAreKeptInTheirFile() throws Exception {
		File file = new File(Files.createTempDirectory("borrow").toFile(), "borrow.properties");
		LicenseControlFactory.addBorrowPluginLocation(file.getPath(), "d1", "/opt/p1");
		LicenseControlFactory.addBorrowPluginLocation(file.getPath(), "d2", "/opt/p2");
		LicenseControlFactory.removeBorrowPluginLocation("d1", "/opt/p1");
		Properties locations = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			locations.load(in);
		}
		// Removing d1 with its recorded value leaves only d2 in the shared file; Properties
		// compares equal to a map with the same entries.
		assertEquals(Collections.singletonMap("d2", "/opt/p2"), locations);
		// d1 was forgotten when it was removed, so a second removal finds no file for it and fails
		// with -42.
		CheckoutTest.assertThrows(LicenseInvalidInputException.class, -42, () -> LicenseControlFactory.removeBorrowPluginLocation("d1", "/opt/p1"));
	}
}
