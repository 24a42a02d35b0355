/*
 * Builds a reorgDB command line with -username and -password options from the constructor.
 */
package com.bralevo.odbms.admin.operation;

public class ReorgDB implements UtilityOperation {

	private final String command = "reorgDB";
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public ReorgDB(String username, String password){
		this.username = username;
		this.password = password;		
	}
	
	@Override
	public String getCommand() {
		// An empty password still emits the option, for example "reorgDB -username u -password "
		// with a trailing space.
		String commandline = command;

		commandline = commandline + " -username " + username;
		commandline = commandline + " -password " + password;
		
		return commandline;
	}

}
