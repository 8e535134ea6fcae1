package com.ibm.rcl.ibmratl;

/**
 * No such feature exists on the license server
 */
public class LicenseNotFoundException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseNotFoundException(String message) {
		super(message, -5);
	}
}
