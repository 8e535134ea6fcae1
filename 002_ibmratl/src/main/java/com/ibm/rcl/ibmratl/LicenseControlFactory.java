package com.ibm.rcl.ibmratl;

/**
 * A factory to get the LicenseControl
 */
public class LicenseControlFactory {

	
    /**
     * Shared by every getLicenseControl overload and created only on the first successful call.
     * Later calls return this instance and ignore their own arguments, so the first caller's
     * window title, message and ports win. Nothing shown ever resets it to null.
     */
    private static LicenseControl control = null;
    
    /**
     * Joins user name and session id into one string for FLEXLicense. For example, "user1" and
     * "s42" become "user1#@%$@#s42".
     */
    static final private String USER_NAME_AND_SESSION_ID_SEPARATOR = "#@%$@#";
	
	/**
	 * Tells the license library whether to ignore configuration settings found in the registry.
	 * 
	 * @param ignore - true to ignore the registry settings
	 * @throws LicenseException
	 */
	public static synchronized void ignoreRegistrySettings(boolean ignore) throws LicenseException {
		FLEXLicenseControl.ignoreRegistrySettings(ignore);
	}
	
	/**
	 * Sets whether the license library treats the FlexLM communication as node locked.
	 * 
	 * @param nodeLocked
	 * @throws LicenseException 
	 */
	public static synchronized void useNodeLocked(boolean nodeLocked) throws LicenseException {
		FLEXLicenseControl.useNodeLocked(nodeLocked);
	}
	
	/**
     * Supply an alternative license server configuration to the license library.
	 * 
	 * @param portAtHost - the license server configuration
	 * @throws LicenseException
	 */
	public static synchronized void configureLicenseServerPortAtHostVals(String portAtHost) throws LicenseException {
		FLEXLicenseControl.configureLicenseServerPortAtHostVals(portAtHost);
	}
	
	/**
     * Passes the server version to the license library for its version check.
	 * 
	 * @param serverVersion - the version of server based on which the 
	 * 						 library version mismatch check will be done.
	 * 
	 * @throws LicenseException
	 */
	public static synchronized void checkServerVersion(String serverVersion) throws LicenseException {
		FLEXLicenseControl.checkServerVersion(serverVersion);
	}

	/**
	 * Get the instance of LicenseControl
	 * 
	 * @param juststartWindowTitle
	 * @param ports
	 * @return LicenseControl
	 * @throws LicenseException
	 */
	public static synchronized LicenseControl getLicenseControl(String juststartWindowTitle, int[]ports) throws LicenseException{
		// If the constructor throws, control stays null and the next call tries to build it again.
		if(control==null){
			try{
				// The exception is rethrown unchanged, so the caller sees the same
				// LicenseConfigurationException and nothing is cached.
				control = new FLEXLicenseControl(juststartWindowTitle, ports);
			}catch(LicenseConfigurationException e){
				throw e;
			}
		}
		return control;
	}
	
	/**
	 * @param juststartWindowTitle
	 * @return LicenseControl
	 * @throws LicenseException
	 */
	public static synchronized LicenseControl getLicenseControl(String juststartWindowTitle) throws LicenseException{
		if(control==null){
			try{
				// Fails the same way as the other overloads: on any LicenseException control stays
				// null.
				control = new FLEXLicenseControl(juststartWindowTitle);
			}catch(LicenseException e){
				throw e;
			}
		}
		return control;
	}
	
	/**
	 * @param juststartWindowTitle
	 * @param juststartWindowMessage
	 * @param portRange
	 * @return LicenseControl
	 * @throws LicenseException
	 */
	public static synchronized LicenseControl getLicenseControl(String juststartWindowTitle, String juststartWindowMessage, int[] portRange) throws LicenseException{
		if(control==null){
			try{
				control = new FLEXLicenseControl(juststartWindowTitle, juststartWindowMessage, portRange);
			}catch(LicenseException e){
				throw e;				
			}
		}
		return control;
	}
	
	/**
	 * Synchronized on the class like the other overloads, so only one thread can create control.
	 * Static methods on FLEXLicenseControl called from here also run under that lock.
	 */
	public static synchronized LicenseControl getLicenseControl(String juststartWindowTitle, String juststartWindowMessage) throws LicenseException{
		if(control==null){
			try{
				control = new FLEXLicenseControl(juststartWindowTitle, juststartWindowMessage);
			}catch(LicenseException e){
				throw e;
			}
		}
		return control;
	}
	
	/**
	 * Unlike the other newLicense overloads, this one checks nothing and passes userName without a
	 * session id.
	 */
	public static License newLicense(int[] featureDetails, String userName, int dupGroup, int numberOfLicenses, int lingerTime, int[]ports)
	{
		return new FLEXLicense(featureDetails, userName, dupGroup, numberOfLicenses, lingerTime, ports);
	}
	/**
	 * @param featureDetails
	 * @param userName
	 * @param sessionId
	 * @param dupGroup
	 * @param numberOfLicenses
	 * @param lingerTime
	 * @param ports
	 * @throws LicenseException
	 */
	public static License newLicense(int[] featureDetails, String userName, String sessionId, int dupGroup, int numberOfLicenses, int lingerTime, int[]ports) throws LicenseException{
		/* input validation - if featureDetails is null */
		if(featureDetails == null){
			throw new LicenseInvalidInputException("Invalid feature details");
		}
		/* input validation - sessionId is null or zero length */
		/* User Name & Session Id given in a single string */
		if(sessionId==null || sessionId.length()==0){
			// A missing session id is reported as "Invalid key", not by its own name.
			throw new LicenseInvalidInputException("Invalid key");
		}
		/* input validation - UserName is null */
		if(userName == null){
			throw new LicenseInvalidInputException("User Name null");
		}
		
		/* make sure that dupGroup, number of licenses and linger time are
		 * positive or zero, negative values are not valid 
		 */
		if (dupGroup < 0 || numberOfLicenses < 0 || lingerTime < 0) {
			throw new LicenseInvalidInputException("dupGroup or numberOfLicenses or lingerTimeshould be greater than 0.");
		}
		
		String userNameAndSession = userName + USER_NAME_AND_SESSION_ID_SEPARATOR + sessionId;

		return new FLEXLicense(featureDetails, userNameAndSession, dupGroup, numberOfLicenses, lingerTime, ports);
	}
	
	/**
	 * @param featureName
	 * @param featureVersion
	 * @param dupGroup
	 * @param numberOfLicenses
	 * @param lingerTime
	 * @param ports
	 * @throws LicenseException
	 */
	public static License newLicense(String featureName, String featureVersion, int dupGroup, int numberOfLicenses, int lingerTime, int[]ports) throws LicenseException{
		/* input validation - feature name is null or zero length */
		if(featureName==null || featureName.length()==0){
			throw new LicenseInvalidInputException("Invalid feature name");
		}
		
		/* input validation - feature version null or zero length */
		if(featureVersion==null || featureVersion.length()==0){
			throw new LicenseInvalidInputException("Invalid feature version");
		}
		
		return new FLEXLicense(featureName, featureVersion, dupGroup, numberOfLicenses, lingerTime, ports);
	}

	/**
	 * A method to create a new License object.  This method is part of the public API.
	 * 
	 * @param featureName - The name of the feature to be used.
	 * @param featureVersion - The version of the feature.
	 * @param dupGroup - A bit-mask describing which data is used to uniquely identify the user.
	 * @param sessionId - Describes the user's session; must not be null or empty.
	 * @param numberOfLicenses - The number of licenses.
	 * @param lingerTime - The time in seconds, that the license should linger on the FLEX server.
	 * @param ports
	 * @throws LicenseException - If an input is invalid.
	 */
	public static License newLicense(String featureName, String featureVersion, int dupGroup, String sessionId, int numberOfLicenses, int lingerTime,int[]ports) throws LicenseException{
		if(featureName==null || featureName.length()==0){
			throw new LicenseInvalidInputException("Invalid feature name");
		}
		if(featureVersion==null || featureVersion.length()==0){
			throw new LicenseInvalidInputException("Invalid feature version");
		}
		// The session id is passed on by itself, not joined to a user name.
		if(sessionId==null || sessionId.length()==0){
			throw new LicenseInvalidInputException("Invalid key");
		}
		// Here the arguments reach the constructor as name, version, sessionId, dupGroup, which is
		// not the order this method's parameters are declared in.
		return new FLEXLicense(featureName, featureVersion, sessionId, dupGroup, numberOfLicenses, lingerTime, ports);		
	}

	/**
	 * A method to create a new License object.  This method is part of the public API.
	 * 
	 * @param featureName - The name of the feature to be used.
	 * @param featureVersion - The version of the feature.
	 * @param userName - The name of the user to be used.
	 * @param sessionId - Describes the user's session; must not be null or empty.
	 * @param dupGroup - A bit-mask describing which data is used to uniquely identify the user.
	 * @param numberOfLicenses - The number of licenses.
	 * @param lingerTime - The time in seconds, that the license should linger on the FLEX server.
	 * @param ports
	 * @throws LicenseException - If an input is invalid.
	 */
	public static License newLicense(String featureName, String featureVersion, String userName, String sessionId, int dupGroup, int numberOfLicenses, int lingerTime,int[]ports) throws LicenseException{
		if(featureName==null || featureName.length()==0){
			throw new LicenseInvalidInputException("Invalid feature name");
		}
		if(featureVersion==null || featureVersion.length()==0){
			throw new LicenseInvalidInputException("Invalid feature version");
		}
		// userName is not checked here. By Java string concatenation, a null userName becomes the
		// text "null" in the joined string.
		if(sessionId==null || sessionId.length()==0){
			throw new LicenseInvalidInputException("Invalid key");
		}
		
		/* User Name and Session Id given in a single string */
		String userNameAndSession = userName + USER_NAME_AND_SESSION_ID_SEPARATOR + sessionId;

		return new FLEXLicense(featureName, featureVersion, userNameAndSession, dupGroup, numberOfLicenses, lingerTime, ports);		
	}

	/**
	 * A method to create a new License object.  This method is part of the public API.
	 * 
	 * @param featureName - The name of the feature to be used.
	 * @param userName - the name of the user
	 * @param sessionId - Describes the user's session; must not be null or empty.
	 * @param dupGroup - A bit-mask describing which data is used to uniquely identify the user.
	 * @param numberOfLicenses - The number of licenses.
	 * @param lingerTime - The time in seconds, that the license should linger on the FLEX server.
	 * @param ports
	 * @throws LicenseException - If an input is invalid.
	 */
	public static License newLicense(String featureName, String userName, String sessionId, int dupGroup, int numberOfLicenses, int lingerTime,int[]ports) throws LicenseException{
		/* input validation - feature name is null or zero length */
		if(featureName==null || featureName.length()==0){
			throw new LicenseInvalidInputException("Invalid feature name");
		}
		
		/* input validation - sessionId is null or zero length */
		/* User Name & Session Id given in a single string */
		if(sessionId==null || sessionId.length()==0){
			throw new LicenseInvalidInputException("Invalid key");
		}
		/* input validation - UserName is null */
		if(userName == null){
			throw new LicenseInvalidInputException("User Name null");
		}
		
		String userNameAndSession = userName + USER_NAME_AND_SESSION_ID_SEPARATOR + sessionId;
				
		return new FLEXLicense(featureName, null, userNameAndSession, dupGroup, numberOfLicenses, lingerTime, ports);		
	}

    /**
     * Synchronized, so it cannot run at the same time as creation of control or the other static
     * configuration calls.
     */
    public static synchronized void addBorrowPluginLocation(String filename, String domain, String pluginlocation) throws LicenseException{

        FLEXLicenseControl.addBorrowPluginLocation(filename, domain, pluginlocation);
    }
    
    public static synchronized void removeBorrowPluginLocation(String domain, String pluginlocation) throws LicenseException{

        FLEXLicenseControl.removeBorrowPluginLocation(domain, pluginlocation);
    }


    /**
     * This method initializes RCL specific logging.
     * 
     * @param loggingDirectory - the folder to which log file shall be placed
     * @throws LicenseException
     */    
    public static synchronized void initializeRCLLogging(String loggingDirectory) throws LicenseException {
    	 FLEXLicenseControl.initializeRCLLogging(loggingDirectory);
    }

    /**
     * This method initializes RCL specific logging.
     * 
     * @param loggingDirectory - the folder to which log file shall be placed
     * @param loggingModuleName - the name of the module. This can be used to distinguish various components 
     * @throws LicenseException
     */     
    public static synchronized void initializeRCLLogging(String loggingDirectory,String loggingModuleName) throws LicenseException {
    	 FLEXLicenseControl.initializeRCLLogging(loggingDirectory, loggingModuleName);
    }

    /**
     * This method provides the flexibility to configure RCL logging.
     * 
     * @param loggingDirectory - the folder to which log file shall be placed
     * @param loggingModuleName - the name of the module. This can be used to distinguish various components 
     * @param eventFormat - the format of the logged events
     * @param eventLevel - the level of the logged events
     * @param maxFileSize - maximum file size above which the current file rolls over
     * @param maxFiles - maximum number of files of this type
     * @param eventCount - number of events after which rolling over to be triggered
     * @param eventInterval - time-after which rolling over to be triggered
     * @param console - if true, log messages also go to console, else not.
     * @param rollOver - if true, the files will roll over based on the rollover params.
     *
     * @return the result reported by the license library
     * @throws LicenseException
     */
    public static synchronized boolean configureRCLLogging(
        String loggingDirectory,
        String loggingModuleName,
        String eventFormat, 
        String eventLevel, 
        int maxFileSize, 
        int maxFiles, 
        int eventCount,
        int eventInterval, 
        boolean console,
        boolean rollOver ) throws LicenseException {
       
    	 // The boolean comes straight from FLEXLicenseControl. No values are checked or defaulted
    	 // here.
    	 return FLEXLicenseControl.configureRCLLogging(
    			 loggingDirectory, loggingModuleName,
    			 eventFormat, eventLevel, maxFileSize, maxFiles,
    			 eventCount, eventInterval, console, rollOver);
    }
}
