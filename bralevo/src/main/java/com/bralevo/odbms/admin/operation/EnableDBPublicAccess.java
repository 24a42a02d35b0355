/*
 * Builds a dbuser -add -P command line. An access mode option is chosen from a
 * DatastoreUserPrivileg value that defaults to READ_WRITE, and the username and password are
 * appended after it.
 */
package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreUserPrivileg;

public class EnableDBPublicAccess implements UtilityOperation {

	private final String command = "dbuser -add -P";
	
	private DatastoreUserPrivileg privileg = DatastoreUserPrivileg.READ_WRITE;
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	public EnableDBPublicAccess(){
	}
	
	public EnableDBPublicAccess(DatastoreUserPrivileg privileg,String username,String password){
		this.privileg = privileg;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Keeps the READ_WRITE default, so the line gets " -m rw".
	 */
	public EnableDBPublicAccess(String username,String password){
		this.username = username;
		this.password = password;
	}
	

	@Override
	public String getCommand() {
		String commandline = command;
		// READ maps to -m r and READ_WRITE maps to -m rw. Any other value, or null, adds no mode
		// option at all, and the == test cannot throw on null.
		if (privileg == DatastoreUserPrivileg.READ) {
			commandline = commandline+" -m r";
		} else if (privileg == DatastoreUserPrivileg.READ_WRITE){
			commandline = commandline+" -m rw";
		}
		commandline = commandline + " -username "+username;
		commandline = commandline + " -password "+password;
		return commandline;
	}

	
}
