/*
 * Holds one client session's socket connections to a datastore: one server in plain mode, or two
 * mirrored servers when the connect info is FTS, with slot 0 of every two-element array standing
 * for the server that requests go to first. open must run before any request method, because
 * internalOpen connects each server with RPC_CONNECT and builds the per-server StreamedRPC sets
 * the builders fill. Each get*Request method fills the primary RPC and, in active-active state, a
 * twin on the secondary, then reinitializes and returns the single shared _request, so a returned
 * request must be executed before the next builder call. In FTS mode most writes, transaction
 * steps and schema changes are also logged in oRepObj. When a server drops, serverFailed swaps
 * slots and queues a flush or a polling request; serverRestored reopens the server, replays the
 * log and returns to active-active.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.fts.ORepObj;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;
import com.bralevo.odbms.net.CompiledQuery;
import com.bralevo.odbms.net.FTSRequest;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.IRequestOwner;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.IndexedFieldDescription;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_ACTIVITY_INFO;
import com.bralevo.odbms.net.RPC_CONNECT;
import com.bralevo.odbms.net.RPC_CREATE_INDEX;
import com.bralevo.odbms.net.RPC_DELETE_INDEX;
import com.bralevo.odbms.net.RPC_DISCON;
import com.bralevo.odbms.net.RPC_GET_COMPOUND_INDEX;
import com.bralevo.odbms.net.RPC_NOOP;
import com.bralevo.odbms.net.RPC_OBJ_DELETE;
import com.bralevo.odbms.net.RPC_OBJ_GLOCK;
import com.bralevo.odbms.net.RPC_OBJ_GREAD;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_OBJ_LOCK;
import com.bralevo.odbms.net.RPC_OBJ_RD;
import com.bralevo.odbms.net.RPC_OBJ_WRITE;
import com.bralevo.odbms.net.RPC_QRY_CLOSE;
import com.bralevo.odbms.net.RPC_QRY_EXECUTE;
import com.bralevo.odbms.net.RPC_QRY_FETCH;
import com.bralevo.odbms.net.RPC_REQUEST_POLLING;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_DELCLS;
import com.bralevo.odbms.net.RPC_SCH_GETCLS;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.net.RPC_SCH_REMIDX;
import com.bralevo.odbms.net.RPC_SET_DB_PARAMETER;
import com.bralevo.odbms.net.RPC_SET_SESSION_NAME;
import com.bralevo.odbms.net.RPC_TR_ATTACH_XID;
import com.bralevo.odbms.net.RPC_TR_BEGIN;
import com.bralevo.odbms.net.RPC_TR_BEGLOG;
import com.bralevo.odbms.net.RPC_TR_COMLOG;
import com.bralevo.odbms.net.RPC_TR_COMMIT;
import com.bralevo.odbms.net.RPC_TR_COMMIT1;
import com.bralevo.odbms.net.RPC_TR_DETACH_XID;
import com.bralevo.odbms.net.RPC_TR_DONELOG;
import com.bralevo.odbms.net.RPC_TR_ROLLBACK;
import com.bralevo.odbms.net.RPC_UID_NEW;
import com.bralevo.odbms.net.RPC_UT_TEST;
import com.bralevo.odbms.net.Request;
import com.bralevo.odbms.net.StreamedRPC;
import com.bralevo.odbms.query.DatastoreQuery;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Date;

import javax.transaction.xa.Xid;

/**
 * INTERNAL: C socket connection to a datastore.
 *
 */

public final class Connection implements IRequestOwner, LoidProvider {

	/**
	 * Read once at class load; most LOGGER calls below are guarded by it, so entry and exit
	 * logging costs only a flag test when logging is off.
	 */
	private final static boolean             LOGGING = PackageHelper.isLogging();
    private final static Logger              LOGGER  = PackageHelper.getLogger();
    private final static String              LOGNAME = Connection.class.getName();

	/**
	 * Obtained from the factory per ConnectionInfo and returned to it in close; the constructor
	 * checks its reference count, so several connections may draw loids from the same generator.
	 */
	private final LoidGenerator    _loids;		// shared loids
	/**
	 * One loid fetched ahead of need; 0 means none is held. getNewLoid hands it out before asking
	 * the generator, and internalOpen asks the server for no loid batch while one is held.
	 */
	private long                   reservedLoid    = 0L;
    /** the last connect info used to open or reopen this connection */
	private final ConnectionInfo   _cinfo;
    /** connection timestamp */
	private      long              _timestamp;
    /** exception stack showing the connection allocation code */
	private      Exception         _allocationStack;
    /** the socket connections to the server */
    private final SocketChannel[]  _sc        = { null, null };
    /**
     * Per-server connect results, slot 0 for the server requests go to first and slot 1 for the
     * other; -1 until internalOpen fills the slot. swap exchanges the sockets, RPC sets, protocol
     * versions and layout versions, but not ports, flags, dbtype or betype.
     */
    private final int[]            _port      = { -1, -1 };
    /** datastore info for this socket connection */
    private       DatastoreInfo    _dinfo;
	private final int[]            _flags     = { -1, -1 };
	private final int[]            _dbtype    = { -1, -1 };
	private final int[]            _betype    = { -1, -1 };
	/**
	 * Protocol versions as reported by each server's connect reply; getPartnersProtocolVersion()
	 * combines them into the version that feature checks use.
	 */
	private final int[]            _partnersProtocolVersion
                                              = { -1, -1 };
	private final int[] _databaseLayoutVersion = { -1, -1 };
	/**
	 * 0 means no transaction is active; internalClose rolls back a nonzero id before
	 * disconnecting.
	 */
	private       long             _transaction = 0L;
	private       int              _checkpoint = 0;
    /** connection is being used to participate for a coordinator */
    private       boolean          _isParticipant = false;
    /** connection is being used to coordinate distributed commit */
    private       boolean          _isCoordinator = false;
    /** the streaming rpcs for the selected session (may be swapped later) */
    private       StreamedRPC[]    _rpcs;
    /** the streaming rpcs for the second server (may be swapped later) */
    private       StreamedRPC[]    _rpcsSecondary;
    /**
     * Shared by every request builder: each builder reinitializes this one object and returns it,
     * so two requests from one connection cannot be pending at the same time.
     */
    private final IRequest         _request;
    /** connection factory that created us */
    private final ConnectionFactory _factory;

    /**
     * open, close, serverFailed and serverRestored are the only methods that change it; close also
     * sets -1 (STATE_OPENERROR) so a second close does nothing.
     */
    private int state;  // 0-normal, 1-active-active, 2-lost primary, 3-lost secondary
    /**
     * Log of operations recorded in FTS mode so they can be replayed on a server that comes back
     * or flushed to the surviving one; null in plain mode, so every use outside the FTS-only paths
     * is guarded by a null test.
     */
    private final ORepObj          oRepObj;
    /**
     * Created lazily by writeRepObj on the slot-0 socket of that moment; serverRestored drops it
     * so the next flush binds to whatever socket then sits in slot 0.
     */
    private RPC_OBJ_WRITE          rpcObjWrite;
    /**
     * Needed by writeRepObj to serialize the log and by the pending action of serverFailed to run
     * a separate transaction; set through setDatastoreManager.
     */
    private DatastoreManager       dm;
    /**
     * Set by getTxnCommit1Request and cleared only when getTxnBeginLogRequest is called with last
     * set; while it is set, getTxnCommitRequest skips telling the FTS request to flush.
     */
    private boolean                is2Phase;

    /**
     * Kept from open so serverRestored can reopen a server with the same timeouts.
     */
    int connectTimeout = 0, networkTimeout = 0;
    private final SchemaVersionHolder _schemaVersionHolder;

    final SchemaVersionHolder getSchemaVersionHolder() {
        return _schemaVersionHolder;
    }

    /**
     * Create a connection. It is opened separately with open().
     */
    Connection(ConnectionInfo info, ConnectionFactory factory, SchemaVersionHolder schemaVersionHolder) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "Connection", info);
        }
		_cinfo = info;
        _factory = factory;
		// FTS connect info starts in active-active state with an FTSRequest that runs on the
		// factory's executor and a fresh replication log; anything else gets a plain Request and
		// no log.
		if (_cinfo.isFTS()) {
			state = 1;		// active-active
            _request = new FTSRequest(this, factory.getExecutor());
            oRepObj = new ORepObj();
		} else {
			state = 0;		// normal
            _request = new Request(this);
            oRepObj = null;
		}
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "Connection");
        }

        // A reference count of 1 means this connection is the first user of the generator, so only
        // then is the factory default batch size applied; later connections keep whatever size the
        // shared generator already has.
        _loids = factory.getLoidGeneratorFactory().getLoidGenerator(info);
        if (_loids.referenceCount == 1) {
            _loids.setLoidBatchSize(factory.getDefaultLoidBatchSize());
        }

        _schemaVersionHolder = schemaVersionHolder;
    }

    ConnectionFactory getConnectionFactory() {
        return _factory;
    }

	/**
	 * True for every state except 0, including the lost states and -1 after close.
	 */
	public boolean isFTS() {
		return state != 0;
	}

	public int getStatus() {
		return state;
	}

    public ConnectionInfo getConnectionInfo() {
        return _cinfo;
    }

    /**
     * Get the socket channel being used by this connection. This also
     * updates the last used timestamp.
     */
    public SocketChannel getSocketChannel(int idx) {
        // Reading the channel counts as use, so idle-time checks through getLastUsedTimestamp see
        // this connection as active.
        setLastUsedTimestamp();
        return _sc[idx];
    }

    public DatastoreInfo getDatastoreInfo() {
        return _dinfo;
    }

    public long getTransactionId() {
        return _transaction;
    }

    public int getCheckpointCount() {
        return _checkpoint;
    }

	private int getPartnersProtocolVersion(int idx) {
        return _partnersProtocolVersion[idx];
    }

    public int getDatabaseLayoutVersion(int idx) {
        return _databaseLayoutVersion[idx];
    }

    /**
     * Shows only the slot-0 port, which after a lost-primary swap may belong to the secondary's
     * entry as stored before the swap, since ports are not swapped.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(_cinfo.getName());
        b.append(':');
        b.append(_cinfo.getUserName(true));
        b.append(':');
        b.append(_port[0]);
        return b.toString();
    }

	/**
	 * Opens the servers the current state calls for, then builds the DatastoreInfo from the
	 * database ids and protocol versions the connects returned through one-element arrays.
	 */
	void open(int connectTimeout, int networkTimeout)
	{
        this.connectTimeout = connectTimeout;
        this.networkTimeout = networkTimeout;
        // Plain mode: a single connect to slot 0, and any failure is thrown as is.
        if (state == STATE_NORMAL) {
            short[] dbid = new short[1];
            int[] serverProtocolVersion = new int[1];
            RuntimeException exc = internalOpen(0, connectTimeout, networkTimeout, dbid, serverProtocolVersion);
            if (exc != null) {
                throw exc;
            }
            _dinfo = new DatastoreInfo(_cinfo.getDatabase(true), dbid[0], serverProtocolVersion[0]);
        } else {
            short[] dbid0 = new short[1];
            short[] dbid1 = new short[1];
            int[] serverProtocolVersion0 = new int[1];
            int[] serverProtocolVersion1 = new int[1];
            // Both servers are tried before deciding, so one failure does not stop the other
            // connect. Both failing throws the pair; one failing hands the connection to
            // serverFailed. Example: primary refuses and secondary connects, so exc0 is set,
            // serverFailed(true, ...) sets state 2 and swaps the secondary socket into slot 0.
            if (state == STATE_ACTIVEACTIVE) {
                RuntimeException exc0 = internalOpen(0, connectTimeout, networkTimeout, dbid0, serverProtocolVersion0);
                RuntimeException exc1 = internalOpen(1, connectTimeout, networkTimeout, dbid1, serverProtocolVersion1);
                if (exc0 != null || exc1 != null) {
                    if (exc0 != null && exc1 != null) {
				        throw new RuntimeExceptionPair(exc0, exc1);
                    } else {
                        serverFailed(exc0 != null, false, false);
                    }
                }
            } else {
                // Already in a lost state: only one server is opened, slot 1 for lost primary and
                // slot 0 otherwise, and its failure is thrown.
                RuntimeException exc = internalOpen(state == STATE_LOSTPRIMARY ? 1: 0, connectTimeout, networkTimeout, dbid0, serverProtocolVersion0);
                if (exc != null) {
                    throw exc;
                }
            }
            // Both databases are recorded; a server that was not opened leaves its dbid and
            // protocol version at 0 from the freshly made arrays.
            _dinfo = new FTSDatastoreInfo(_cinfo.getDatabase(true), dbid0[0], serverProtocolVersion0[0],
                    _cinfo.getDatabase(false), dbid1[0], serverProtocolVersion1[0]);
        }
        // The connection index is copied onto the datastore info, and in FTS mode the log gets
        // that same info object.
        _dinfo.setConnectionIndex(_cinfo.getConnectionIndex());
        if (oRepObj != null) {
            oRepObj.setDatastoreInfo(_dinfo);
        }
	}

    /**
     * Returns the failure instead of throwing it so open and serverRestored can try both servers
     * and choose how to react; returns null on success.
     */
    private RuntimeException internalOpen(int idx, int connectTimeout, int networkTimeout, short[] dbid, int[] serverProtocolVersion)
	{
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "open");
    	}
		boolean primary = idx == 0;
        try {
			// A loid is reserved from the shared generator before connecting when one is free;
			// with one held, the connect asks for a batch of 0, otherwise it asks for
			// loidBatchSize loids and seeds the generator from the reply.
			if (reservedLoid == 0L) {
				reservedLoid = _loids.getIfAvailable();
			}
            if (FTSRequest.DEBUG_FTS) {
                System.err.println("attempt to connect to: " + _cinfo.getDatabase(primary).toString()
                    + "; " + _cinfo.getDatabase(primary).getHost()
                    + "; " + _cinfo.getDatabase(primary).getPort());
                Exception exc = new Exception();
                exc.printStackTrace(System.err);
            }
            Database database = _cinfo.getDatabase(primary);
            final int loidBatchSize = _loids.getLoidBatchSize();
            RPC_CONNECT rpc = new RPC_CONNECT(
    			database.getName(),
				database.getHost(), database.getPort(),
				_cinfo.getUserName(primary), _cinfo.getPassword(primary), _cinfo.getSessionName(),
                (reservedLoid != 0) ?0 :loidBatchSize,
				connectTimeout, (short)0, _cinfo.getClientPID());
            rpc.execute();
            // Turns a server-side error in the connect reply into a DatastoreException, which the
            // catch below returns rather than throws.
            PackageHelper.throwIfDatastoreError(LOGNAME, "open", rpc, _cinfo, _dinfo);
			// Protocol versions below 801 are refused: a disconnect is sent, the socket is closed
			// in finally even if the disconnect fails, and the thrown DatastoreException is caught
			// below and returned. The disconnect error code is added to the message only when it
			// is nonzero.
			if (rpc.getPartnersProtocolVersion() < 801) {
				// Server is too old. Disconnect the socket and throw an exception.
				RPC_DISCON disconnectRPC = new RPC_DISCON(rpc.getSocketChannel());
				int err;
				try {
					disconnectRPC.send();
					err = disconnectRPC.receive();
				} finally {
					rpc.getSocketChannel().close();
				}
				throw new DatastoreException("This client library requires VOD 8.0.1 patch 3 (or newer), failed to connect to: "
					+ _cinfo
					+ ((err != 0) ? (" (disconnect failed with error: " + err + ")") : "")
				);
			}

			// The slot index decides where every connect result goes, so a reopen after failover
			// overwrites only that server's entries.
			_sc[idx] = rpc.getSocketChannel();
            if (FTSRequest.DEBUG_FTS) {
                System.err.println("SocketChannel " + idx + " opened: [" + System.identityHashCode(_sc[idx]) + "] owner: [" + System.identityHashCode(this) + "]");
            }
			_port[idx] = rpc.getPort();
			_flags[idx] = rpc.getFlags();
			_dbtype[idx] = rpc.getDBType();
			_betype[idx] = rpc.getBEType();
			_partnersProtocolVersion[idx] = rpc.getPartnersProtocolVersion();
            _databaseLayoutVersion[idx] = rpc.getDatabaseLayoutVersion();
		    // The schema version is recorded per slot; serverFailed later sets the failed slot's
		    // entry to 0.
		    _schemaVersionHolder.setSchemaVersion(idx, rpc.getSchemaVersion(), true);
            if (reservedLoid == 0) {
                // The reply's loid and the requested batch size seed the shared generator only
                // when no loid was reserved, matching the batch size sent in the connect.
                _loids.set(rpc.getLoid(), loidBatchSize);
            }
            // The socket is put in blocking mode before the streamed RPC set is built on it.
            _sc[idx].configureBlocking(true);
			dbid[0] = rpc.getDBID();
            serverProtocolVersion[0] = rpc.getPartnersProtocolVersion();
            // Each slot gets its own RPC set built for that server's protocol version, so the two
            // servers may speak different versions.
            if (idx == 0) {
    			_rpcs = StreamedRPC.getRPCs(_sc[0], _partnersProtocolVersion[0]);
            } else {
    			_rpcsSecondary = StreamedRPC.getRPCs(_sc[1], _partnersProtocolVersion[1]);
            }
        } catch (DatastoreException ex) {
            if (FTSRequest.DEBUG_FTS) {
                System.err.println("Received an error during attempt to open connection");
            }
            return ex;
		} catch (IOException ex) {
			return PackageHelper.logException(LOGNAME, "open", new DatastoreException(ex, _cinfo.getName()));
		} catch (UnresolvedAddressException ex) {
			return PackageHelper.logException(LOGNAME, "open", new DatastoreException(ex, _cinfo.getName()));
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Connection [{0}] opened", this);
        }
        // The last-used timestamp moves only when a connect succeeds.
        setLastUsedTimestamp();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "open");
        }
        return null;    // no error
	}

    /**
     * Disconnect and close the socket connections if possible.
     */
    void close() {
        // A connection in state -1 is already closed, so close, and finalize through it, returns
        // at once. When closing throws, state stays unchanged and the loid generator is not
        // returned.
        if (state == STATE_OPENERROR) {
            return;
        } else if (state == STATE_NORMAL) {
            RuntimeException exc = internalClose(0);
            if (exc != null) {
                throw exc;
            }
        } else if(state == STATE_ACTIVEACTIVE) {
            RuntimeException exc1 = internalClose(0);
            RuntimeException exc2 = internalClose(1);
            if(exc1 != null || exc2 != null) {
                if(exc1 != null && exc2 != null) {
                    throw new RuntimeExceptionPair(exc1, exc2);
                } else {
                    serverFailed(exc1 != null, false, false);
                }
            }
        } else {
            // Lost states close only slot 0, which holds the surviving server after a lost-primary
            // swap and the primary after a lost secondary.
            RuntimeException exc = internalClose(0);
            if(exc != null)
                throw exc;
        }
        // Marks the connection closed and gives back this connection's hold on the shared loid
        // generator.
        state = STATE_OPENERROR;
        _factory.getLoidGeneratorFactory().returnLoidGenerator(_cinfo);
    }

    private RuntimeException internalClose(int idx) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "close");
    	}

        // A slot that was never opened or is already closed is skipped and counts as success.
        if(_sc[idx] != null) {
            StreamedRPC[] myrpcs = (idx == 0)? _rpcs: _rpcsSecondary;
            
            // Roll back any active txns.
            if (_transaction != 0) {
                // An active transaction is rolled back first; an I/O failure there is only logged,
                // so the disconnect is still attempted.
                try {
                    RPC_TR_ROLLBACK rpc = (RPC_TR_ROLLBACK)myrpcs[RPC_TR_ROLLBACK.TYPE];
                    rpc.initialize(_transaction, true, null);
                    rpc.execute();
                } catch (IOException e) {
                    if (LOGGING) {
                        LOGGER.log(Level.WARNING, "I/O error [{0}] on rollback on datastore [{1}] prior to close",
                            new java.lang.Object[]{e.getMessage(), _cinfo});
                    }
                }
            }

            RuntimeException exc = null;
            try {
                RPC_DISCON rpc = new RPC_DISCON(_sc[idx]);
                rpc.execute();
            
                // Every RPC in the set is dropped right after the disconnect and before the error
                // check, so the set is cleared even when the server reports a disconnect error.
                for(int i = 0; i < myrpcs.length; i++) {
                    myrpcs[i] = null;
                }

                PackageHelper.throwIfDatastoreError(LOGNAME, "close", rpc, _cinfo, _dinfo);

            } catch (DatastoreException ex) {
                exc = ex;
            } catch (IOException ex) {
                exc = PackageHelper.logException(LOGNAME, "close", new DatastoreException(ex, _cinfo.getName()));
            }finally {
                if(_sc[idx] != null) {
                    try {
                        _sc[idx].close();
                    } catch (IOException e) {
                        LOGGER.log(Level.WARNING, "I/O error [{0}] on closing socket", e.getMessage());                
                    } finally {
                        _sc[idx] = null;
                        myrpcs[idx] = null;
                    }
                }
            }
            // A failed disconnect returns early, so the closed message is logged only on success.
            if (exc != null) {
                return exc;
            }
        }
        if (LOGGING) {
            LOGGER.log(Level.INFO, "Connection [{0}] closed", this);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "close");
        }
        return null;
    }

    /**
     * Allocate a new Loid unique amongst all connections to this store.
     */
    long getNewLoid(NetStatistics statistics) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getNewLoid");
    	}
		long loid;
        try{
			// A reserved loid is used once and then cleared, so the next call goes to the
			// generator.
			if (reservedLoid != 0) {
				loid = reservedLoid;
				reservedLoid = 0;
			} else {
				// The generator gets this connection as its LoidProvider, so it can fetch a new
				// batch through it when its current one is used up.
				loid = _loids.next(this, statistics);
			}
        } catch (IOException ex) {
			throw PackageHelper.logException(LOGNAME, "getNewLoid",
                new DatastoreException(ex, _cinfo.getName())
            );
		}
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getNewLoid");
    	}
		return loid;
	}

	/** Reserve a loid in a background thread if necessary. */
	void reserveLoid(NetStatistics statistics) {
		// If a loid is already reserved, getNewLoid returns that one and clears it, and this line
		// stores it again. Example: reservedLoid 42 gives back 42, resets to 0, then sets 42
		// again, so no new loid is taken.
		reservedLoid = getNewLoid(statistics);
	}

    /** Forget about any reserved loids. */
    void clearLoids() {
        _loids.clear();
    }

	// Transaction participation methods.

    /**
     * Test if this connection is being used to participate for a coordinator.
     */
    boolean isParticipant() {
        // A connection flagged as both participant and coordinator reports false here.
        return _isParticipant && !_isCoordinator;
    }

    /**
     * Set this connection as the participant for a distributed commit.
     */
    void setParticipant() {
        _isParticipant = true;
    }

    /**
     * Set this connection as the coordinator for a distributed commit.
     * Should only be called if this is also a participant.
     */
    void setCoordinator() {
        _isCoordinator = true;
    }

    boolean isActive() {
        return _transaction != 0;
    }

    /**
     * Starting a transaction clears the participant flag but leaves the coordinator flag;
     * setInactive clears both.
     */
    void setActive(long id, int checkpoint) {
        _transaction = id;
        _checkpoint = checkpoint;
        _isParticipant = false;
    }

    void setInactive() {
        _transaction = 0L;
        _checkpoint = 0;
        _isParticipant = false;
        _isCoordinator = false;
    }

	long getLastUsedTimestamp() {
		return _timestamp;
	}

	void setLastUsedTimestamp() {
		_timestamp = System.currentTimeMillis();
	}

	void setAllocationStack(Exception ex) {
		_allocationStack = ex;
	}

	Exception getAllocationStack() {
		return _allocationStack;
	}

	// Request methods:

	IRequest getGroupWriteRequest(NetObject[] objects, short transactionFlags,
            short instanceLockType, short options, int bufferSize, NetStatistics statistics) {
		// Pattern of the builders: the primary RPC is taken from the slot-0 set by its TYPE; in
		// active-active state the same RPC on the secondary is filled with the same arguments.
		// Group writes are also logged with boxed arguments so they can be replayed.
		RPC_OBJ_GWRITE rpc = (RPC_OBJ_GWRITE)_rpcs[RPC_OBJ_GWRITE.TYPE];
		rpc.initialize(objects, transactionFlags, instanceLockType, options, bufferSize, statistics);
        RPC_OBJ_GWRITE rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_OBJ_GWRITE)_rpcsSecondary[RPC_OBJ_GWRITE.TYPE];
			rpc2.initialize(objects, transactionFlags, instanceLockType, options, bufferSize, statistics);
		}
        if (oRepObj != null) {
            oRepObj.add(RPC_OBJ_GWRITE.TYPE, new Object[] {objects,
                    new Short(transactionFlags), new Short(instanceLockType),
                    new Short(options), new Integer(bufferSize)});
        }
		_request.initialize(rpc, rpc2, true);
		return _request;
	}

	IRequest getGroupReadRequest(NetObject[] objects,
            short instanceLockType, short options, int bufferSize, NetStatistics statistics) {
		// Reads are not logged, since replaying them would change nothing on a restored server.
		RPC_OBJ_GREAD rpc = (RPC_OBJ_GREAD)_rpcs[RPC_OBJ_GREAD.TYPE];
		rpc.initialize(objects, instanceLockType, options, bufferSize, statistics);
        RPC_OBJ_GREAD rpc2 = null;
        RPC rpcLocker = null;
		if(state == 1) {
			rpc2 = (RPC_OBJ_GREAD)_rpcsSecondary[RPC_OBJ_GREAD.TYPE];
			rpc2.initialize(objects, instanceLockType, options, bufferSize, statistics);
            // && binds tighter than ||, so a no-op locker is used when lock type is 0 with bit
            // 0x10 clear, or when bit 1 is set. Example: lock 2 with options 1 gives a no-op; lock
            // 2 with options 0 locks the objects on the secondary with options | 0x20.
            if ((instanceLockType == 0) && ((options & 0x10) == 0) || ((options & 1) != 0)) { // no subobjects
                rpcLocker = new RPC_NOOP();
            } else {
                rpcLocker = _rpcsSecondary[RPC_OBJ_GLOCK.TYPE];
                ((RPC_OBJ_GLOCK)rpcLocker).initialize(objects, instanceLockType, (short)(options | 0x20), statistics);
            }
		}
		_request.initialize(rpc, rpc2, rpcLocker, null);
		return _request;
	}

	IRequest getObjectReadRequest(NetObject object, short instanceLockType, short options, NetStatistics statistics) {
		RPC_OBJ_RD rpc = (RPC_OBJ_RD)_rpcs[RPC_OBJ_RD.TYPE];
		rpc.initialize(object, instanceLockType, options, statistics);
        RPC_OBJ_RD rpc2 = null;
        RPC rpcLocker = null;
		if (state == 1) {
			rpc2 = (RPC_OBJ_RD)_rpcsSecondary[RPC_OBJ_RD.TYPE];
			rpc2.initialize(object, instanceLockType, options, statistics);
            // A single read gets a no-op locker only when lock type is 0 and bits 0x11 are clear;
            // otherwise rpcLocker stays null and the three-argument initialize is used, with no
            // separate lock on the secondary. Example: options 0x01 fails the test.
            if ((instanceLockType == 0) && ((options & 0x11) == 0)) {   // no subobjects
                rpcLocker = new RPC_NOOP();
            }
		}
        if (rpcLocker != null) {
    		_request.initialize(rpc, rpc2, rpcLocker, null);
        } else {
            _request.initialize(rpc, rpc2, true);
        }
		return _request;
	}

	IRequest getObjectLockRequest(NetObject object, short instanceLockType, short classLockType, NetStatistics statistics) {
		RPC_OBJ_LOCK rpc = (RPC_OBJ_LOCK)_rpcs[RPC_OBJ_LOCK.TYPE];
		rpc.initialize(object, instanceLockType, classLockType, statistics);
        RPC_OBJ_LOCK rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_OBJ_LOCK)_rpcsSecondary[RPC_OBJ_LOCK.TYPE];
			rpc2.initialize(object, instanceLockType, classLockType, statistics);
		}
		_request.initialize(rpc, rpc2, true);
		return _request;
	}

	IRequest getObjectDeleteRequest(NetObject object, NetStatistics statistics) {
		RPC_OBJ_DELETE rpc = (RPC_OBJ_DELETE)_rpcs[RPC_OBJ_DELETE.TYPE];
		rpc.initialize(object, statistics);
        RPC_OBJ_DELETE rpc2 = null;
		if(state == 1) {
			rpc2 = (RPC_OBJ_DELETE)_rpcsSecondary[RPC_OBJ_DELETE.TYPE];
			rpc2.initialize(object, statistics);
		}
        if(oRepObj != null) {
    		oRepObj.add(RPC_OBJ_DELETE.TYPE, new Object[] {object});
        }
		_request.initialize(rpc, rpc2, true);
		return _request;
	}

	/**
	 * The secondary's group lock needs the objects the primary query returns, so its
	 * initialization is deferred in a Runnable that _request runs with the RPCs; 32 is the same
	 * 0x20 option bit that getGroupReadRequest adds.
	 */
	IRequest getQueryExecuteRequest(CompiledQuery query, short instanceLock, short classLock, int count, NetStatistics statistics, boolean insensitive) {
		RPC_QRY_EXECUTE rpc = (RPC_QRY_EXECUTE)_rpcs[RPC_QRY_EXECUTE.TYPE];
		rpc.initialize(query, instanceLock, classLock, count, statistics, insensitive);
		RPC_QRY_EXECUTE rpc2 = null;
		final RPC rpcLocker;
		Runnable init = null;
        if (state == 1) {
            rpc2 = (RPC_QRY_EXECUTE)_rpcsSecondary[RPC_QRY_EXECUTE.TYPE];
            rpc2.initialize(query, instanceLock, classLock, count, statistics, insensitive);
            if (instanceLock == 0) { // no subobjects
                rpcLocker = new RPC_NOOP();
            } else {
                rpcLocker = _rpcsSecondary[RPC_OBJ_GLOCK.TYPE];
                init = new Runnable() {
                    public void run() {
                        ((RPC_OBJ_GLOCK)rpcLocker).initialize(rpc.getResultObjects(), instanceLock, (short)32, statistics);
                    }};
            }
        } else {
            rpcLocker = null;
        }
		_request.initialize(rpc, rpc2, rpcLocker, init);
		return _request;
	}

    public IRequest getUIDNewRequest(int numberOfLoids, NetStatistics statistics) {
        // Built per call on the raw sockets instead of taken from a streamed set; each server gets
        // its own request for the same count, with a no-op locker.
        RPC_UID_NEW rpc = new RPC_UID_NEW(_sc[0], numberOfLoids, statistics);
        RPC_UID_NEW rpc2 = null;
        if(state == 1) {
            rpc2 = new RPC_UID_NEW(_sc[1], numberOfLoids, statistics);
        }
        _request.initialize(rpc, rpc2, new RPC_NOOP(), null);
        return _request;
    }

    IRequest getGroupLockRequest(NetObject[] objects, short instanceLockType, short classLockType, NetStatistics statistics) {
		RPC_OBJ_GLOCK rpc = (RPC_OBJ_GLOCK)_rpcs[RPC_OBJ_GLOCK.TYPE];
		rpc.initialize(objects, instanceLockType, classLockType, statistics);
        RPC_OBJ_GLOCK rpc2 = null;
		if(state == 1) {
			rpc2 = (RPC_OBJ_GLOCK)_rpcsSecondary[RPC_OBJ_GLOCK.TYPE];
			rpc2.initialize(objects, instanceLockType, classLockType, statistics);
		}
		_request.initialize(rpc, rpc2, true);
		return _request;
	}

	IRequest getTxnBeginRequest(String txname, String flags, boolean optimistic, int count, int retries, byte[] branchQualifier, long xid, NetStatistics statistics) {
		RPC_TR_BEGIN rpc = (RPC_TR_BEGIN)_rpcs[RPC_TR_BEGIN.TYPE];
		rpc.initialize(txname, flags, optimistic, count, retries, branchQualifier, xid, statistics);
        RPC_TR_BEGIN rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_TR_BEGIN)_rpcsSecondary[RPC_TR_BEGIN.TYPE];
			rpc2.initialize(txname, flags, optimistic, count, retries, branchQualifier, xid, statistics);
		}
        // Transaction begins are logged so a restored server replays the same transaction
        // boundaries.
        if (oRepObj != null) {
            oRepObj.add(RPC_TR_BEGIN.TYPE, new Object[]{
                txname, flags, new Boolean(optimistic), new Integer(count), new Integer(retries), branchQualifier, new Long(xid)
            });
        }
		_request.initialize(rpc, rpc2, false);
		return _request;
	}

	IRequest getTxnCommit1Request(long xid, NetStatistics statistics) {
		// States above 1 are lost states: the queued log is written to the surviving server before
		// phase one of the commit.
		if (state > 1) {
			flushRepObj();
		}
		is2Phase = true;
		RPC_TR_COMMIT1 rpc = (RPC_TR_COMMIT1)_rpcs[RPC_TR_COMMIT1.TYPE];
		rpc.initialize(xid, statistics);
        RPC_TR_COMMIT1 rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_TR_COMMIT1)_rpcsSecondary[RPC_TR_COMMIT1.TYPE];
			rpc2.initialize(xid, statistics);
			// In active-active state the FTS request is told to flush the log as part of this
			// commit, with flags (true, false).
			_request.initialize(rpc, rpc2, false);
			((FTSRequest)_request).setFlushRepObj(true, false);
		} else {
			_request.initialize(rpc, rpc2, false);
		}
        if (oRepObj != null) {
            oRepObj.add(RPC_TR_COMMIT1.TYPE, new Object[] {new Long(xid)});
        }
		return _request;
	}

	IRequest getTxnCommitRequest(long txnId, int commit, boolean optimistic, NetStatistics statistics) {
		// Same flush-first step for lost states as in getTxnCommit1Request.
		if (state > 1) {
			flushRepObj();
		}
		RPC_TR_COMMIT rpc = (RPC_TR_COMMIT)_rpcs[RPC_TR_COMMIT.TYPE];
		rpc.initialize(txnId, commit, optimistic, statistics);
        RPC_TR_COMMIT rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_TR_COMMIT)_rpcsSecondary[RPC_TR_COMMIT.TYPE];
			rpc2.initialize(txnId, commit, optimistic, statistics);
		}
        if (oRepObj != null) {
            oRepObj.add(RPC_TR_COMMIT.TYPE, new Object[] {new Long(txnId), new Integer(commit), new Boolean(optimistic)});
        }
		_request.initialize(rpc, rpc2, false);
        // The flush flag is set only for a commit not preceded by a commit1 since the last final
        // begin-log.
        if (state == 1 && !is2Phase) {
            ((FTSRequest)_request).setFlushRepObj(true, true);
        }
		return _request;
	}

	IRequest getTxnRollbackRequest(long xid, boolean optimistic, NetStatistics statistics) {
		RPC_TR_ROLLBACK rpc = (RPC_TR_ROLLBACK)_rpcs[RPC_TR_ROLLBACK.TYPE];
		rpc.initialize(xid, optimistic, statistics);
        RPC_TR_ROLLBACK rpc2 = null;
		// Rollbacks go to both servers and are logged like commits, so a replay ends the
		// transaction the same way.
		if (state == 1) {
			rpc2 = (RPC_TR_ROLLBACK)_rpcsSecondary[RPC_TR_ROLLBACK.TYPE];
			rpc2.initialize(xid, optimistic, statistics);
		}
        if (oRepObj != null) {
            oRepObj.add(RPC_TR_ROLLBACK.TYPE, new Object[] {new Long(xid), new Boolean(optimistic)});
        }
		_request.initialize(rpc, rpc2, false);
		return _request;
	}

    IRequest getTxnBeginLogRequest(String txname, String flags, boolean optimistic, int count, int loid, byte[] branchQualifier, long xid, boolean last, NetStatistics statistics) {
		RPC_TR_BEGLOG rpc = (RPC_TR_BEGLOG)_rpcs[RPC_TR_BEGLOG.TYPE];
		rpc.initialize(txname, flags, optimistic, count, loid, branchQualifier, xid, statistics);
        RPC_TR_BEGLOG rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_TR_BEGLOG)_rpcsSecondary[RPC_TR_BEGLOG.TYPE];
			rpc2.initialize(txname, flags, optimistic, count, loid, branchQualifier, xid, statistics);
		}
        // Only the final begin-log call resets the log and the two-phase flag, then starts the new
        // log with this record; earlier calls are sent but not logged.
        if (last && oRepObj != null) {
            oRepObj.clear();
            is2Phase = false;
            oRepObj.add(RPC_TR_BEGLOG.TYPE, new Object[]{
                txname, flags, new Boolean(optimistic), new Integer(count), new Integer(loid), branchQualifier, new Long(xid)
            });
        }
		_request.initialize(rpc, rpc2, false);
		return _request;
	}

    IRequest getTxnCommitLogRequest(long xid, String[] branches, NetStatistics statistics) {
		RPC_TR_COMLOG rpc = (RPC_TR_COMLOG)_rpcs[RPC_TR_COMLOG.TYPE];
		rpc.initialize(xid, branches, statistics);
        RPC_TR_COMLOG rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_TR_COMLOG)_rpcsSecondary[RPC_TR_COMLOG.TYPE];
			rpc2.initialize(xid, branches, statistics);
		}
        // The commit log with its branch names is logged so a restored server sees the same commit
        // decision.
        if (oRepObj != null) {
            oRepObj.add(RPC_TR_COMLOG.TYPE, new Object[] {new Long(xid), branches});
        }
		_request.initialize(rpc, rpc2, false);
		return _request;
    }

	IRequest getTxnDoneLogRequest(long xid, int commit, NetStatistics statistics) {
		RPC_TR_DONELOG rpc = (RPC_TR_DONELOG)_rpcs[RPC_TR_DONELOG.TYPE];
		rpc.initialize(xid, commit, statistics);
        RPC_TR_DONELOG rpc2 = null;
		if (state == 1) {
			rpc2 = (RPC_TR_DONELOG)_rpcsSecondary[RPC_TR_DONELOG.TYPE];
			rpc2.initialize(xid, commit, statistics);
		}
        // The done-log record is logged like the other transaction steps.
        if (oRepObj != null) {
    		oRepObj.add(RPC_TR_DONELOG.TYPE, new Object[]{ new Long(xid), new Integer(commit)});
		}
		_request.initialize(rpc, rpc2, false);
		return _request;
	}

	/**
	 * Xid attach and detach go to both servers but are not logged.
	 */
	IRequest getAttachXidRequest(long transaction, Xid xid, int flags, NetStatistics statistics) {
    	RPC_TR_ATTACH_XID rpc = (RPC_TR_ATTACH_XID)_rpcs[RPC_TR_ATTACH_XID.TYPE];
    	rpc.initialize(transaction, xid, flags, statistics);
        RPC_TR_ATTACH_XID rpc2 = null;
        if(state == 1) {
            rpc2 = (RPC_TR_ATTACH_XID)_rpcsSecondary[RPC_TR_ATTACH_XID.TYPE];
            rpc2.initialize(transaction, xid, flags, statistics);
        }
    	_request.initialize(rpc, rpc2, false);
    	return _request;
	}

    IRequest getDetachXidRequest(long transaction, Xid xid, int flags, NetStatistics statistics) {
    	RPC_TR_DETACH_XID rpc = (RPC_TR_DETACH_XID)_rpcs[RPC_TR_DETACH_XID.TYPE];
    	rpc.initialize(transaction, xid, flags, statistics);
        RPC_TR_DETACH_XID rpc2 = null;
        if(state == 1) {
            rpc2 = (RPC_TR_DETACH_XID)_rpcsSecondary[RPC_TR_DETACH_XID.TYPE];
            rpc2.initialize(transaction, xid, flags, statistics);
        }
    	_request.initialize(rpc, rpc2, false);
    	return _request;
	}

	/**
	 * The session name goes to both servers; it is not logged.
	 */
	IRequest getSessionNameRequest(String name, NetStatistics statistics) {
        RPC_SET_SESSION_NAME rpc = (RPC_SET_SESSION_NAME)_rpcs[RPC_SET_SESSION_NAME.TYPE];
		rpc.initialize(name, statistics);
        RPC_SET_SESSION_NAME rpc2 = null;
        if(state == 1) {
            rpc2 = (RPC_SET_SESSION_NAME)_rpcsSecondary[RPC_SET_SESSION_NAME.TYPE];
            rpc2.initialize(name, statistics);
        }
		_request.initialize(rpc, rpc2, false);
		return _request;
	}

	/**
	 * The caller's info arrays are handed to both RPCs, so in active-active state both replies are
	 * read into the same arrays.
	 */
	IRequest getActivityInfoRequest(DBLockInfo[] lk_info,
            DBTransactionInfo[] tr_info, DBConnectInfo[] se_info,
            String sessionName, NetStatistics statistics) {
    	RPC_ACTIVITY_INFO rpc = (RPC_ACTIVITY_INFO)_rpcs[RPC_ACTIVITY_INFO.TYPE];
    	rpc.initialize(lk_info, tr_info, se_info, sessionName, statistics);
        RPC_ACTIVITY_INFO rpc2 = null;
        if(state == 1) {
            rpc2 = (RPC_ACTIVITY_INFO)_rpcsSecondary[RPC_ACTIVITY_INFO.TYPE];
            rpc2.initialize(lk_info, tr_info, se_info, sessionName, statistics);
        }
    	_request.initialize(rpc, rpc2, false);
    	return _request;
	}

	/**
	 * Parameter changes go to both servers but are not logged, so a restored server does not get
	 * them from the replay.
	 */
	IRequest getSetDbParameterRequest(String name, String value, boolean persistent, NetStatistics statistics) {
    	RPC_SET_DB_PARAMETER rpc = (RPC_SET_DB_PARAMETER)_rpcs[RPC_SET_DB_PARAMETER.TYPE];
    	rpc.initialize(name, value, persistent, statistics);
        RPC_SET_DB_PARAMETER rpc2 = null;
        if(state == 1) {
            rpc2 = (RPC_SET_DB_PARAMETER)_rpcsSecondary[RPC_SET_DB_PARAMETER.TYPE];
            rpc2.initialize(name, value, persistent, statistics);
        }
    	_request.initialize(rpc, rpc2, false);
    	return _request;
	}

    IRequest getIndexDescriptionRequest(long loid, NetStatistics statistics) {
    	// The compound-index lookup exists only from protocol 802, judged on the lower version of
    	// both servers in active-active state; older servers make this throw.
    	if (isCompoundIndexRPCSupported()) {
        	RPC_GET_COMPOUND_INDEX rpc = (RPC_GET_COMPOUND_INDEX)_rpcs[RPC_GET_COMPOUND_INDEX.TYPE];
        	rpc.initialize(loid, statistics);
            RPC_GET_COMPOUND_INDEX rpc2 = null;
            if(state == 1) {
                rpc2 = (RPC_GET_COMPOUND_INDEX)_rpcsSecondary[RPC_GET_COMPOUND_INDEX.TYPE];
                rpc2.initialize(loid, statistics);
            }
        	_request.initialize(rpc, rpc2, false);
        	return _request;
        } else {
            throw new DatastoreException ("DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO", getDatastoreInfo());
        }
    }

	IRequest getCreateIndexRequest(IndexDescription index, NetStatistics statistics) {
		RPC rpc = null;
        RPC rpc2 = null;

		// Extract all content from index
		long classLoid = index.getIndexedClassLoid();
		IndexedFieldDescription[] fields = index.getFieldDescriptions();

        // From protocol 802 the index description is sent whole. Older servers take only a
        // single-field, unnamed index through RPC_SCH_CRTIDX on the raw sockets. Example: two
        // fields on an 801 server throws the compound-index error before any RPC is made.
        if (isCompoundIndexRPCSupported()) {
            RPC_CREATE_INDEX rpcCrtIndex = (RPC_CREATE_INDEX)_rpcs[RPC_CREATE_INDEX.TYPE];
            rpcCrtIndex.initialize(index, statistics);
            rpc = rpcCrtIndex;
            if(state == 1) {
                RPC_CREATE_INDEX rpcCrtIndex2 = (RPC_CREATE_INDEX)_rpcsSecondary[RPC_CREATE_INDEX.TYPE];
                rpcCrtIndex2.initialize(index, statistics);
                rpc2 = rpcCrtIndex2;
            }
        } else {
            if (fields.length > 1) {    // compound indexes not supported
                throw PackageHelper.logException(LOGNAME, "getCreateIndexRequest",
                    new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES",
                        getDatastoreInfo()));
            }
            if (index.getIndexName() != null) {
                throw PackageHelper.logException(LOGNAME, "getCreateIndexRequest",
                    new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES",
                        getDatastoreInfo()));
            }
            String firstFieldName = fields[0].getFieldName();
            int indexBitMask = index.getIndexMask();
            rpc = new RPC_SCH_CRTIDX(_sc[0], firstFieldName, classLoid, indexBitMask, statistics);
            if(state == 1) {
                rpc2 = new RPC_SCH_CRTIDX(_sc[1], firstFieldName, classLoid, indexBitMask, statistics);
            }
        }
        if (oRepObj != null) {
    		// Both paths are logged under RPC_CREATE_INDEX.TYPE with a flag telling the replay
    		// which form was used.
    		oRepObj.add(RPC_CREATE_INDEX.TYPE, new Object[] {index, new Boolean(isCompoundIndexRPCSupported())});
        }
        _request.initialize(rpc, rpc2, false);
		return _request;
	}

    IRequest getRemoveIndexRequest(IndexDescription index, NetStatistics statistics) {
        // Extract all content from index

        long classLoid = index.getIndexedClassLoid();
		IndexedFieldDescription[] fields = index.getFieldDescriptions();
		// fields[0] is read before choosing a path, so every index passed here needs at least one
		// field description.
		String firstFieldName = fields[0].getFieldName();
		int indexBitMask = index.getIndexMask();

        RPC rpc = null;
        RPC rpc2 = null;
        // Same version split as getCreateIndexRequest: from 802 the whole description, otherwise a
        // single unnamed field through RPC_SCH_REMIDX.
        if (isCompoundIndexRPCSupported()) {
            RPC_DELETE_INDEX rpcDelIndex = (RPC_DELETE_INDEX) _rpcs[RPC_DELETE_INDEX.TYPE];
            rpcDelIndex.initialize(index, statistics);
            rpc = rpcDelIndex;
            if(state == 1) {
                RPC_DELETE_INDEX rpcRemIndex2 = (RPC_DELETE_INDEX)_rpcsSecondary[RPC_DELETE_INDEX.TYPE];
                rpcRemIndex2.initialize(index, statistics);
                rpc2 = rpcRemIndex2;
            }
        } else {
            if (fields.length > 1) {    // compound indexes not supported
                throw PackageHelper.logException(LOGNAME, "getRemoveIndexRequest",
                    new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES",
                        getDatastoreInfo()));
            }
            if (index.getIndexName() != null) {
                throw PackageHelper.logException(LOGNAME, "getRemoveIndexRequest",
                    new DatastoreException("DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES",
                        getDatastoreInfo()));
            }
            rpc = new RPC_SCH_REMIDX(_sc[0], firstFieldName, classLoid, indexBitMask, statistics);
            if(state == 1) {
                rpc2 = new RPC_SCH_REMIDX(_sc[1], firstFieldName, classLoid, indexBitMask, statistics);
            }
        }
        if (oRepObj != null) {
    		// Logged under RPC_DELETE_INDEX.TYPE with the same path flag as index creation.
    		oRepObj.add(RPC_DELETE_INDEX.TYPE, new Object[] {index, new Boolean(isCompoundIndexRPCSupported())});
        }
        _request.initialize(rpc, rpc2, false);
        return _request;
    }

	IRequest getSchemaInsertClassRequest(String schema, long loid, NetStatistics statistics) {
    	// Schema RPCs are built per call on the raw sockets; inserts and deletes are logged, class
    	// lookups are not.
    	RPC_SCH_INSCLS rpc = new RPC_SCH_INSCLS(_sc[0], schema, loid, statistics);
        RPC_SCH_INSCLS rpc2 = null;
        if(state == 1) {
            rpc2 = new RPC_SCH_INSCLS(_sc[1], schema, loid, statistics);
        }
        if (oRepObj != null) {
            oRepObj.add(RPC_SCH_INSCLS.TYPE, new Object[]{schema, new Long(loid)});
    	}
    	_request.initialize(rpc, rpc2, false);
    	return _request;
	}

	IRequest getSchemaGetClassRequest(String schema, NetStatistics statistics) {
    	RPC_SCH_GETCLS rpc = new RPC_SCH_GETCLS(_sc[0], schema, statistics);
        RPC_SCH_GETCLS rpc2 = null;
        if(state == 1) {
            rpc2 = new RPC_SCH_GETCLS(_sc[1], schema, statistics);
        }
    	_request.initialize(rpc, rpc2, false);
    	return _request;
	}

	IRequest getSchemaDelClassRequest(String schema, long loid, NetStatistics statistics) {
    	RPC_SCH_DELCLS rpc = new RPC_SCH_DELCLS(_sc[0], schema, loid, statistics);
        RPC_SCH_DELCLS rpc2 = null;
        if(state == 1) {
            rpc2 = new RPC_SCH_DELCLS(_sc[1], schema, loid, statistics);
        }
        if(oRepObj != null) {
            oRepObj.add(RPC_SCH_DELCLS.TYPE, new Object[]{schema, new Long(loid)});
        }
    	_request.initialize(rpc, rpc2, false);
    	return _request;
	}

    /**
     * Close errors are swallowed here; state -1 makes this a no-op when the connection was already
     * closed.
     */
    public void finalize() throws Throwable {
        try {
            close();
        } catch (Exception ignore) {}
    }

    // FTS code below

    private static final int STATE_OPENERROR = -1;
    /**
     * Named states; the lost-secondary state is the literal 3 set in serverFailed.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_ACTIVEACTIVE = 1;
    private static final int STATE_LOSTPRIMARY = 2;

    /**
     * Exchanges the two slots so slot 0 holds the server to use; flags, ports, types and schema
     * versions stay in place.
     */
    private void swap() {
        StreamedRPC[] temp = _rpcs;
        _rpcs = _rpcsSecondary;
        _rpcsSecondary = temp;

        SocketChannel s = _sc[0];
        _sc[0] = _sc[1];
        _sc[1] = s;

        int v = _partnersProtocolVersion[0];
        _partnersProtocolVersion[0] = _partnersProtocolVersion[1];
        _partnersProtocolVersion[1] = v;

        v = _databaseLayoutVersion[0];
        _databaseLayoutVersion[0] = _databaseLayoutVersion[1];
        _databaseLayoutVersion[1] = v;
    }

    public void serverFailed(boolean primary, boolean flushRepObjImmediately, final boolean flushInSeparateTxn) {
        // The failed server's schema version is reset using its slot before any swap, and marked
        // with false.
        state = primary ? STATE_LOSTPRIMARY : 3;
		_schemaVersionHolder.setSchemaVersion(primary ? 0 : 1, 0, false);
        if (primary) {
            if (FTSRequest.DEBUG_FTS) {
                System.err.println("swapping in [" + System.identityHashCode(this) + "], before: ("
                    + System.identityHashCode(_sc[0]) + "," + System.identityHashCode(_sc[1]) + ")");
                System.err.println("###### swap called from: ######");
                Exception exc = new Exception();
                exc.printStackTrace(System.err);
                System.err.println("###############################");
            }
            // A lost primary swaps the secondary into slot 0 so all builders keep using _rpcs and
            // _sc[0], and the shared loid generator is cleared.
            swap();
            _loids.clear();
        }
        if (flushRepObjImmediately) {
            ((FTSRequest)_request).setPendingAction(new Runnable() {
                 public void run() {
                     if (flushInSeparateTxn) {
                        Connection.this.dm.beginTransaction(true);
                     }
                     flushRepObj();
                     if (flushInSeparateTxn) {
                        Connection.this.dm.commitTransaction(true);
                     }
                     triggerPolling();
                 }
              });

        } else {
            ((FTSRequest)_request).setPendingAction(new Runnable() {
                 public void run() {
                     triggerPolling();
                 }
             });
        }
    }

    /**
     * Returns true while the failed server is still down and false once it is back. It clears any
     * pending action, reopens the lost slot, replays the log onto it and, on success, returns to
     * active-active state.
     */
    public boolean serverRestored() {
        if (FTSRequest.DEBUG_FTS) {
            System.err.println("Restoring server (connection [" + System.identityHashCode(this) + "])");
        }
        RuntimeException exc = null;
        short[] dbid = new short[1];
        int[] serverProtocolVersion = new int[1];
        ((FTSRequest)_request).setPendingAction(null);
        if (state == STATE_LOSTPRIMARY) {
            if (FTSRequest.DEBUG_FTS) {
                System.err.println("swapping back [" + System.identityHashCode(this) + "], before: ("
                    + System.identityHashCode(_sc[0]) + "," + System.identityHashCode(_sc[1]) + ")");
            }
            // Lost primary: swapping back puts the original primary's slot at 0 again, so the
            // reopen and the replay target slot 0.
            swap();
            exc = internalOpen(0, connectTimeout, networkTimeout, dbid, serverProtocolVersion);
            // A reopened primary updates the main dbid and version; a reopened secondary updates
            // the second set through FTSDatastoreInfo.
            _dinfo.setDBID(dbid[0]);
            _dinfo.setServerProtocolVersion(serverProtocolVersion[0]);
        } else {
            exc = internalOpen(1, connectTimeout, networkTimeout, dbid, serverProtocolVersion);
            ((FTSDatastoreInfo)_dinfo).setDbid2(dbid[0]);
            ((FTSDatastoreInfo)_dinfo).setServerProtocolVersion2(serverProtocolVersion[0]);
        }
        // On a failed reopen the swap is undone so the survivor is back in slot 0 before polling
        // is requested.
        if (exc != null) {
            if (state == STATE_LOSTPRIMARY) {
                if (FTSRequest.DEBUG_FTS) {
                    System.err.println("swapping again (A) [" + System.identityHashCode(this) + "]");
                }
                 swap();
            }
            triggerPolling();
            return true;    // still broken
        }
        try {
            if(state == STATE_LOSTPRIMARY) {
                // The log is replayed onto the reopened server only; a replay failure undoes the
                // swap the same way as a failed reopen.
                oRepObj.replay(_rpcs, _sc[0]);
            } else {
                oRepObj.replay(_rpcsSecondary, _sc[1]);
            }
        } catch (RuntimeException exc2) {
            if (state == STATE_LOSTPRIMARY) {
                if (FTSRequest.DEBUG_FTS) {
                    System.err.println("swapping again (B) [" + System.identityHashCode(this) + "]");
                }
                 swap();
            }
            triggerPolling();
            return true;
        }
        state = STATE_ACTIVEACTIVE;
        // The cached write RPC is bound to the old slot-0 socket, so it is dropped before the
        // factory is told to close for this connect info.
        rpcObjWrite = null;
		_factory.close(_cinfo, true);
        return false;
    }

    /**
     * Does nothing when the log is empty. Otherwise it writes the log to slot 0 as one object
     * write until it succeeds, and clears the log only after success.
     */
    private void flushRepObj() {
        if(oRepObj.isEmpty()) {
            return;
        }
        try {
            boolean retry = false;
            do {
                int err = writeRepObj();
                if(err == 0) {
                    retry = false;
                } else if(err == DatastoreErrorCodes.OM_REPLICA_SYN_DONE.getCode()) {
                    retry = serverRestored();
                } else {
                    throw new DatastoreException(err, rpcObjWrite.getClass().getName(), "", getDatastoreInfo(), rpcObjWrite.getErrorStack());
                }
                // Each retry waits 100 ms before writing again.
                if ((retry)) {  // failed to push queued writes to the secondary so wait a bit
                    try {
                        // An interrupt during the wait ends the retry loop and keeps the interrupt status.
                        Thread.sleep(100);
                    } catch (InterruptedException iexc) {
                        Thread.currentThread().interrupt();
                        throw new DatastoreException(iexc, _cinfo.getName());
                    }
                }
            } while (retry);
        } catch(IOException exc) {
            throw new DatastoreException("IOException in writeRepObj", exc);
        }
        oRepObj.clear();
    }

    private int writeRepObj() throws IOException {
        // Created lazily on slot 0; later calls reuse it until serverRestored drops it.
        if(rpcObjWrite == null) {
            rpcObjWrite = new RPC_OBJ_WRITE(_sc[0], null);
        }
        // The log is turned into one net object using dm and the current transaction, so
        // setDatastoreManager must have been called before any flush.
        rpcObjWrite.initialize(oRepObj.getNetObject(dm, _transaction), (short)1, null);
        return rpcObjWrite.execute();
    }

    private void triggerPolling() {
        // Sends a polling request on slot 0; a nonzero reply code or an I/O error becomes a
        // DatastoreException.
        RPC_REQUEST_POLLING rpc = new RPC_REQUEST_POLLING(_sc[0], null);
        try {
            int err = rpc.execute();
            if(FTSRequest.DEBUG_FTS) {
                System.err.println (new Date() + " Requested polling [" + System.identityHashCode(_sc[0]) + "], from:");
                Exception exc = new Exception();
                exc.printStackTrace(System.err);
            }
            if(err != 0) {
                throw new DatastoreException(err, "RPC_REQUEST_POLLING", "", getDatastoreInfo(), null);
            }
        } catch (IOException exc) {
            throw new DatastoreException("error during RPC_REQUEST_POLLING", exc);
        }
    }

    /**
     * Both checks use the combined version below, so in active-active state a feature is used only
     * when both servers support it.
     */
    public boolean isCompoundIndexRPCSupported() {
        return getPartnersProtocolVersion() >= 802;
    }

    public boolean isServerSideCreationOfIndexesForDerivedClassesSupported() {
        return getPartnersProtocolVersion() >= 805;
    }

    public int getPartnersProtocolVersion() {
        // Takes the lower of the two versions. Example: 805 and 802 give 802, so compound indexes
        // are used but server-side indexes for derived classes are not.
        if ( state == Connection.STATE_ACTIVEACTIVE) {
            int version0 = getPartnersProtocolVersion(0);
            int version1 = getPartnersProtocolVersion(1);

            return (version0 < version1) ? version0 : version1;
        } else {
            // Other states read slot 0 only, which after a lost-primary swap is the surviving
            // server.
            return getPartnersProtocolVersion(0);
        }
    }

    public int getDatabaseLayoutVersion() {
        // Same lower-of-two rule as the protocol version.
        if ( state == Connection.STATE_ACTIVEACTIVE) {
            int version0 = getDatabaseLayoutVersion(0);
            int version1 = getDatabaseLayoutVersion(1);

            return (version0 < version1) ? version0 : version1;
        } else {
            return getDatabaseLayoutVersion(0);
        }
    }

    // ~Cursor query methods

	IRequest getCursorQueryFetchRequest(final DatastoreQuery query, int skip,
            NetStatistics statistics, boolean odbmsCursor) {
		RPC_QRY_FETCH rpc = (RPC_QRY_FETCH)_rpcs[RPC_QRY_FETCH.TYPE];
		// In lost-primary state only a query that was executed on the secondary has a result
		// there, so resultId[1] is used in state 2 and resultId[0] otherwise; a query never run on
		// the secondary cannot be fetched.
		if (state == 2 && !query.getExecutedOnSecondary()) {
            throw PackageHelper.logException(LOGNAME, "getCursorQueryFetchRequest",
                    new DatastoreException("FTS_PRIMARY_SERVER_UNAVAILABLE"));
		}
		rpc.initialize((state == 2) ? query.getResultId()[1] : query.getResultId()[0], skip, query, statistics, odbmsCursor);
        RPC rpc2 = null;
        final RPC rpcLocker;
		Runnable init = null;
        // In active-active state the fetch runs only on the primary, so the secondary gets a
        // no-op; it locks the fetched objects through a deferred group lock, or reuses the no-op
        // as locker when the query takes no instance lock.
        if (state == 1) {
			rpc2 = new RPC_NOOP();
            if (query.getInstanceLock() == 0) {
				rpcLocker = rpc2;
            } else {
                rpcLocker = _rpcsSecondary[RPC_OBJ_GLOCK.TYPE];
                init = new Runnable() {
                    public void run() {
                        ((RPC_OBJ_GLOCK)rpcLocker).initialize(rpc.getResultObjects(),
                			query.getInstanceLock(), (short)32, statistics
                        );
                    }};
            }
        } else {
            rpcLocker = null;
        }
		_request.initialize(rpc, rpc2, rpcLocker, init);
		return _request;
	}

	IRequest getCloseCursorQuery(DatastoreQuery query, NetStatistics statistics) {
		RPC rpc = _rpcs[RPC_QRY_CLOSE.TYPE];
        RPC rpc2 = null;
        // States 0 and 3 close the primary result; state 1 does the same with a no-op on the
        // secondary.
        if (state == 0) {
            ((RPC_QRY_CLOSE)rpc).initialize(query.getResultId()[0], statistics);
        } else if(state == 1) {    // active-active
            ((RPC_QRY_CLOSE)rpc).initialize(query.getResultId()[0], statistics);
            rpc2 = new RPC_NOOP();
        } else if (state == 2) {    // lost primary
            // Lost primary: the secondary's result is closed only when its id is not -1 and the
            // query ran there; otherwise the whole request is a no-op.
            if ((query.getResultId()[1] != -1) && query.getExecutedOnSecondary()) {
                ((RPC_QRY_CLOSE)rpc).initialize(query.getResultId()[1], statistics);
            } else {
                rpc = new RPC_NOOP();
            }
        } else {    // lost secondary
            ((RPC_QRY_CLOSE)rpc).initialize(query.getResultId()[0], statistics);
        }
		_request.initialize(rpc, rpc2, false);
		return _request;
	}

	void setDatastoreManager(DatastoreManager dm) {
		this.dm = dm;
	}

    IRequest getUtTestRequest(int idx, int op, int count, int size, NetStatistics statistics) {
        // Goes straight to the chosen slot's socket, with no secondary twin and nothing logged.
        RPC_UT_TEST rpc = new RPC_UT_TEST(_sc[idx], op, count, size, statistics);
        _request.initialize(rpc, null, false);
        return _request;
    }

    /**
     * Carries both failures when both servers fail in open or close; no message is passed to
     * RuntimeException, so getMessage returns null, while toString and every printStackTrace print
     * the first failure and then the second.
     */
    private static class RuntimeExceptionPair extends RuntimeException {
        final RuntimeException[] excs;

        RuntimeExceptionPair(RuntimeException exc1, RuntimeException exc2) {
            excs = new RuntimeException[] {exc1, exc2};
        }

        public String toString() {
            String msg = "First exception:\n" + excs[0].toString() + "\n"
                       + "Second exception:\n" + excs[1].toString();
            return msg;
        }

        public void printStackTrace() {
            printStackTrace(System.err);
        }

        public void printStackTrace(PrintStream s) {
            s.println("First exception:");
            excs[0].printStackTrace(s);
            s.println("Second exception:");
            excs[1].printStackTrace(s);
        }

        public void printStackTrace(PrintWriter s) {
            s.println("First exception:");
            excs[0].printStackTrace(s);
            s.println("Second exception:");
            excs[1].printStackTrace(s);
        }
    }
}
