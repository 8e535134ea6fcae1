package com.ibm.rcl.ibmratl;

/**
 * A license for one feature, checked out from and in to a license server
 */
public interface License {

	/**
	 * Checks the license out from a license server of the license server path.
	 * 
	 * @throws LicenseException - If no license server grants the license.
	 */
	public void Out_Name() throws LicenseException;

	/**
	 * Checks the license in to the license server that granted it.
	 * 
	 * @throws LicenseException
	 */
	public void In_Name() throws LicenseException;
}
