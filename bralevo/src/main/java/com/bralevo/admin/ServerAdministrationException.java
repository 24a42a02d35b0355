package com.bralevo.admin;

import com.bralevo.odbms.DatastoreException;

/**
 * Thrown by {@link ServerAdministration} when a database URL is invalid or a database utility
 * fails. In the latter case the cause is the DatastoreException with the server's error code.
 */
public class ServerAdministrationException extends Exception {

	public ServerAdministrationException(String message) {
		super(message);
	}

	public ServerAdministrationException(DatastoreException cause) {
		super(cause.getMessage(), cause);
	}
}
