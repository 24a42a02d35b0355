package com.bralevo.odbms;

/**
 * Standard implementation of {@link Database}.
 */
public class DatabaseImpl implements Database {

    private final String name;
    private final String host;
    private final int port;
    /**
     * Null until setFTSPartner is called. It takes no part in equals, hashCode or toString.
     */
    private Database ftsPartner;

    /**
     * Construct a new database instance. Prefer creating instances through
     * a {@link DatabaseFactory}.
     */
    public DatabaseImpl(String dbname, String dbhost, int dbport) {
        this.name = dbname;
        this.host = dbhost;
        this.port = dbport;
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public String getHost() {
        return host;
    }

    /**
     * {@inheritDoc}
     */
    public int getPort() {
        return port;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        // Uses the name alone. This stays consistent with equals because equal databases always
        // share a name. A null name makes this throw NullPointerException.
        return name.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object otherDatabase) {
        if (otherDatabase == this)
            return true;
        // Any Database implementation with the same name, host and port counts as equal, not only
        // DatabaseImpl. A null name or host on the other side throws NullPointerException.
        if (otherDatabase instanceof Database) {
            Database other = (Database) otherDatabase;
            return other.getName().equals(name) &&
                    other.getHost().equals(host) && other.getPort() == port;
        } else
            return false;
    }

    /**
     * @return getNormalizedURL
     */
    public String toString() {
        // Yields name@host:port, for example "db1@srv:5019". getNormalizedURL returns exactly this
        // string.
        return name + '@' + host + ':' + port;
    }

    /**
     * {@inheritDoc}
     */
    public String getNormalizedURL() {
        return toString();
    }

    /**
     * Return a Database instance that could be used as the fullTextConnector
     * for this Database.
     *
     * @return a Database instance or null if none.
     */
    public Database getFTSPartner() {
        return ftsPartner;
    }

    /**
     * Set this Databases full text search partner.
     *
     * @param ftsPartner a Database instance
     */
    public void setFTSPartner(Database ftsPartner) {
        this.ftsPartner = ftsPartner;
    }
}
