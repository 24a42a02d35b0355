package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Connect request. This will do connect to OBE.
 * It will do database lookup followed by an OBE connect.
 *
 */
public final class RPC_CONNECT extends RPC {

  /**
   * Class specific flags.
   */
  public static final short NONE = 0;
  /**
   * When set in options, receive asks the back end for read access only; otherwise write access is
   * added to the connect flags.
   */
  public static final short READ_ONLY_ACCESS = 1 << 0;

  private static final boolean LOGGING = PackageHelper.isLoggable(
      RPC_CONNECT.class);

  private static final String LOGNAME = RPC_CONNECT.class.getName();
  private final String _database;
  private final String _host;
  private final String _user;
  private final String _session;

  // number of loids to request, 0 for none
  private final int _loids;
  private final int _timeout;

  // See above.
  private final short _options;
  /**
   * Held until receive, where it is written into the connect request to the back end.
   */
  private String _password;
  private final int _clientPID;
  /**
   * Starts as the lookup service port; receive overwrites it with the back end port from the
   * lookup response, which getPort returns afterwards.
   */
  private int _port;
  private short _dbid;
  private int _flags;
  private int _dbtype;
  private int _betype;
  private int _coordinator;
  private int _participant;
  private long _loid;

  //The highest protocol version that the other end of the wire understands
  private int _partnersProtocolVersion;

  // ssd message...
  private ByteBuffer ssdmsg;
  // database layout version  
  private int _databaseLayoutVersion;
  private int _schemaVersion = 0;

  /* Bit field for the connect flags */
  private static int
      DB_F_READ_ACCESS = 1;
  private static int
      DB_F_WRITE_ACCESS = 2;
  private static int
      O_CONNECT_INFO_TCP = 2;

  /**
   * Client connect. Null is valid for session for anonymous session.
   */
  public RPC_CONNECT(String database, String host, int port,
      String user, String password, String session, int loids,
      int connectTimeout, short options, int clientPID) {
    super(null);
    if (LOGGING) {
      LOGGER.entering(LOGNAME, "RPC_CONNECT(database, host, port, user, " +
          "password, session, loids, connectTimeout, options)", new Object[] {
        database, host, new Integer(port), user,
        (password == null) ? null : "****", session,
        new Integer(loids), new Integer(connectTimeout), new Short(options)});
    }
    _database = database;
    _host = host;
    _port = port;
    _user = user;
    _password = password;
    _session = session;
    _loids = loids;
    _timeout = connectTimeout;
    _options = options;
    _clientPID = clientPID;
    if (LOGGING) {
      LOGGER.exiting(LOGNAME, "RPC_CONNECT()");
    }
  }

  /**
   * Send the lookup request to ssd at _host and _port. The connect to
   * OBE is completed in receive.
   */
  @Override
  public final void send() throws IOException {
    if (LOGGING) {
      LOGGER.entering(LOGNAME, "send");
    }
    if (LOGGING) {
      LOGGER.info("Sending request to ssd");
    }
    if (LOGGING) {
      LOGGER.log(Level.FINER, "Opening connection to ssd using port # [{0}]",
          new Integer(_port));
    }
    // The first connection goes only to the lookup service. receive closes it and opens a second
    // one to the port that service returns.
    _sc = SocketChannel.open(new InetSocketAddress(_host, _port));
    ByteBuffer buffer = ByteUtil.allocate(2024);
    //Database Name
    ByteUtil.putString(buffer, _database, -1);
    //osh session name 
    ByteUtil.putString(buffer, System.getProperty("user.name"), -1);
    //Protocol Version
    ByteUtil.putString(buffer, "8.0.0", -1);

    // Aligns to a 4-byte boundary so the two int fields after the variable-length strings start
    // aligned.
    ByteUtil.align(buffer, (byte) 4);
    //Port - in case of Admin Connect
    buffer.putInt(1);
    //Connection Options
    buffer.putInt(1 << 8); //ssdTcpKeepAliveBitPosition is 8
    //reserved field    
    ByteUtil.pad(buffer, 10);

    // flip() runs while the arguments are evaluated, so the payload is already in read mode with
    // its written length when createRequest sees it. The first short is 1 only when loids were
    // requested.
    ssdmsg = createRequest(1, 2048,
        (short) 0, false, new int[]{0, 0}, new short[]{
          (_loids > 0) ? (short) 1 : (short) 0, 0},
        buffer, buffer.flip().remaining(),
        0L);
    if (LOGGING) {
      LOGGER.finest("Writing request to ssd");
    }
    writeAll(ssdmsg);
  }

  /**
   * Receive, read other site response.
   */
  @Override
  public int receive() throws IOException {
    try {
      // The request buffer is reused for the lookup reply; clear lets readAll fill it from
      // position 0.
      ssdmsg.clear();
      if (LOGGING) {
        LOGGER.finest("Reading response from ssd");
      }
      readAll(ssdmsg);
      if (LOGGING) {
        LOGGER.finest("Response read from ssd");
      }
      Response response = initResponse(ssdmsg);
      if (_error != 0) {
        if (LOGGING) {
          LOGGER.exiting(LOGNAME, "send", new Integer(_error));
        }
        return _error;
      }
      // Get port information from response
      _port = 0xFFFF & response.msgs2Bytes[0];

      //Close connection to ssd port
      _sc.close();
      if (LOGGING) {
        LOGGER.info("Received response from ssd");
      }
      // Create new socket connection to port provided
      if (LOGGING) {
        LOGGER.log(Level.INFO,
            "Opening connection to OBE using port # [{0}]", new Integer(_port));
      }
      // Buffer sizes, keep-alive and no-delay are set on the back end channel only, after it is
      // connected.
      _sc = SocketChannel.open(new InetSocketAddress(_host, _port));
      /* Set socket options */
      _sc.socket().setSendBufferSize(65536);
      _sc.socket().setReceiveBufferSize(65536);
      _sc.socket().setKeepAlive(true);
      _sc.socket().setTcpNoDelay(true);

      //Prepare request : Connect
      int flags = DB_F_READ_ACCESS;
      // Read access is always requested. Options 0 give flags 3 (read and write); options with
      // READ_ONLY_ACCESS give flags 1.
      if ((_options & READ_ONLY_ACCESS) == 0) {
        flags |= DB_F_WRITE_ACCESS;
      }

      // 800 (default protocol version) + 5
      int myProtocolVersion = 805;
      // connectTimeout is in milliseconds and goes out in whole seconds, truncated: 2500 becomes
      // 2, and anything under 1000 becomes 0.
      initializeRequest(1, (short) 1, false,
          new int[]{1,
            _timeout / 1000,
            _clientPID,
            flags,
            _loids,
            myProtocolVersion
          },
          null, 0L);
      // Connection information
      byte[] localAddress = _sc.socket().getLocalAddress().getAddress();
      byte[] remoteAddress = _sc.socket().getInetAddress().getAddress();
      int extPort = _sc.socket().getPort();
      int intPort = _sc.socket().getLocalPort();

      // User name
      ByteUtil.putString(_enetmsg, _user, -1);

      //Connection information
      _enetmsg.putInt(O_CONNECT_INFO_TCP);
      _enetmsg.put(remoteAddress);
      _enetmsg.put(localAddress);
      // Casting keeps the low 16 bits, which holds any TCP port up to 65535.
      _enetmsg.putShort((short) extPort);
      _enetmsg.putShort((short) intPort);

      ByteUtil.pad(_enetmsg, 16);

      // Session and other Config
      ByteUtil.putString(_enetmsg, _session, -1);
      ByteUtil.putString(_enetmsg, _host, -1);
      ByteUtil.putString(_enetmsg, null, -1);
      ByteUtil.putString(_enetmsg, "8.0.0", -1);
      ByteUtil.putString(_enetmsg, System.getProperty("user.name"), -1);
      ByteUtil.putString(_enetmsg, _password, -1);

      // Write request
      finalizeRequest();
      if (LOGGING) {
        LOGGER.finest("Writing request to OBE");
      }
      writeAll(_enetmsg);
      // Wait for response from OBE
      _enetmsg.clear();
      if (LOGGING) {
        LOGGER.finest("Reading response from OBE");
      }
      readAll(_enetmsg);
      response = initResponse();
      if (_error != 0) {
        return _error;
      }
      _dbid = response.msgs2Bytes[0];
      _flags = response.msgs4Bytes[0];
      _dbtype = response.msgs4Bytes[1];
      _betype = response.msgs4Bytes[2];
      _coordinator = response.msgs4Bytes[3];
      _participant = response.msgs4Bytes[4];
      _databaseLayoutVersion = 0;
      // Older partners return fewer 4-byte values. With fewer than 6 the protocol version is taken
      // as 700, and the layout and schema versions stay 0 unless they are sent.
      if (response.num4Bytes >= 6) {
        _partnersProtocolVersion = response.msgs4Bytes[5];
        if (response.num4Bytes >= 7) {
          _databaseLayoutVersion = response.msgs4Bytes[6];
          if (response.num4Bytes >= 8) {
            _schemaVersion = response.msgs4Bytes[7];
          }
        }
      } else {
        _partnersProtocolVersion = 700;
      }
      // The loid follows in the reply body only when loids were requested, so it is read only in
      // that case.
      if (_loids > 0) {
        _loid = _enetmsg.getLong();
        if (LOGGING) {
          LOGGER.log(Level.FINEST, "LOID [{0}] returned",
              DatastoreLoid.asString(_loid));
        }
      }
      if (LOGGING) {
        LOGGER.info("Response received from OBE");
      }
      if (LOGGING) {
        LOGGER.exiting(LOGNAME, "send", new Integer(0));
      }
    } finally {
      // Runs on every exit, including errors and exceptions, so receive cannot be repeated without
      // a new send.
      ssdmsg = null;
    }
    return 0;
  }

  /**
   * Get socket channel. Use this to send data directly with SocketChannel.
   */
  public final SocketChannel getSocketChannel() {
    // Once receive has succeeded, this is the back end channel, not the lookup one.
    return _sc;
  }

  /**
   * Back end type returned if RPC not in error.
   */
  public final int getBEType() {
    return _betype;
  }

  public final int getCoordinatorCount() {
    return _coordinator;
  }

  public final short getDBID() {
    return _dbid;
  }

  public final int getDBType() {
    return _dbtype;
  }

  public final int getFlags() {
    return _flags;
  }

  public final long getLoid() {
    return _loid;
  }

  public final int getParticipantCount() {
    return _participant;
  }

  /**
   * the highest protocol version that the other end of the wire understands
   */
  public final int getPartnersProtocolVersion() {
    return _partnersProtocolVersion;
  }

  /**
   * Getter for the database layout version
   *
   * @return int the database layout version
   */
  public final int getDatabaseLayoutVersion() {
    return _databaseLayoutVersion;
  }

  /**
   * Getter for port
   *
   * @return the port where OBE is listening
   */
  public final int getPort() {
    return _port;
  }

  /**
   * Getter for the schema layout version of the database.
   *
   * @return the database schema layout version
   */
  @Override
  public int getSchemaVersion() {
    return _schemaVersion;
  }

  /**
   * The password is left out of this text.
   */
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(getClass().getName());
    buffer.append('(');
    buffer.append(_database);
    buffer.append(", ");
    buffer.append(_host);
    buffer.append(", ");
    buffer.append(_user);
    buffer.append(", ");
    buffer.append(_session);
    buffer.append(", ");
    buffer.append(_port);
    buffer.append(", ");
    buffer.append(_dbid);
    buffer.append(", ");
    buffer.append(_flags);
    buffer.append(", ");
    buffer.append(_dbtype);
    buffer.append(", ");
    buffer.append(_betype);
    buffer.append(", ");
    buffer.append(_coordinator);
    buffer.append(", ");
    buffer.append(_participant);
    buffer.append(", ");
    buffer.append(DatastoreLoid.asString(_loid));
    buffer.append(", ");
    buffer.append(_error);
    buffer.append(')');
    return buffer.toString();
  }

}
