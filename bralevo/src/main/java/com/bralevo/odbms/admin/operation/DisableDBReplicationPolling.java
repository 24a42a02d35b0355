/*
 * Builds an ftstool -p -1 command line and appends the username and password from the constructor.
 */
package com.bralevo.odbms.admin.operation;

public class DisableDBReplicationPolling implements UtilityOperation {

	private final String command = "ftstool -p -1";
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public DisableDBReplicationPolling(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	@Override
	public String getCommand() {
		// The order is fixed: the command text, then -username, then -password, each separated by
		// one space.
		String commandline = command;
		commandline = commandline + " -username "+username;
		commandline = commandline + " -password "+password;
		return commandline;
	}

}
