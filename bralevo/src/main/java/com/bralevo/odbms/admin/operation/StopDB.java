/*
 * Builds a stopdb command line with up to three optional switches, -f, -s and -st, each set by its
 * own boolean flag, followed by the username and password.
 */
package com.bralevo.odbms.admin.operation;

public class StopDB implements UtilityOperation {

	private final String command = "stopdb";
	
	private boolean forceKillActiveTransactions = false;
	
	private boolean waitForUpdateRPC = false;
	
	private boolean waitForAllTransactions = false;
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	/**
	 * All three flags stay false, so only the credentials follow stopdb.
	 */
	public StopDB(String username,String password){
		this.username = username;
		this.password = password;
	}
	
	public StopDB(boolean forceKillActiveTransactions,boolean waitForUpdateRPC, boolean waitForAllTransactions, String username, String password){
		this.forceKillActiveTransactions = forceKillActiveTransactions;
		this.waitForUpdateRPC = waitForUpdateRPC;
		this.waitForAllTransactions = waitForAllTransactions;
		this.username = username;
		this.password = password;		
	}
	
	@Override
	public String getCommand() {
		String commandline = command;

		// The switches are independent and appear in a fixed order. Flags true, false, true give
		// "stopdb -f -st -username u -password p".
		if(forceKillActiveTransactions)
			commandline = commandline + " -f";

		if(waitForUpdateRPC)
			commandline = commandline + " -s";
		
		if(waitForAllTransactions)
			commandline = commandline + " -st";
		
		commandline = commandline + " -username " + username;
		commandline = commandline + " -password " + password;
		
		return commandline;
	}

}
