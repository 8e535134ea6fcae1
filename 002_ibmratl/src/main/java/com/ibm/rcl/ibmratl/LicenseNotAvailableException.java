package com.ibm.rcl.ibmratl;

/**
 * Licensed number of users already reached
 */
public class LicenseNotAvailableException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseNotAvailableException(String message) {
		super(message, -4);
	}
}
