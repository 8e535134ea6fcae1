package com.ibm.rcl.ibmratl;

/**
 * An input of the caller is invalid (FlexLM's -42, invalid parameter)
 */
public class LicenseInvalidInputException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public LicenseInvalidInputException(String message) {
		super(message, -42);
	}
}
