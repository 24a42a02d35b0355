/*
 * Builds a dbuser -delete command line that names the user to remove with -n, followed by the
 * username and password options.
 */
package com.bralevo.odbms.admin.operation;

public class RemoveDBUser implements UtilityOperation {

	private final String command = "dbuser -delete";
	
	/**
	 * Target of -n. It is separate from username, which only feeds the -username option.
	 */
	private String theUserName;
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public RemoveDBUser(String theUserName,String username, String password){
		this.theUserName = theUserName;
		this.username = username;
		this.password = password;		
	}
	
	@Override
	public String getCommand() {
		String commandline = command;

		commandline = commandline + " -n " + theUserName;
		commandline = commandline + " -username " + username;
		commandline = commandline + " -password " + password;
		
		return commandline;
	}

}
