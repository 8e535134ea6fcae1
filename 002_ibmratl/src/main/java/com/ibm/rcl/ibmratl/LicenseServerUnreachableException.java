package com.ibm.rcl.ibmratl;

/**
 * Cannot connect to a license server
 */
public class LicenseServerUnreachableException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseServerUnreachableException(String message) {
		super(message, -15);
	}
}
