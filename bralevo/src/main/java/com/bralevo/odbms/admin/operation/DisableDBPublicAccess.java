/*
 * Builds the command line text for a dbuser -delete -P call, carrying the username and password
 * set at construction.
 */
package com.bralevo.odbms.admin.operation;

public class DisableDBPublicAccess implements UtilityOperation {

	private final String command = "dbuser -delete -P";
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public DisableDBPublicAccess(){
	}
	
	public DisableDBPublicAccess(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	@Override
	public String getCommand() {
		// With the default empty password the result ends in "-password " followed by nothing.
		String commandline = command;
		commandline = commandline + " -username "+username;
		commandline = commandline + " -password "+password;
		return commandline;
	}

}
