package com.bralevo.odbms.admin.operation;

/**
 * A command for the server's utility daemon, sent by ServerAdministration.
 */
public interface UtilityOperation {

	/**
	 * @return the command line, e.g. "makedb -g -owner dba".
	 */
	public String getCommand();
}
