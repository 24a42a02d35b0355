/*
 * Supplies LoidGenerator with loid allocation requests, plus the connection and datastore info
 * used when reporting allocation errors.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

public interface LoidProvider {
    IRequest getUIDNewRequest(int loidBatchSize, NetStatistics statistics);

    ConnectionInfo getConnectionInfo();

    DatastoreInfo getDatastoreInfo();
}
