package com.bralevo.odbms;

import java.io.Serializable;

/**
 * Address of a database: its name and the host and port of the server that serves it.
 * Implementations are equal when name, host and port are equal; the hash code is that of the
 * name.
 */
public interface Database extends Serializable {

    /**
     * @return the name of the database.
     */
    String getName();

    /**
     * @return the host name of the database server.
     */
    String getHost();

    /**
     * @return the port of the database server.
     */
    int getPort();

    /**
     * @return the database in the form name@host:port.
     */
    String getNormalizedURL();
}
