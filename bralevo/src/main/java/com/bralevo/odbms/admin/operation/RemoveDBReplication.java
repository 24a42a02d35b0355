/*
 * Builds a removereplica command line from three flags and credentials. The password option is
 * written only when the password is non-null and non-empty.
 */
package com.bralevo.odbms.admin.operation;

public class RemoveDBReplication implements UtilityOperation {

	private final String command = "removereplica";
	
	private boolean dontRemoveTargetDatabase = false;

	private boolean removeDatabaseDirectory = false;
	
	private boolean forceRemoveIfinUse = false;
	
	private String username = System.getProperty("user.name");
	
	private String password = "";

	/**
	 * The parameter order differs from the field order: force comes first, directory second and
	 * no-remove third.
	 */
	public RemoveDBReplication(boolean forceRemoveIfinUse,boolean removeDatabaseDirectory, boolean dontRemoveTargetDatabase,  String username, String password){
		this.dontRemoveTargetDatabase = dontRemoveTargetDatabase;
		this.removeDatabaseDirectory = removeDatabaseDirectory;
		this.forceRemoveIfinUse = forceRemoveIfinUse;
		this.username = username;
		this.password = password;	
	}
	
	@Override
	public String getCommand() {
		String commandline = command;

		if(removeDatabaseDirectory)
			commandline = commandline + " -rmdir";

		if(forceRemoveIfinUse)
			commandline = commandline + " -f";
		
		// -noremove follows -rmdir and -f. With all three flags true and an empty password, the
		// result is "removereplica -rmdir -f -noremove -username u".
		if(dontRemoveTargetDatabase)
			commandline = commandline + " -noremove";
		
		commandline = commandline + " -username " + username;
		if( password != null && !password.equals("") )
			commandline = commandline + " -password " + password;
		
		return commandline;
	}

}
