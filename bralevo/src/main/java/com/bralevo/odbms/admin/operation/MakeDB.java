/*
 * Builds a makedb command line from a DatastoreType switch (default GROUP), the owner name, and an
 * owner password that is optional.
 */
package com.bralevo.odbms.admin.operation;

import com.bralevo.odbms.DatastoreType;

public class MakeDB implements UtilityOperation {

	private final String command = "makedb";
	
	private DatastoreType type = DatastoreType.GROUP;
	
	private String ownername = System.getProperty("user.name");
	
	private String ownerpassword = "";


	public MakeDB(String ownername,String ownerpassword){
		this.ownername = ownername;
		this.ownerpassword = ownerpassword;
	}
	
	public MakeDB(DatastoreType type,String ownername,String ownerpassword){
		this.type = type;
		this.ownername = ownername;
		this.ownerpassword = ownerpassword;
	}
	
	@Override
	public String getCommand() {
		String commandline = command;

		// GROUP gives -g and PERSONAL gives -p. Any other type, or null, adds no switch.
		if( type == DatastoreType.GROUP)
			commandline = commandline + " -g";
		else
			if( type == DatastoreType.PERSONAL )
				commandline = commandline + " -p";
		
		commandline = commandline + " -owner " + ownername;

		// A null or empty password drops the option. For example, owner "bob" with "" gives
		// "makedb -g -owner bob".
		if( ownerpassword != null && !ownerpassword.equals("") )
			commandline = commandline + " -password " + ownerpassword;
		return commandline;
	}
}
