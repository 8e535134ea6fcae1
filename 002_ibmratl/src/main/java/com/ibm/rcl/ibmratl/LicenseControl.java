package com.ibm.rcl.ibmratl;

/**
 * The license library's control, got from LicenseControlFactory
 */
public interface LicenseControl {
}
