package com.bralevo.odbms.admin.operation;

public class CreateDB implements UtilityOperation {

	private final String command = "createdb";

	private boolean initDatabase = false;

	private boolean initLogVolumes = false;

	private String username = System.getProperty("user.name");

	private String password = "";

	public CreateDB(boolean initDatabase, boolean initLogVolumes, String username, String password){
		this.initDatabase = initDatabase;
		this.initLogVolumes = initLogVolumes;
		this.username = username;
		this.password = password;
	}

	@Override
	public String getCommand() {
		String commandline = command;

		// Flags go in a fixed order: -i (initialize the database volumes), then -l (initialize
		// the log volumes). Example: (true, false, "dba", "pw") gives
		// "createdb -i -username dba -password pw".
		if(initDatabase)
			commandline = commandline + " -i";

		if(initLogVolumes)
			commandline = commandline + " -l";

		commandline = commandline + " -username " + username;
		commandline = commandline + " -password " + password;

		return commandline;
	}

}
