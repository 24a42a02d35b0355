package com.bralevo.odbms;

import com.bralevo.odbms.common.Logger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds the connection parameters for a database connection.
 */
public final class ConnectionInfo implements Serializable, Cloneable {
	/** The serialVersionUID */
	private static final long serialVersionUID = -8797719754796836016L;

	// ---------------------------- Static variables ----------------------------------
	/* Logging flag. */
	private static final boolean LOGGING = PackageHelper.isLogging();

	/** Logger for this package. */
	private static final Logger LOGGER = PackageHelper.getLogger();

	/** Name of this class for logging. */
	private static final String LOGNAME = ConnectionInfo.class.getName();

	/**
	 * The maximum length of the database name
	 */
	public static final int MAX_NAME_LENGTH = 255;

	// ---------------------------- Instance Variables ----------------------------------
	/**
	 * The connection name: the coordinator name, or for FTS connections the coordinator and secondary database names.
	 */
	private final String name;

	/**
	 * the coordinator (main) database for this connection
	 */
	private final Database database;
	
	/**
	 * the coordinator (main) username for this connection
	 */
	private final String userName;
	
	/**
	 * the coordinator (main) password for this connection. 
	 * This belongs to the coordinator database above.
	 */
	private final String password;

	/**
	 * "db@host" of the main database. It equals name unless a secondary database with a non-empty
	 * name is given.
	 */
	private final String coordinatorName;

	/**
	 * The secondary database, user name and password of an FTS connection.
	 */
	private final Database secondaryDatabase;
	/**
	 * Secondary credentials are not length-checked and are not part of equals, hashCode or the
	 * external representation.
	 */
	private final String secondaryUserName;
	private final String secondaryPassword;

	/**
	 * the session name this connection will use.
	 */
	private String sessionName = null;

	/**
	 * The PID of the client process.
	 */
	private int clientPID = 0;

	/**
	 * Stays -1 until set. cloneMe carries it over.
	 */
	private int connectionIndex = -1;
	
	/*
	 * external representation of the connection
	 */
	private final byte[] externalRepresentation;
	

	// ---------------------------- Methods ----------------------------------
	/**
	 * Creates a ConnectionInfo that also appends the host name to the datastore.
	 * 
	 * @param database
	 *            The Database object representing the database.
	 * @param user
	 *            The user name to gain access to the database.
	 * @param password
	 *            The password for the database.
	 * 
	 * @exception DatastoreException
	 *                is thrown if any of the values are too long (the length for each value is restricted to to the current limit of 255
	 *                characters), if the database is null or if the user name is of zero length
	 */
	public ConnectionInfo(Database database, String user, String password) {
		this.database = database;
		this.secondaryDatabase = null;
		this.secondaryUserName = null;
		this.secondaryPassword = null;

		// The database is checked for null before getName is called. These limits count
		// characters. The external form is stricter: at most 127 UTF-8 bytes per field.
		if ((database == null) || database.getName().length() > MAX_NAME_LENGTH) {
			throw PackageHelper.logException(LOGNAME, "ConnectionInfo", new DatastoreException("INVALID_CONNECTION_PARAMETER",
					new Object[] { "database", database }));
		}
		if (user != null && (user.length() == 0 || user.length() > MAX_NAME_LENGTH)) {
			throw PackageHelper.logException(LOGNAME, "ConnectionInfo", new DatastoreException("INVALID_CONNECTION_PARAMETER",
					new Object[] { "user", user }));
		}
		if (password != null && password.length() > MAX_NAME_LENGTH) {
			throw PackageHelper.logException(LOGNAME, "ConnectionInfo", new DatastoreException("INVALID_CONNECTION_PARAMETER",
					new Object[] { "password", password }));
		}
		
		this.coordinatorName = this.database.getName() + "@" + database.getHost();
		this.name = coordinatorName;
		this.userName = user;
		this.password = password;
		// Computed last because it reads the database, user and password through the getters.
		this.externalRepresentation = calculateBytesForExternalization();

	}

	/**
	 * Creates a ConnectionInfo that also appends the host name to the datastore.
	 * 
	 * @param database
	 *            The Database object representing the database.
	 * @param user
	 *            The user name to gain access to the database.
	 * @param password
	 *            The password for the database.
	 * @param sessionName
	 *            The session name for this connection.
	 * @param secondaryDatabase
	 *            The secondary database of an FTS connection, or null.
	 * @param secondaryUserName
	 *            The user name for the secondary database.
	 * @param secondaryPassword
	 *            The password for the secondary database.
	 * @param clientPid
	 *            The client's process id.
	 * 
	 * @exception DatastoreException
	 *                is thrown if any of the values are too long (the length for each value is restricted to to the current limit of 255
	 *                characters), if the database is null or if the user name is of zero length
	 */
	public ConnectionInfo(Database database, String user, String password, String sessionName, Database secondaryDatabase,
			String secondaryUserName, String secondaryPassword, int clientPid) {

		if ((database == null) || database.getName().length() > MAX_NAME_LENGTH) {
			throw PackageHelper.logException(LOGNAME, "ConnectionInfo", new DatastoreException("INVALID_CONNECTION_PARAMETER",
					new Object[] { "database", database }));
		}
		if (user != null && (user.length() == 0 || user.length() > MAX_NAME_LENGTH)) {
			throw PackageHelper.logException(LOGNAME, "ConnectionInfo", new DatastoreException("INVALID_CONNECTION_PARAMETER",
					new Object[] { "user", user }));
		}
		if (password != null && password.length() > MAX_NAME_LENGTH) {
			throw PackageHelper.logException(LOGNAME, "ConnectionInfo", new DatastoreException("INVALID_CONNECTION_PARAMETER",
					new Object[] { "password", password }));
		}

		this.database = database;
		this.secondaryDatabase = secondaryDatabase;
		this.secondaryPassword = secondaryPassword;

		this.coordinatorName = this.database.getName() + "@" + this.database.getHost();
		// Gives "FTS[db@host:db2@host2]". A secondary database with an empty name keeps the plain
		// name, yet isFTS still returns true.
		if (secondaryDatabase != null && secondaryDatabase.getName().length() > 0) {
			this.name = "FTS[" + this.coordinatorName + ":" + this.secondaryDatabase.getName() + "@"
					+ this.secondaryDatabase.getHost() + "]";
		} else {
			this.name = this.coordinatorName;
		}

		this.userName = user;
		this.secondaryUserName = secondaryUserName;
		this.password = password;
		this.sessionName = sessionName;
		this.clientPID = clientPid;
		// Must follow every assignment it reads.
		this.externalRepresentation = calculateBytesForExternalization();
	}

	/**
	 * Three length-prefixed UTF-8 fields: url, user, password. Url "ab", user "u" and no password
	 * give [2,'a','b',1,'u',0], with length 2+1+0+3=6.
	 */
	private byte[] calculateBytesForExternalization() {
		try {
			byte[] urlBytes = getDatabase(true).getNormalizedURL().getBytes("utf-8");
			String user = getUserName(true);
			// A null user name is encoded like an empty one, as length 0.
			byte[] userBytes = user == null ? new byte[0] : user.getBytes("utf-8");
			String password = getPassword(true);
			// A null password is encoded like an empty one, as length 0.
			byte[] pwBytes = password == null ? new byte[0] : password.getBytes("utf-8");
			
			// Caps at 127 so each length fits a signed byte; a cast of 128 or more turns negative.
			if (urlBytes.length > 127) {
				throw new RuntimeException("internal error, url exceeds 127 characters");
			}
			
			if (userBytes.length > 127) {
				throw new RuntimeException("internal error, user name exceeds 127 characters");
			}
			
			if (pwBytes.length > 127) {
				throw new RuntimeException("internal error, password exceeds 127 characters");
			}
			
			byte[] exRep = new byte[urlBytes.length + userBytes.length + pwBytes.length + 3];
			
			exRep[0] = (byte)urlBytes.length;
			System.arraycopy(urlBytes, 0, exRep, 1, urlBytes.length);
			int used = 1 + urlBytes.length;
			
			exRep[used] = (byte)userBytes.length;
			System.arraycopy(userBytes, 0, exRep, used+1, userBytes.length);
			used += 1 + userBytes.length;
			
			exRep[used] = (byte) pwBytes.length;
			System.arraycopy(pwBytes, 0, exRep, used+1, pwBytes.length);
			
			return exRep;
		} catch (Exception exc) {
			// Any failure is rethrown unchecked, so the constructor fails.
			throw new RuntimeException(exc);
		}
	}
	
	
	/**
	 * Returns the name of the database connection, built from the database name and host.
	 * 
	 * @return The database connection name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the name of the coordinator database, without the FTS piece.
	 */
	public String getCoordinatorName() {
		return coordinatorName;
	}

	public String getPartnerName() {
		return this.secondaryDatabase + "@" + secondaryDatabase.getHost();
	}

	/**
	 * If primary is true, returns the database for the primary connection, otherwise the secondary database.
	 * 
	 * @return a Database for this connection
	 */
	public Database getDatabase(boolean primary) {
		return primary ? database : secondaryDatabase;
	}

	public String getPassword(boolean primary) {
		return primary ? password : secondaryPassword;
	}

	/**
	 * Obtains and returns the user name for this connection.
	 * 
	 * @return The user name for this database connection
	 */
	public String getUserName(boolean primary) {
		return primary ? userName : secondaryUserName;
	}

	/**
	 * 
	 * @return The string representation of the connection name, separated by a colon, and followed by the username
	 */
	@Override
	public String toString() {
		// Gives "name:user" and leaves the password out.
		StringBuffer buffer = new StringBuffer(this.name);

		buffer.append(':');
		buffer.append(this.userName);

		return buffer.toString();
	}

	/**
	 * Returns the session name of this connection.
	 */
	public String getSessionName() {
		return sessionName;
	}

	/**
	 * Compares ConnectionInfo for equality by database, userName, password and sessionName.
	 * 
	 * @param obj
	 *            The Object to compare.
	 * 
	 * @return True if the obj is of type ConnectionInfo and database, username, password and session name are equal
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;

		if (obj instanceof ConnectionInfo) {
			ConnectionInfo info = (ConnectionInfo) obj;

			// Secondary database, credentials, client PID and connection index play no part in
			// equality.
			if (info.database.equals(this.database) && (info.userName == null ? this.userName == null : info.userName.equals(this.userName))) {

				result = (info.password == null ? this.password == null : info.password.equals(this.password))
						&& (info.sessionName == null ? this.sessionName == null : info.sessionName.equals(this.sessionName));
			}
		}

		return result;
	}

	/**
	 * Like equals, but ignores the session name.
	 */
	public boolean equalsWithoutSessionName(Object obj) {
		boolean result = false;

		if (obj instanceof ConnectionInfo) {
			ConnectionInfo info = (ConnectionInfo) obj;

			if (info.database.equals(this.database) && (info.userName == null ? this.userName == null : info.userName.equals(this.userName))) {

				result = info.password == null ? this.password == null : info.password.equals(this.password);
			}
		}

		return result;
	}

	/**
	 * Returns the hash code for this object.
	 * 
	 * @return A hash code.
	 */
	@Override
	public int hashCode() {
		// Password and session name are left out, so objects differing only there get the same
		// hash.
		return this.database.hashCode() ^ this.database.getHost().hashCode() ^ (this.userName == null ? 0 : this.userName.hashCode());
	}

	/**
	 * Returns a clone of this object.
	 */
	public Object cloneMe() {
		// Going through the full constructor repeats validation and rebuilds the external bytes.
		// connectionIndex is not a constructor argument, so it is copied by hand.
		ConnectionInfo c = new ConnectionInfo(database, userName, password, sessionName, secondaryDatabase, secondaryUserName, secondaryPassword, this.clientPID);

		// keep allocated connection index
		c.connectionIndex = this.connectionIndex;

		return c;
	}

	/**
	 * Sets the session name.
	 * 
	 * @param name
	 *            The name of the session.
	 */
	public void setSessionName(String name) {
		// Changes equals but not hashCode.
		sessionName = name;
	}

	/**
	 * 
	 * @return true if a secondary (FTS) database has been given
	 */
	public boolean isFTS() {
		return (this.secondaryDatabase != null);
	}

	/**
	 * Gets the fully resolved, canonical name of the local host.
	 * 
	 * @return The fully resolved, canonical name of the local host or a default name (localhost) if the canonical name could not be determined.
	 */
	public static String resolveCanonicalLocalhost() {
		// Fallback when the lookup fails. The failure is logged only when LOGGING is set.
		String localhost = "localhost"; // Default value.

		try {
			localhost = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			if (LOGGING) {
				LOGGER.severe("Can't get localhost name");
			}
		}

		return localhost;
	}

	/**
	 * @return The client process identifier. This is 0 by default.
	 */
	public int getClientPID() {
		return this.clientPID;
	}

	public int getConnectionIndex() {
		return connectionIndex;
	}

	public void setConnectionIndex(int connectionIndex) {
		this.connectionIndex = connectionIndex;
	}
	
	/**
	 * Returns the stored array, not a copy. It holds the password as plain UTF-8.
	 */
	public byte[] getExternalRepresentation () {
		return externalRepresentation;
	}
	
}
