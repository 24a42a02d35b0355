/*
 * Immutable record of one client session, holding its process id, user, session name and host as
 * the constructor received them, and rendering them as one line for listings.
 */
package com.bralevo.odbms.info;

import java.io.Serializable;

/**
 * One client session on the server, as listed by an activity query.
 */
public final class DBConnectInfo implements Serializable {

    private final int _processId;
    private final String _user;
    private final String _sessionName;
    private final String _host;

    public DBConnectInfo(int processId, String user, String sessionName, String host) {
        _processId = processId;
        _user = user;
        _sessionName = sessionName;
        _host = host;
    }

    public int getProcessId() {
        return _processId;
    }

    public String getUser() {
        return _user;
    }

    public String getSessionName() {
        return _sessionName;
    }

    public String getHost() {
        return _host;
    }

    /**
     * Null strings print as "null" through concatenation; for example pid 42, user u, session s
     * and host h give "Session s of u from h (pid 42)".
     */
    public String toString() {
        return "Session " + _sessionName + " of " + _user + " from " + _host + " (pid " + _processId + ")";
    }
}
