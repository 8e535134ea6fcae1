package com.ibm.rcl.ibmratl;

/**
 * A failure of the license library, with the status behind it in FlexLM's numbering
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int licenseError;

	/**
	 * @param message
	 * @param licenseError - the status, for example -1 no license server path, -4 licensed number
	 * 						 of users already reached, -5 no such feature, -15 cannot connect to a
	 * 						 license server
	 */
	public LicenseException(String message, int licenseError) {
		super(message);
		this.licenseError = licenseError;
	}

	/**
	 * @return the status behind this exception
	 */
	public int getLicenseError() {
		return licenseError;
	}
}
