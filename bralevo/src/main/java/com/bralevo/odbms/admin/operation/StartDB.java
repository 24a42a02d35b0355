/*
 * Builds a startdb command line carrying the username and password given to the only constructor.
 */
package com.bralevo.odbms.admin.operation;

public class StartDB implements UtilityOperation {

	private final String command = "startdb";
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public StartDB(String username, String password ){
		this.username = username;
		this.password = password;		
	}
	
	@Override
	public String getCommand() {
		// For example, user "u" and password "p" give "startdb -username u -password p".
		String commandline = command;
		commandline = commandline + " -username " + username;
		commandline = commandline + " -password " + password;
		
		return commandline;	
	}

}
