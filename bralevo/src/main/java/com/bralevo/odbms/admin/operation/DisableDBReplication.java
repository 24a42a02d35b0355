/*
 * Builds an ftstool command line that puts -forcedisable or -disable first, depending on a flag,
 * and then the username and password options.
 */
package com.bralevo.odbms.admin.operation;

public class DisableDBReplication implements UtilityOperation {

	private final String command = "ftstool";
	
	private boolean forceDisable = false;
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	/**
	 * This constructor is the only one, so the user.name default is always overwritten.
	 */
	public DisableDBReplication(boolean forceDisable,String username,String password){
		this.username = username;
		this.password = password;
		this.forceDisable = forceDisable;
	}
	
	@Override
	public String getCommand() {
		String commandline = command;
		// Exactly one switch is written. For example true, "admin", "x" gives "ftstool
		// -forcedisable -username admin -password x".
		if(forceDisable){
			commandline = commandline + " -forcedisable";
		}else {
			commandline = commandline + " -disable";
		}
	
		commandline = commandline + " -username "+username;
		commandline = commandline + " -password "+password;
		return commandline;
	}

}
