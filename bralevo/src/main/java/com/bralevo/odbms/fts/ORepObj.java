/*
 * Records a transaction's replicable calls as RPC type numbers with their argument arrays, then
 * either replays them in order over a backup server connection or encodes them into a new o_repobj
 * datastore object. add appends to two parallel lists that stay index-aligned, and clear empties
 * both. replay turns each entry into an executed RPC: it builds schema RPCs for class changes, and
 * for index changes when compound indexes are unsupported, and otherwise initializes a
 * caller-supplied RPC. getNetObject needs setDatastoreInfo called first and writes each entry as
 * one action byte plus one 8-byte LOID, with index entries adding an attribute LOID and a mask
 * byte.
 */
package com.bralevo.odbms.fts;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.net.FTSRequest;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_CREATE_INDEX;
import com.bralevo.odbms.net.RPC_DELETE_INDEX;
import com.bralevo.odbms.net.RPC_OBJ_DELETE;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_DELCLS;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.net.RPC_SCH_REMIDX;
import com.bralevo.odbms.net.StreamedRPC;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class ORepObj {
    
    /**
     * Action codes that getNetObject writes one byte per entry into the rep_actionList field.
     */
    private static final byte REP_ACT_CREATE =  0;
    private static final byte REP_ACT_WRITE =  1;
    private static final byte REP_ACT_DELETE =  2;
    private static final byte REP_ACT_CREATEINDEX =  4;
    private static final byte REP_ACT_REMOVEINDEX =  5;

    /**
     * getNetObject passes this to the schema lookup and to LOID allocation, so setDatastoreInfo
     * has to run before that call.
     */
    DatastoreInfo dInfo;
    
    /**
     * Growable byte array used to build the list fields of the replication object; bytes are
     * appended at pos, and getBytes returns a copy of only the written part.
     */
    private static class ByteBuffer {

        private byte[] arr;
        int pos; // position of next write

        /**
         * Make a buffer that can hold capacity bytes.
         */
        ByteBuffer(int capacity) {
            arr = new byte[capacity];
        }

        /**
         * Get bytes in the arr from 0 up to pos (exclusive).
         */
        byte[] getBytes() {
            byte[] retval = new byte[pos];
            System.arraycopy(arr, 0, retval, 0, pos);
            return retval;
        }

        /**
         * Put a byte and increment pos.
         */
        void put(byte b) {
            checkSize(1);
            arr[pos] = b;
            pos++;
        }

        /**
         * Put a long and increment pos by 8.
         */
        void put(long l) {
            checkSize(8);
            // Longs are written big-endian through the shared putLong helper, so 1L becomes seven
            // zero bytes followed by 0x01.
            putLong(arr, pos, l);
            pos += 8;
        }

        /**
         * Make sure there is size bytes left in arr. Reallocate it if necessary.
         */
        private void checkSize(int size) {
            // Grows by a single doubling, so a request fits only if the current capacity is at
            // least size; each buffer in getNetObject meets this, since the 1-byte and 100-byte
            // buffers receive bytes and the 8-byte and 800-byte buffers receive longs.
            if (arr.length - pos < size) {
                byte[] newArr = new byte[arr.length * 2];
                System.arraycopy(arr, 0, newArr, 0, arr.length);
                arr = newArr;
            }
        }
    }

    public ORepObj() {
        clear();
    }

    /**
     * The rpc type indices.
     */
    List<Integer> rpc = new ArrayList<Integer>();

    /**
     * The rpc parameters.
     */
    List<Object[]> rpcParams = new ArrayList<Object[]>();
    
    public void setDatastoreInfo(DatastoreInfo dInfo) {
        this.dInfo = dInfo;
    }

    /**
     * Clear all rpc runtime state. This will reset the state of this rpc
     * so that it looks like it did right after it was created via the
     * default constructor.
     */
    public void clear() {
        rpc.clear();
        rpcParams.clear();
    }

    /**
     * Is this replication object empty?
     */
    public boolean isEmpty() {
        return rpc.size() == 0;
    }

    /**
     * Add an rpc call and parameters.
     */
    public void add(int rpcIdx, Object[] args) {
        // rpc and rpcParams are parallel, so entry i of one belongs with entry i of the other; the
        // shape of args must match what replay and getNetObject cast it to for that type.
        rpc.add(new Integer(rpcIdx));
        rpcParams.add(args);
    }

    /**
     * Replay the stored parameters to the given rpcs using the specified
     * connection to the backup server.
     */
    public void replay(StreamedRPC[] rpcs, SocketChannel sc) {
        int err = 0;
        Exception exc = null;
        try {
            // Calls are replayed in recording order. A non-zero result in the index and class
            // branches returns at once, and later entries are not sent; any exception, including a
            // failed cast or reflective call, is rethrown wrapped in a RuntimeException.
            for (int i = 0; i < rpc.size(); i++) {
                int rpcIndex = rpc.get(i).intValue();
                Object[] args = rpcParams.get(i);
                // 19: create index, 20: remove index
                if (rpcIndex == RPC_CREATE_INDEX.TYPE || rpcIndex == RPC_DELETE_INDEX.TYPE) {
                    RPC theRpc;
                    // Index entries carry an IndexDescription in args[0] and a Boolean
                    // compound-index flag in args[1].
                    IndexDescription index = (IndexDescription) args[0];
                    boolean isCompoundIndexSupported = ((Boolean) args[1]).booleanValue();
                    if (!isCompoundIndexSupported) {
                        // compound indexes not supported: use the schema index rpcs on the first field
                        String firstFieldName = index.getFieldDescriptions()[0].getFieldName();
                        long classLoid = index.getIndexedClassLoid();
                        int indexMask = index.getIndexMask();
                        if (rpcIndex == RPC_CREATE_INDEX.TYPE) {
                            theRpc = new RPC_SCH_CRTIDX(sc, firstFieldName, classLoid, indexMask, null);
                        } else {
                            theRpc = new RPC_SCH_REMIDX(sc, firstFieldName, classLoid, indexMask, null);
                        }
                    } else {
                        if (rpcIndex == RPC_CREATE_INDEX.TYPE) {
                            // With compound support, the shared instance at this type number in
                            // rpcs is re-initialized with the full description before it executes.
                            theRpc = rpcs[rpcIndex];
                            ((RPC_CREATE_INDEX) theRpc).initialize(index, null);
                        } else {
                            theRpc = rpcs[rpcIndex];
                            ((RPC_DELETE_INDEX) theRpc).initialize(index, null);
                        }
                    }
                    err = theRpc.execute();
                    if (err != 0) {
                        return;
                    }
                    // Index entries are fully handled above, so continue skips the class and
                    // generic branches.
                    continue;
                }
                // Class insert and delete build new RPCs on the connection from a String in
                // args[0] and a Long in args[1].
                if (rpcIndex == RPC_SCH_INSCLS.TYPE) {
                    // insertClass
                    RPC theRpc = new RPC_SCH_INSCLS(sc, (String)args[0], (Long)args[1], null);
                    err = theRpc.execute();
                    if (err != 0) {
                        return;
                    }
                } else if (rpcIndex == RPC_SCH_DELCLS.TYPE) {
                    // deleteClass
                    RPC theRpc = new RPC_SCH_DELCLS(sc, (String)args[0], (Long)args[1], null);
                    err = theRpc.execute();
                    if (err != 0) {
                        return;
                    }
                } else {
                    // Any other type reuses the instance in rpcs at its type number, initialized
                    // reflectively; params is args plus one trailing element left null.
                    RPC theRpc = (RPC) rpcs[rpcIndex];
                    Method m = getInitializeMethod(theRpc.getClass());
                    Object[] params = new Object[args.length + 1];
                    System.arraycopy(args, 0, params, 0, args.length);
                    m.invoke(theRpc, params);
                    err = theRpc.execute();
                }
            }
            return;
        } catch (Exception x) {
            // The stack trace goes to standard error only when FTSRequest.DEBUG_FTS is set; the
            // exception is rethrown below either way.
            if (FTSRequest.DEBUG_FTS) {
                System.err.println("in replay: " + x.getClass().getName() + ": " + x.getMessage());
                x.printStackTrace(System.err);
            }
            exc = x;
        }
        throw new RuntimeException("temp", exc);
    }

    /**
     * Looks for the public method named initialize, inherited ones included, since
     * Class.getMethods returns them; finding none or more than one throws DatastoreException, so
     * an RPC class with overloaded initialize methods cannot be replayed this way.
     */
    private static Method getInitializeMethod(Class clazz) throws Exception {
        Method[] mtds = clazz.getMethods();
        Method retval = null;
        for (int i = 0; i < mtds.length; i++) {
            if (mtds[i].getName().equals("initialize")) {
                if (retval != null) {
                    throw new DatastoreException("assertion error: multiple initialize" +
                        " methods found in: " + clazz.getName());
                }
                retval = mtds[i];
            }
        }

        if (retval == null) {
            throw new DatastoreException("assertion error: no initialize method" +
                " found in: " + clazz.getName());
        }
        return retval;
    }

    /**
     * Write this replication object to a NetObject.
     */
    public NetObject getNetObject(DatastoreManager dm, long txnId) {
        // Builds a new o_repobj object with a fresh LOID, marks it as new, and fills its fields
        // from the recorded calls.
        SchemaEditor editor = dm.getSchemaEditor();
        DatastoreSchemaClass dsc = editor.findClass("o_repobj", dInfo);

        DatastoreSchemaField rep_trId = dsc.findField("rep_trId");
        dsc.findField("rep_repId");
        DatastoreSchemaField rep_actionList = dsc.findField("rep_actionList");
        DatastoreSchemaField rep_objList = dsc.findField("rep_objList");
        DatastoreSchemaField rep_indexAttrList = dsc.findField("rep_indexAttrList");
        DatastoreSchemaField rep_indexTypeList = dsc.findField("rep_indexTypeList");

        DatastoreObject dos = new DatastoreObject(dm.getNewLoid(dInfo), dsc, dInfo);
        dos.allocate();
        dos.setIsNew(true);

        // The transaction id is stored as 8 big-endian bytes; for example, txnId
        // 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
        byte[] barr = new byte[8];
        putLong(barr, 0, txnId);
        dos.writeByteArray(rep_trId, barr);

        // use this bytebuffer implementation for all repobj's lists
        ByteBuffer actionList = new ByteBuffer(100);
        // actionList and objList grow together, one action byte and one 8-byte LOID per entry, so
        // action i pairs with bytes 8i to 8i+7 of objList; indexAttrList and indexTypeList get
        // entries only for index actions, in the same relative order.
        ByteBuffer objList = new ByteBuffer(800);
        ByteBuffer indexAttrList = new ByteBuffer(8);
        ByteBuffer indexTypeList = new ByteBuffer(1);

        for (int i = 0; i < rpc.size(); i++) {
            int rpcIndex = rpc.get(i).intValue();
            Object[] args = rpcParams.get(i);

            switch (rpcIndex) {
                case RPC_OBJ_GWRITE.TYPE:
                    NetObject[] objs = (NetObject[]) args[0];
                    // Operation 3 records nothing, 2 marks every object as deleted, 1 marks each
                    // as created or written according to isNew, and any other value throws; for
                    // example, two objects under operation 1 with only the first new add actions 0
                    // and 1 and both LOIDs.
                    short operation = ((Short) args[1]).shortValue();
                    if (operation == 3) {
                        // nothing to add
                        break;
                    }
                    for (int j = 0; j < objs.length; j++) {
                        if (operation == 2) {
                            actionList.put(REP_ACT_DELETE);
                        } else if (operation == 1) {
                            if (objs[j].isNew()) {
                                actionList.put(REP_ACT_CREATE);
                            } else {
                                actionList.put(REP_ACT_WRITE);
                            }
                        } else {
                            throw new DatastoreException("illegal op found in ORepObj::getNetObject");
                        }
                        objList.put(objs[j].getLOID());
                    }
                    break;
                // A single deleted object arrives as a NetObject in args[0].
                case RPC_OBJ_DELETE.TYPE:
                    actionList.put(REP_ACT_DELETE);
                    objList.put(((NetObject) args[0]).getLOID());
                    break;
                case RPC_CREATE_INDEX.TYPE:
                case RPC_DELETE_INDEX.TYPE:
                    // For index changes, objList holds the indexed class LOID rather than an
                    // object LOID.
                    IndexDescription index = (IndexDescription) args[0];
                    long clsLoid = index.getIndexedClassLoid();
                    int indexMask = index.getIndexMask();
                    long loid;
                    // A named index is identified by its own LOID; an unnamed one by the LOID of
                    // its first field.
                    if (index.getIndexName() != null) {
                        // preferred procedure
                        loid = index.getIndexLoid();
                    } else {
                        // field is used for identifying index anyway.
                        // it is a unique field in context of single class.
                        long firstFieldLoid = index.getFieldDescriptions()[0].getFieldLoid();
                        loid = firstFieldLoid;
                    }
                    byte action = rpcIndex == RPC_CREATE_INDEX.TYPE ? REP_ACT_CREATEINDEX: REP_ACT_REMOVEINDEX;
                    actionList.put(action);
                    objList.put(clsLoid);
                    indexAttrList.put(loid);
                    // The cast keeps only the low 8 bits of the mask.
                    indexTypeList.put((byte)indexMask);
                    break;
                // Any other recorded type adds nothing to the lists.
                default:
                    // do nothing, we don't know it
            }
        }

        // Each list is stored as only its written bytes, so a list with no entries becomes a
        // zero-length array.
        dos.writeDynamicType(rep_actionList, actionList.getBytes());
        dos.writeDynamicType(rep_objList, objList.getBytes());
        dos.writeDynamicType(rep_indexAttrList, indexAttrList.getBytes());
        dos.writeDynamicType(rep_indexTypeList, indexTypeList.getBytes());

        return dos;
    }

    /**
     * Write value into arr in big-endian order.
     */
    private static void putLong(byte[] arr, int pos, long value) {
        // Fills from the last byte to the first, taking the low byte each round; the mask after
        // the arithmetic shift clears sign-extended bits, so -1 encodes as eight 0xFF bytes, the
        // same as its two's-complement pattern.
        for (int i = 7; i >= 0; i--) {
            arr[pos + i] = (byte) (value & 0xff); //switch to byte
            value >>= 8;
            value &= 0xffffffffffffffL;
        }
    }
}
