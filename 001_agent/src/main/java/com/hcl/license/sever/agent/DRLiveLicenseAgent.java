/*
 * Runs a Socket.IO server on localhost that checks licenses out of and back into a license server
 * on behalf of connected clients. main checks the arguments, sets up license control once, then
 * registers "checkout", "checkin" and "clearlist" handlers, each answering through an
 * acknowledgement string. The static sessions map, keyed by session ID, holds each checked-out
 * License so a later checkin or clearlist event can return it. After start-up the main thread
 * sleeps forever, and a shutdown hook stops the server.
 */
package com.hcl.license.sever.agent;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.ibm.rcl.ibmratl.License;
import com.ibm.rcl.ibmratl.LicenseControl;
import com.ibm.rcl.ibmratl.LicenseControlFactory;
import com.ibm.rcl.ibmratl.LicenseException;
import com.ibm.rcl.ibmratl.LicenseNotAvailableException;
import com.ibm.rcl.ibmratl.LicenseNotFoundException;
import com.ibm.rcl.ibmratl.LicenseServerUnreachableException;

import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

public class DRLiveLicenseAgent {

	private static LicenseControl licControl;
	
	/**
	 * Shared by all event handlers, with one License per session ID; a second checkout for the
	 * same ID replaces the earlier map entry without checking that license in.
	 */
	private static Map<String,  License> sessions = new HashMap<String,  License>();
	
	public static void main(String[] args) throws InterruptedException, UnsupportedEncodingException {
		
		// Both the license server path and the agent port are required; any further arguments are
		// ignored.
		if (args.length < 2){
			/**
			 * Feature server complete license information required as an arguments then exit. 
			 */
			System.out.println("Usage:");
			System.out.println("	java DRLiveLicenseAgent [server_port@license_server_host_address] [agent_port]");
      System.out.println("");
			System.out.println("	Example:");
			System.out.println("		java DRLiveLicenseAgent 27000@1.2.3.4 6666");
			System.out.println("	OR");
			System.out.println("		java DRLiveLicenseAgent 27000@serverhostname 6666");
      System.out.println("");
			System.out.println("	Note: If there is a list of license server paths, they must be separated by colons : on UNIX and semicolons ; on Windows.");
      System.out.println("");      
			System.out.println("	Example:");
			System.out.println("		java DRLiveLicenseAgent 27000@1.2.3.4:27000@5.6.7.8 6666");
			System.out.println("	OR");
			System.out.println("		java DRLiveLicenseAgent 27000@1.2.3.4;27000@5.6.7.8 6666");
			System.exit(1);
		}
		String licenseServer = args[0];
		String agentPort = args[1];
    // The server binds to localhost only, so only clients on the same machine can reach it.
    String agentHostName = "localhost";
		
		// initialize number of license servers
		initialize(licenseServer);
		
		//Start license agent
		
		Configuration config = new Configuration();
		config.setHostname(agentHostName);
    	// A port that is not numeric throws NumberFormatException here, which ends main before the
    	// server starts.
    	config.setPort(Integer.parseInt(agentPort));

		// Timeouts are in milliseconds: pings go out every 5 s, and a client that does not answer
		// within 15 s is dropped.
		config.setPingTimeout(15000);
		config.setPingInterval(5000);
		config.setUpgradeTimeout(100000);
		
		final SocketIOServer server = new SocketIOServer(config);
		
		server.addConnectListener(new ConnectListener() {
			public void onConnect(SocketIOClient client) {
				System.out.println("Client connected : " + client.toString());
			}
		});
		
		server.addEventListener("checkout", String.class, new DataListener<String>() {
			@Override
			public void onData(SocketIOClient client, String data, AckRequest ackRequest) {
				System.out.println("Checkout is requested for: "+ data);
				// The acknowledgement carries either "success" or the failure message from
				// doCheckOUT.
				String retVal= doCheckOUT(data);
				ackRequest.sendAckData(retVal);
			}
		});
		
		server.addEventListener("checkin", String.class, new DataListener<String>() {
			@Override
			public void onData(SocketIOClient client, String data, AckRequest ackRequest) {
				System.out.println("Checkin is requested for: "+ data);
				doCheckIN(data);
				// This always acknowledges "success", even when no license was held for the
				// session or the checkin failed.
				ackRequest.sendAckData("success");
			}
		});
		server.addEventListener("clearlist", String.class, new DataListener<String>() {
			@Override
			public void onData(SocketIOClient client, String data, AckRequest ackRequest) {
				// data is a list of session IDs joined by "::", so "a::b" gives ["a","b"]. Each ID
				// found in the map is checked in, and a LicenseException is swallowed so the loop
				// goes on. Each entry is removed either way.
				String ids[] = data.split("::");
				for(int i=0;i<ids.length;i++){
					License localLicense = sessions.get(ids[i]);
					if(localLicense != null){
						try{
							System.out.println("Checkin - license for obsolete session: "+ ids[i]);
							localLicense.In_Name();
							System.out.println("Checkin - license is checked in successfully.");		
						}catch (LicenseException e){
						}
					}
					sessions.remove(ids[i]);
				}
				ackRequest.sendAckData("success");
			}
		});
		
		server.addDisconnectListener(new DisconnectListener() {
			public void onDisconnect(SocketIOClient client) {
				System.out.println("Client disconnected : " + client.toString());
			}
		});
		
		System.out.println("Starting License server agent..."); 
		try{
			server.start();
		}catch (Exception e){
			// Only a BindException prints a port message. Any start failure exits with status 1.
			if (e instanceof BindException){
				System.out.println("License server agent start FAILED.");
				System.out.println("License server agent port "+ agentPort +" is not available.");
			}
			System.exit(1);
		}
		System.out.println("License server agent is started.");
		System.out.println("License server agent URL is: "+ "http://" + agentHostName +":"+ agentPort);
		
		// Runs on JVM shutdown, for example Ctrl+C, and stops the server. Licenses still in
		// sessions are not checked in here.
		Runtime.getRuntime().addShutdownHook(new Thread() {
	        public void run() { 
				System.out.println("Stopping License server agent..."); 
				server.stop();
				System.out.println("License server agent is stopped.");
			}
	    });
			
	    // Keeps the main thread alive while the server handles events on its own threads.
	    while(true){
	    	Thread.sleep(10000);
	    }
		
	}
	
	/**
	 * Configures the server path, obtains the LicenseControl, then turns off registry settings.
	 * Any LicenseException exits with status 1, so the agent never starts without valid server
	 * details.
	 */
	private static void initialize(String licenseServer){
		try{
			System.out.println("Initializing license server(s) details: "+ licenseServer);
			
			//Get license initial setup
			LicenseControlFactory.configureLicenseServerPortAtHostVals(licenseServer);
	  		licControl = LicenseControlFactory.getLicenseControl(licenseServer);
	  		// ignore license settings from the registry if any
	  		LicenseControlFactory.ignoreRegistrySettings(true);
	  		
	  		System.out.println("Completed initialization to license server(s): "+ licenseServer);
		}catch (LicenseException e){
			System.out.println(e.getMessage());
			System.out.println("Initialization failed to license server: "+ licenseServer);
			System.out.println("License agent can not be started without valid license server(s) details.");
			System.out.println("Please check license server(s) details and try again.");
		    System.exit(1);
		}
	}

	/**
	 * data has the form "sessionID:feature:version". The first colon ends the session ID and the
	 * last colon starts the version, so a feature name may itself contain colons. For example,
	 * "s1:feat:1.0" gives beginIndex 2 and endIndex 7, which yields "s1", "feat" and "1.0". Input
	 * with fewer than two colons makes substring throw StringIndexOutOfBoundsException.
	 */
	public static String doCheckOUT(String data) {
		int beginIndex = data.indexOf(":");
		int endIndex = data.lastIndexOf(":");
				
		String sessionID = data.substring(0, beginIndex);
		String featureName = data.substring(beginIndex+1, endIndex);
		String featureVersion = data.substring(endIndex+1);
		try{
			int[] expiryDays = new int[1];
			License localLicense = LicenseControlFactory.newLicense(featureName, featureVersion, 2, sessionID, 1, 0, expiryDays);
						
			System.out.println("Checking out - license feature: "+ featureName + " version: "+ featureVersion );
			localLicense.Out_Name();
			System.out.println("Checkout - license is checked out successfully.");
			
			// The session is stored only after Out_Name succeeds, so a failed checkout leaves no
			// map entry.
			sessions.put(sessionID, localLicense);
			return "success";
		}catch (LicenseNotAvailableException e){
			System.out.println("License is not available.");
			return "License is not available";
		}catch (LicenseServerUnreachableException e){
			System.out.println("License server is not reachable.");
			return "License server is not reachable";
		}catch (LicenseNotFoundException e){
			System.out.println("License server system does not support the feature - "+featureName);
			return "License server system does not support required license feature";
		}catch (LicenseException e) {
			return "Checkout failed. "+e.getLicenseError();
		}
	}
	
	/**
	 * Parses data the same way as doCheckOUT, but only the session ID picks the license; feature
	 * and version appear only in the log. A failed checkin is ignored, and the session entry is
	 * removed in every case.
	 */
	public static void doCheckIN(String data) {
		int beginIndex = data.indexOf(":");
		int endIndex = data.lastIndexOf(":");
		
		String sessionID = data.substring(0, beginIndex);
		String featureName = data.substring(beginIndex+1, endIndex);
		String featureVersion = data.substring(endIndex+1);
		
		//perform license checkin
		License localLicense = sessions.get(sessionID);
		if(localLicense != null){
			try{
				System.out.println("Checking in - license feature: "+ featureName + " version: "+ featureVersion);
				localLicense.In_Name();
				System.out.println("Checkin - license is checked in successfully.");		
			}catch (LicenseException e){
			}
			localLicense = null;
		}

		//remove corresponding session token from map
		sessions.remove(sessionID);

	}
	

}
