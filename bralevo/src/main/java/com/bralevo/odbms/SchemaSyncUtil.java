/*
 * Waits for a set of connections to observe a schema change. One worker per connection runs on its
 * own pool thread and repeatedly probes the server's schema version with a begin-then-rollback
 * transaction. A worker stops when the version no longer matches its SchemaVersionHolder or when a
 * shared deadline passes. Interruption, worker failures and result timeouts surface as
 * DatastoreException.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SchemaSyncUtil {

    /**
     * Obtains the version by beginning a transaction whose id is a fresh loid and reading the
     * version from the begin reply, then rolling the transaction back so the probe leaves no work
     * behind. Server errors are thrown through throwIfDatastoreError, and an IOException is
     * wrapped and logged.
     */
    private static int schemaVersion(Connection connection, NetStatistics statistics,
            int checkpointCount) {
        try {

            final long txnId = connection.getNewLoid(statistics);
            IRequest beginRequest = connection.getTxnBeginRequest(
                    connection.getConnectionInfo().getUserName(true),
                    connection.getConnectionInfo().getCoordinatorName(), false, checkpointCount, 0,
                    null, txnId, statistics);
            beginRequest.execute();
            PackageHelper.throwIfDatastoreError(Coordinator.LOGNAME, "startTransaction",
                    beginRequest, connection.getConnectionInfo(), connection.getDatastoreInfo());
            int schemaVersion = beginRequest.getSchemaVersion();
            // The rollback below takes its transaction id from the connection rather than from
            // txnId, so this call comes first.
            connection.setActive(txnId, checkpointCount);
            IRequest rollBackRequest = connection.getTxnRollbackRequest(connection.getTransactionId(), false, statistics);
            rollBackRequest.execute();
            PackageHelper.throwIfDatastoreError(Coordinator.LOGNAME, "rollbackTransaction",
                    rollBackRequest, connection.getConnectionInfo(), connection.getDatastoreInfo());
            return schemaVersion;
        } catch (IOException exc) {
            throw PackageHelper.logException(Coordinator.LOGNAME, "begin",
                    new DatastoreException(exc, connection.getConnectionInfo().getName()));
        }
    }

    /**
     * Does nothing when the timeout is not positive or there are no connections. The deadline is
     * absolute and shared by all workers. A worker that reaches the deadline returns false, and
     * that result is not checked, so timing out without seeing a change raises no error.
     */
    static void waitForSchemaUpdates(final List<Connection> schemaIdenticalConns,
            long schemaSyncTimeout, final NetStatistics statistics, final int checkpointCount) {
        if (schemaSyncTimeout <= 0 || schemaIdenticalConns.size() == 0) {
            return;
        }
        final long timeout = System.currentTimeMillis() + schemaSyncTimeout;
        ArrayList<Callable<Boolean>> workers =
                new ArrayList<Callable<Boolean>>(schemaIdenticalConns.size());
        for (Connection conn : schemaIdenticalConns) {
            workers.add(new SchemaWaitWorker(conn, statistics, checkpointCount, timeout));
        }
        ExecutorService es = Executors.newFixedThreadPool(workers.size());
        try {
            // invokeAll returns only after every worker finishes. The get calls then mainly
            // collect results and rethrow a worker's exception as ExecutionException.
            List<Future<Boolean>> results = es.invokeAll(workers);
            for (Future<Boolean> future : results) {
                future.get(5 * schemaSyncTimeout, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException exc) {
            throw new DatastoreException("exception waiting for schema changes", exc);
        } catch (ExecutionException exc) {
            throw new DatastoreException("exception waiting for schema changes", exc);
        } catch (TimeoutException exc) {
            throw new DatastoreException("exception waiting for schema changes", exc);
        } finally {
            // In finally so the pool's threads are released even when waiting fails.
            es.shutdown();
        }
    }

    /**
     * Probes one connection until its schema version changes or the deadline passes.
     */
    private static class SchemaWaitWorker implements Callable<Boolean> {

        private final Connection connection;
        private final NetStatistics statistics;
        private final int checkpointCount;
        private final long timeout;

        public SchemaWaitWorker(final Connection connection, final NetStatistics statistics,
                final int checkpointCount, final long timeout) {
            this.connection = connection;
            this.statistics = statistics;
            this.checkpointCount = checkpointCount;
            this.timeout = timeout;
        }

        /**
         * Probes back to back, each pass a full begin and rollback round trip. Validation always
         * succeeds when the holder has version checking disabled, so in that case the loop runs
         * until the deadline.
         */
        public Boolean call() throws Exception {
            boolean schemaChangeDetected = false;
            while (!schemaChangeDetected && System.currentTimeMillis() < timeout) {
                schemaChangeDetected = !this.connection.getSchemaVersionHolder().validate(
                        SchemaSyncUtil.schemaVersion(this.connection, this.statistics, this.checkpointCount));
            }
            return schemaChangeDetected;
        }
    }
}
