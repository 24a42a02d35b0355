/*
 * Builds an ftstool -p 0 command line, appending -username and -password with the constructor's
 * values.
 */
package com.bralevo.odbms.admin.operation;

public class EnableDBReplicationPolling implements UtilityOperation {

	private final String command = "ftstool -p 0";
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public EnableDBReplicationPolling(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	@Override
	public String getCommand() {
		// Unlike MakeDB, an empty password is still written here, leaving "-password " as the last
		// token.
		String commandline = command;
		commandline = commandline + " -username "+username;
		commandline = commandline + " -password "+password;
		return commandline;
	}

}
