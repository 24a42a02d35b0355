package com.bralevo.admin;

import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatastoreErrorCodes;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreType;
import com.bralevo.odbms.util.DatabaseURLParser;

/**
 * This class is used to create and delete databases, and to check if a database exists.
 *
 * @see Database
 */
public class ServerAdministration {

	/**
	 * One shared instance, built with null once at class load; every static method below goes
	 * through it.
	 */
	private static com.bralevo.odbms.admin.ServerAdministration admin = new com.bralevo.odbms.admin.ServerAdministration(null);
	private static String LOCAL_HOST = "localhost";
	private static String USER_NAME = "user.name";

	/**
	 * Create a new database. The first step of database creation is
	 * to run <code>makedb</code> to create the directory. It there is
	 * an error running <code>makedb</code> then an exception is thrown
	 * unless the error is <code>UT_ER_DBDIR_EXISTS</code> in which case
	 * it is ignored. The second step is run <code>creatdb</code>.
	 * <p/>
	 * This means that is is safe to call this method to re-create an existing
	 * database.
	 *
	 * @param name            The connection URL for the database as specified by the documentation and obtained from <code>Database</code>
	 * @param type            The <code>DatabaseType</code> to be created.
	 * @param initDatabase    If <code>true</code> initializes the database volumes.
	 * @param initLogVolumes  If <code>true</code> initializes the log volumes.
	 * @throws ServerAdministrationException If the URL is invalid or an error occurs creating the database. The exception will contain details of the error.
	 */
	public static void createDatabase(String name, DatabaseType type, boolean initDatabase, boolean initLogVolumes) throws ServerAdministrationException {
		if (!DatabaseURLParser.isValidDatabaseUrl(name))
			throw new ServerAdministrationException("Invalid database name: '" + name + "'");
		Database url = DatabaseURLParser.parseURL(name);
		// The owner name and password come from the connection URL. A missing or empty user name
		// is replaced by ownername().
		DatabaseURLParser.UsernamePasswordPair pair = DatabaseURLParser.parseUsernamePasswordPairFromURL(name);
		try {
			// Step one creates the database directory. A null type is sent as GROUP by convert().
			admin.makeDB(url.getName(), convert(type), url.getHost(), url.getPort(), ownername(pair.username), pair.password);
		}
		catch (DatastoreException e) {
			// Only the "directory already exists" error is ignored, so a repeated call still goes
			// on to createDB. Any other makedb failure stops before createDB runs.
			if (e.getDatastoreErrorCode() != DatastoreErrorCodes.UT_ER_DBDIR_EXISTS) {
				throw new ServerAdministrationException(e);
			}
		}
		try {
			// This runs after a fresh makedb and also after one that found the directory already
			// there.
			admin.createDB(url.getName(), url.getHost(), url.getPort(), initDatabase, initLogVolumes, ownername(pair.username), pair.password);
		}
		catch (DatastoreException e) {
			throw new ServerAdministrationException(e);
		}
	}


	/**
	 * Defaults are a GROUP database with neither database nor log volumes initialized.
	 */
	public static void createDatabase(String name) throws ServerAdministrationException {
		createDatabase(name, DatabaseType.GROUP, false, false);
	}

	/**
	 * Delete a database.
	 *
	 * @param name                          The connection URL for the database as specified by the documentation and obtained from <code>Database</code>
	 * @param keepDatabaseDirectoryAndConfig if true keeps db dir and config file
	 * @param force                         force removal if db is in use
	 * @throws ServerAdministrationException If the URL is invalid or an error occurs deleting the database.
	 */
	public static void removeDatabase(String name, boolean keepDatabaseDirectoryAndConfig, boolean force) throws ServerAdministrationException {
		if (!DatabaseURLParser.isValidDatabaseUrl(name))
			throw new ServerAdministrationException("Invalid database name: '" + name + "'");
		Database url = DatabaseURLParser.parseURL(name);
		DatabaseURLParser.UsernamePasswordPair pair = DatabaseURLParser.parseUsernamePasswordPairFromURL(name);
		try {
			// The keep flag is passed negated, so keepDatabaseDirectoryAndConfig=true reaches
			// removeDB as false.
			admin.removeDB(url.getName(), url.getHost(), url.getPort(), !keepDatabaseDirectoryAndConfig, force, ownername(pair.username), pair.password);
		}
		catch (DatastoreException e) {
			throw new ServerAdministrationException(e);
		}
	}

	/**
	 * Delete a database.
	 *
	 * @param name                          The connection URL for the database as specified by the documentation and obtained from <code>Database</code>
	 * @param keepDatabaseDirectoryAndConfig if true keeps db dir and config file
	 * @throws ServerAdministrationException If the URL is invalid or an error occurs deleting the database.
	 */
	public static void removeDatabase(String name, boolean keepDatabaseDirectoryAndConfig) throws ServerAdministrationException {
		removeDatabase(name, keepDatabaseDirectoryAndConfig, false);
	}

	/**
	 * Delete a database without forcing removal if it is in use.
	 *
	 * @param name The connection URL for the database as specified by the documentation and obtained from <code>Database</code>
	 * @throws ServerAdministrationException If the URL is invalid or an error occurs deleting the database. The exception will contain details of the error.
	 */
	public static void removeDatabase(String name) throws ServerAdministrationException {
		removeDatabase(name, false, false);
	}

	/**
	 * Verify if a database exists on the given host and port.
	 *
	 * @param database name of the database
	 * @param host     server host, <code>localhost</code> if null or empty
	 * @param port     server port
	 * @return <code>true</code>, if the database has been found. <code>false</code> otherwise.
	 * @throws ServerAdministrationException Thrown if there is an error checking the database.
	 */
	public static boolean verifyDatabaseExists(String database, String host, int port) throws ServerAdministrationException {
		// This overload does no URL validation. Only the host is defaulted; the database name and
		// port are passed unchanged.
		return admin.checkDBExists(database, host(host), port);
	}

	/**
	 * Verify if a database already exists using its connection URL.
	 *
	 * @param name valid database connection URL
	 * @return <code>true</code>, if the database has been found. <code>false</code> otherwise.
	 * @throws ServerAdministrationException Thrown in cases if the database URL is bad or if there is an error checking the database.
	 */
	public static boolean verifyDatabaseExists(String name) throws ServerAdministrationException {
		if (!DatabaseURLParser.isValidDatabaseUrl(name))
			throw new ServerAdministrationException("Invalid database name: '" + name + "'");
		Database url = DatabaseURLParser.parseURL(name);
		// Unlike create and remove, this path sends no credentials and passes the parsed host
		// without the localhost default from host().
		return admin.checkDBExists(url.getName(), url.getHost(), url.getPort());
	}

	/**
	 * True, if <code>name</code> is a valid connection URL.
	 *
	 * @param name The connection URL for the database that needs to be validated.
	 */
	public static boolean isValidDatabaseUrl(String name) {
		return DatabaseURLParser.isValidDatabaseUrl(name);
	}

	/**
	 * A null or empty user name falls back to the JVM's user.name system property, which is null
	 * if that property is unset.
	 */
	private static String ownername(String username) {
		if (username == null || username.length() == 0) {
			return System.getProperty(USER_NAME);
		}
		return username;
	}

	/**
	 * A null or empty host becomes "localhost"; any other value is returned as is.
	 */
	private static String host(String host) {
		if (host == null || host.length() == 0) {
			return LOCAL_HOST;
		}
		return host;
	}

	/**
	 * A null type maps to GROUP. A DatabaseType other than GROUP or PERSONAL maps to null.
	 */
	private static DatastoreType convert(DatabaseType type) {
		if (type == null) {
			return DatastoreType.GROUP;
		}
		switch (type) {
			case GROUP:
				return DatastoreType.GROUP;
			case PERSONAL:
				return DatastoreType.PERSONAL;
			default:
				return null;
		}
	}

	/**
	 * Not instantiable; the class is used only through its static methods.
	 */
	private ServerAdministration() {
	}
}
