/*
 * Builds an ftstool -enable command line followed by username and password options from the
 * constructor.
 */
package com.bralevo.odbms.admin.operation;

public class EnableDBReplication implements UtilityOperation {

	private final String command = "ftstool -enable";
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public EnableDBReplication(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	@Override
	public String getCommand() {
		// With user "admin" and password "x" this yields "ftstool -enable -username admin
		// -password x".
		String commandline = command;
		commandline = commandline + " -username "+username;
		commandline = commandline + " -password "+password;
		return commandline;
	}

}
