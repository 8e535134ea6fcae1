package com.ibm.rcl.ibmratl;

/**
 * The license library is not configured: no usable license server path, or a setting it cannot take
 */
public class LicenseConfigurationException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseConfigurationException(String message) {
		super(message, -1);
	}
}
