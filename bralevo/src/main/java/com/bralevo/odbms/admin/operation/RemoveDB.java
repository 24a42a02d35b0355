/*
 * Builds a removedb command line with optional -rmdir and -f switches from two flags, both off by
 * default, followed by the username and password.
 */
package com.bralevo.odbms.admin.operation;

public class RemoveDB implements UtilityOperation {

	private final String command = "removedb";
	
	private boolean removeDatabaseDirectory = false;
	
	private boolean forceRemoveIfinUse = false;
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	/**
	 * Leaves both flags false, so only the credential options follow removedb.
	 */
	public RemoveDB(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	public RemoveDB(boolean removeDatabaseDirectory,boolean forceRemoveIfinUse, String username, String password){
		this.removeDatabaseDirectory = removeDatabaseDirectory;
		this.forceRemoveIfinUse = forceRemoveIfinUse;
		this.username = username;
		this.password = password;		
	}
	
	@Override
	public String getCommand() {
		String commandline = command;

		// The switch order is fixed, with -rmdir before -f. With both flags true, user "a" and
		// password "p", the result is "removedb -rmdir -f -username a -password p".
		if(removeDatabaseDirectory)
			commandline = commandline + " -rmdir";

		if(forceRemoveIfinUse)
			commandline = commandline + " -f";
		
		commandline = commandline + " -username " + username;
		commandline = commandline + " -password " + password;
		
		return commandline;
	}

}
