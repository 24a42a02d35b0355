/*
 * Builds an ftstool -stopsync command line with username and password options taken from the
 * constructor.
 */
package com.bralevo.odbms.admin.operation;

public class DisableDBReplicationSynchronization implements UtilityOperation {

	private final String command = "ftstool -stopsync";
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public DisableDBReplicationSynchronization(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	@Override
	public String getCommand() {
		// The only constructor overwrites both defaults, so a null argument is printed as the text
		// "null" by string concatenation.
		String commandline = command;
		commandline = commandline + " -username "+username;
		commandline = commandline + " -password "+password;
		return commandline;
	}

}
