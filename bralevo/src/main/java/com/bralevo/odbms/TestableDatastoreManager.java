/*
 * DatastoreManager that also exposes its connections, connection info, statistics, coordinator and
 * factory, plus a utTest entry point, for tests.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.net.NetStatistics;

public interface TestableDatastoreManager extends DatastoreManager {

    Connection getPrimaryConnection_testingOnly();

    ConnectionInfo getDefaultConnectionInfo_testingOnly();

    ConnectionInfo getConnectionInfo_testingOnly(int poolSize);

    void setStatistics(NetStatistics statistics);

    NetStatistics getStatistics();

    void setCoordinator(Coordinator coordinator);

    Coordinator getCoordinator();

    DatastoreManagerFactory getFactory();

    void utTest(DatastoreInfo datastoreInfo,
                int checkpointCount,
                int from,
                int to, int interval);
}
