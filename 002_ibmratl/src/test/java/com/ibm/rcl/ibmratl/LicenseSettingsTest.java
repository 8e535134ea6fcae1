package com.ibm.rcl.ibmratl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

/**
 * The settings with no license server path configured: this class has a JVM of its own.
 */
public class LicenseSettingsTest {

	@Test
	public void registryGivesThePathUnlessIgnoredAndAFailedControlIsNotCached() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		assertNoControl();
		Files.write(new File(home, ".flexlmrc").toPath(), Collections.singleton("LM_LICENSE_FILE=27000@localhost"));
		LicenseControlFactory.ignoreRegistrySettings(true);
		assertNoControl();
		LicenseControlFactory.ignoreRegistrySettings(false);
		assertNotNull(LicenseControlFactory.getLicenseControl("title"));
	}

	private static void assertNoControl() {
		try {
			LicenseControlFactory.getLicenseControl("title");
			fail("a control without a license server path");
		} catch (LicenseException e) {
			assertEquals(LicenseConfigurationException.class, e.getClass());
			assertEquals(-1, e.getLicenseError());
		}
	}
}
