/*
 * Keeps the little-endian byte image of one stored object beside its schema class and datastore
 * info, and reads and writes values in it either by absolute offset or through schema fields.
 * Fixed values sit at their offsets, while strings, arrays and lists go through an 8-byte slot
 * whose data lies in the tail of the same buffer; that buffer is replaced by a larger one when
 * longer data must be appended. The timestamp is kept both in the superclass and in the class's
 * timestamp field of the image, and each setter keeps the two in step. An image must exist,
 * through allocate, resetAndInitialize or an earlier read, before any field accessor is called,
 * and allocate also needs a schema class.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;
import com.bralevo.odbms.net.NetObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * The in-memory image of one stored object together with its schema class.
 * <p/>
 * The image is little-endian. Its fixed part holds the fields of the schema class at their
 * storage offsets. A field of negative cardinality (strings, arrays, lists) holds an 8-byte slot
 * there: an int offset from the start of the image and an int length of its data, which lives
 * after the fixed part in the same buffer. A length of 0 means null or empty; a string "" is one
 * 0 byte, so it differs from null.
 */
public class DatastoreObject extends NetObject {

    /**
     * Read once when the class loads; each log call below checks it first, so its argument arrays
     * are not built when logging is off.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreObject.class.getName();

    /**
     * Strings are encoded in one of these two charsets, chosen per field by isUTF8 or per call by
     * the utf8 flag.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Supplies the layout: the storage length for allocate and the timestamp field; it may be null
     * for an object known only by its LOID, and the timestamp methods then leave the image alone.
     */
    private DatastoreSchemaClass _class;
    private DatastoreInfo _info;

    /**
     * An object known by its LOID only, for example before it is read.
     */
    public DatastoreObject(long loid) {
        super(loid);
    }

    public DatastoreObject(long loid, DatastoreInfo info) {
        super(loid);
        _info = info;
    }

    public DatastoreObject(DatastoreLoid loid) {
        this(loid.value(), loid.getDatastoreInfo());
    }

    public DatastoreObject(long loid, DatastoreSchemaClass cls, DatastoreInfo info) {
        super(loid);
        setSchemaClass(cls);
        _info = info;
    }

    /**
     * A memory only object without a LOID, as used for aggregates.
     */
    public DatastoreObject(DatastoreSchemaClass cls) {
        // A LOID of 0 makes equals fall back to identity and hashCode to the identity hash.
        super(0L);
        setSchemaClass(cls);
    }

    public DatastoreSchemaClass getSchemaClass() {
        return _class;
    }

    private void setSchemaClass(DatastoreSchemaClass cls) {
        _class = cls;
        // Keeps the class LOID of the record in step with the schema class; a null class leaves
        // the previous class LOID in place.
        if (cls != null) {
            setClassLoid(cls.getLOID());
        }
    }

    public DatastoreInfo getDatastoreInfo() {
        return _info;
    }

    public void setDatastoreInfo(DatastoreInfo info) {
        _info = info;
    }

    /**
     * True when the image can be written: it exists and the object is not deleted.
     */
    public boolean isWriteable() {
        return getByteBuffer() != null && !isDeleted();
    }

    /**
     * An object is timestamped when its class has a timestamp field.
     */
    @Override
    public boolean isTimestamped() {
        return _class != null ? _class.getTimestampField() != null : super.isTimestamped();
    }

    public DataStoreLockMode getLockMode() {
        // Linear search over the enum constants for one whose LOCK code equals the stored lock
        // value; a code that matches none yields NOLOCK instead of an error.
        short lock = getLock();
        for (DataStoreLockMode mode : DataStoreLockMode.values()) {
            if (mode.LOCK == lock) {
                return mode;
            }
        }
        return DataStoreLockMode.NOLOCK;
    }

    // --- timestamp

    /**
     * Sets the timestamp and mirrors it into the timestamp field of the image, if both exist.
     */
    @Override
    public void setTimestamp(int timestamp) {
        // The value is stored in the superclass first and then copied into the image so a written
        // record carries it; without an image or a timestamp field only the superclass value
        // changes.
        super.setTimestamp(timestamp);
        DatastoreSchemaField field = _class != null ? _class.getTimestampField() : null;
        if (field != null && getByteBuffer() != null) {
            writeInt(field, timestamp);
        }
    }

    public void incrementTimestamp() {
        // Goes through setTimestamp so the copy in the image follows; int arithmetic wraps past
        // Integer.MAX_VALUE.
        setTimestamp(getTimestamp() + 1);
    }

    public void decrementTimestamp() {
        setTimestamp(getTimestamp() - 1);
    }

    // --- image

    /**
     * Gives the object a zeroed image of the class' storage length, with the current timestamp.
     */
    public void allocate() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "allocate", this);
        }
        // The new buffer is zero-filled and replaces any previous image, so data appended to the
        // tail earlier is dropped and the image shrinks back to the fixed part.
        setByteBuffer(ByteBuffer.allocate(_class.getStorageLength()).order(ByteOrder.LITTLE_ENDIAN));
        // The fresh image holds zeros in the timestamp field; writing the current value back
        // restores it there.
        setTimestamp(getTimestamp());
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "allocate");
        }
    }

    /**
     * Clears every field of the image, the timestamp excepted.
     */
    public void zeroBuffer() {
        // Same effect as allocate: a new image of the storage length, with variable data slots
        // emptied as well.
        allocate();
    }

    /**
     * Takes over a copy of an image, for example from a cache, as if the object had been read.
     */
    public void resetAndInitialize(DatastoreSchemaClass cls, DatastoreInfo info, byte[] bytes) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "resetAndInitialize", new Object[]{this, cls, info});
        }
        setSchemaClass(cls);
        _info = info;
        setIsNew(false);
        setIsDeleted(false);
        // The clone keeps later writes to this image from reaching the caller's array, and the
        // byte order is set because wrap alone gives big-endian.
        setByteBuffer(ByteBuffer.wrap(bytes.clone()).order(ByteOrder.LITTLE_ENDIAN));
        // Must come after setSchemaClass and setByteBuffer, since it needs both the timestamp
        // field and the image.
        initTimestampFromBytes();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "resetAndInitialize");
        }
    }

    /**
     * Binds an object just read to its datastore and to the schema class named by the class LOID
     * of the record, and takes the timestamp from the image.
     */
    public void connectAndInitTimestampFromBytes(DatastoreManager dm, DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "connectAndInitTimestampFromBytes", new Object[]{this, info});
        }
        _info = info;
        long classLoid = getClassLoid();
        // The class is looked up only when the record names one that differs from the current
        // class, so repeated reads of the same object skip the lookup; a class LOID of 0 keeps the
        // current class.
        if (classLoid != 0 && (_class == null || _class.getLOID() != classLoid)) {
            _class = dm.getSchemaEditor().findClass(classLoid, info);
            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Object [{0}] is of class [{1}]", new Object[]{this, _class});
            }
        }
        initTimestampFromBytes();
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "connectAndInitTimestampFromBytes");
        }
    }

    private void initTimestampFromBytes() {
        DatastoreSchemaField field = _class != null ? _class.getTimestampField() : null;
        if (field != null && getByteBuffer() != null) {
            // Calls super.setTimestamp rather than the override, so the value just read from the
            // image is not written straight back into it.
            super.setTimestamp(readInt(field));
        }
    }

    /**
     * Sets a field to its initial value, or to zeros when it has none.
     */
    public void writeInitialValue(DatastoreSchemaField field) {
        // A field without an initial value passes null, which writeRaw turns into zeros, or into
        // an empty slot for a variable field.
        writeRaw(field, field.getInitialValue());
    }

    /**
     * Writes raw bytes into the field: into the data of a variable field, else at its offset.
     */
    public void writeByteArray(DatastoreSchemaField field, byte[] value) {
        writeRaw(field, value);
    }

    /**
     * Copies the value of a field of one object into a field of the same type of another.
     */
    public static void copyField(DatastoreObject src, DatastoreSchemaField srcField,
                                 DatastoreObject dst, DatastoreSchemaField dstField) {
        if (srcField.getCardinality() < 0) {
            // Variable fields copy their data through the slots, so the destination gets its own
            // copy, which may be appended to the tail of its image.
            dst.writeData(dstField.getStorageOffset(), src.readData(srcField.getStorageOffset()));
        } else {
            // Only the shorter of the two fixed lengths is copied and writeRaw zero-fills the
            // rest; for example 4 source bytes into an 8-byte field leave the upper 4 bytes 0.
            byte[] bytes = new byte[Math.min(srcField.getStorageLength(), dstField.getStorageLength())];
            // The duplicate has its own position, so reading here does not move the source
            // buffer's position.
            ByteBuffer buffer = src.getByteBuffer().duplicate();
            buffer.position(srcField.getStorageOffset());
            buffer.get(bytes);
            dst.writeRaw(dstField, bytes);
        }
    }

    private void writeRaw(DatastoreSchemaField field, byte[] value) {
        int offset = field.getStorageOffset();
        if (field.getCardinality() < 0) {
            writeData(offset, value);
        } else {
            ByteBuffer buffer = getByteBuffer().duplicate();
            buffer.position(offset);
            int length = field.getStorageLength();
            // Writes exactly storageLength bytes: the value's bytes first, zeros past the end of a
            // short or null value, and a longer value is cut off at the field length.
            for (int i = 0; i < length; i++) {
                buffer.put(value != null && i < value.length ? value[i] : 0);
            }
        }
    }

    // --- variable data

    private byte[] readData(int offset) {
        ByteBuffer buffer = getByteBuffer();
        // The slot holds the absolute data position at offset and the data length at offset + 4; a
        // length of 0 gives an empty array without reading at the position.
        int position = buffer.getInt(offset);
        byte[] data = new byte[buffer.getInt(offset + 4)];
        if (data.length > 0) {
            ByteBuffer source = buffer.duplicate();
            source.position(position);
            source.get(data);
        }
        return data;
    }

    /**
     * Data that fits into the place of the old data is written there; longer data is appended to
     * the image.
     */
    private void writeData(int offset, byte[] data) {
        ByteBuffer buffer = getByteBuffer();
        int length = data != null ? data.length : 0;
        int position = 0;
        // Null and empty data both store position 0 and length 0, so the old data space is given
        // up and the next non-empty write appends.
        if (length > 0) {
            position = buffer.getInt(offset);
            // The old place is reused only when the slot points somewhere and the new data fits
            // its recorded length; for example old length 10 at 40 with 6 new bytes writes at 40
            // and records length 6, so a later 10-byte write no longer fits and appends.
            if (position == 0 || length > buffer.getInt(offset + 4)) {
                // New data goes at the old capacity, right after everything the image holds; the
                // buffer grows by exactly the data length and keeps the old bytes, abandoned space
                // included.
                position = buffer.capacity();
                ByteBuffer grown = ByteBuffer.allocate(position + length).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer old = buffer.duplicate();
                // Clearing the duplicate makes the whole old buffer the source of the copy,
                // whatever its position was.
                old.clear();
                grown.put(old);
                // Resets the new buffer's position to 0 after the bulk put; absolute offsets used
                // by the accessors are unaffected.
                grown.clear();
                setByteBuffer(grown);
                buffer = grown;
            }
            ByteBuffer target = buffer.duplicate();
            target.position(position);
            target.put(data);
        }
        // The slot is written last, into the buffer now in use, so after growth it lands in the
        // new image and not the replaced one.
        buffer.putInt(offset, position);
        buffer.putInt(offset + 4, length);
    }

    private static byte[] encode(String s, boolean utf8, boolean zeroTerminated) {
        // Null stays null, which writeData stores as an empty slot; with zero termination one 0
        // byte is added, so "" becomes a single 0 byte and stays distinct from null.
        if (s == null) {
            return null;
        }
        byte[] bytes = s.getBytes(utf8 ? UTF8 : LATIN1);
        if (!zeroTerminated) {
            return bytes;
        }
        // The new array is zero-filled, so its last byte is already the terminator.
        byte[] data = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        return data;
    }

    private static String decode(byte[] data, boolean utf8, boolean zeroTerminated) {
        // An empty slot reads back as null; a stored zero-terminated string always has at least
        // its terminator.
        if (data.length == 0) {
            return null;
        }
        int length = data.length;
        if (zeroTerminated) {
            // Scans to the first 0 byte, or to the end when there is none, so a stored "" decodes
            // to an empty string, not null.
            for (length = 0; length < data.length && data[length] != 0; length++) {
            }
        }
        return new String(data, 0, length, utf8 ? UTF8 : LATIN1);
    }

    // --- by offset, for the records of system classes

    public int readInt(int offset) {
        // The by-offset accessors use absolute positions, so they ignore the buffer's position,
        // and they read and write in the image's little-endian order.
        return getByteBuffer().getInt(offset);
    }

    public void writeInt(int offset, int value) {
        getByteBuffer().putInt(offset, value);
    }

    public long readLong(int offset) {
        return getByteBuffer().getLong(offset);
    }

    public void writeLong(int offset, long value) {
        getByteBuffer().putLong(offset, value);
    }

    public long readLOID(int offset) {
        return getByteBuffer().getLong(offset);
    }

    public void writeLOID(int offset, long loid) {
        getByteBuffer().putLong(offset, loid);
    }

    public String readString(int offset, boolean utf8, boolean zeroTerminated) {
        return decode(readData(offset), utf8, zeroTerminated);
    }

    public void writeString(int offset, String value, boolean utf8, boolean zeroTerminated) {
        writeData(offset, encode(value, utf8, zeroTerminated));
    }

    public DynamicType readDynamicType(int offset) {
        // An empty slot gives a DynamicType over a zero-length array.
        return new DynamicType(readData(offset));
    }

    public void writeDynamicType(int offset, DynamicType value) {
        // A null value is stored as an empty slot.
        writeData(offset, value != null ? value.asByteArray() : null);
    }

    // --- by field

    public Object readObject(DatastoreSchemaField field) {
        // Dispatches to the field's transcriber, which chooses the typed accessors that fit the
        // field.
        return field.getTranscriber().readObject(this, field);
    }

    public void writeObject(DatastoreSchemaField field, Object value) {
        field.getTranscriber().writeObject(this, field, value);
    }

    public boolean readBoolean(DatastoreSchemaField field) {
        // Any nonzero byte reads as true, while writeBoolean stores only 1 or 0.
        return getByteBuffer().get(field.getStorageOffset()) != 0;
    }

    public void writeBoolean(DatastoreSchemaField field, boolean value) {
        getByteBuffer().put(field.getStorageOffset(), value ? (byte) 1 : (byte) 0);
    }

    public byte readByte(DatastoreSchemaField field) {
        return getByteBuffer().get(field.getStorageOffset());
    }

    public void writeByte(DatastoreSchemaField field, byte value) {
        getByteBuffer().put(field.getStorageOffset(), value);
    }

    public short readShort(DatastoreSchemaField field) {
        return getByteBuffer().getShort(field.getStorageOffset());
    }

    public void writeShort(DatastoreSchemaField field, short value) {
        getByteBuffer().putShort(field.getStorageOffset(), value);
    }

    public char readChar(DatastoreSchemaField field) {
        return getByteBuffer().getChar(field.getStorageOffset());
    }

    public void writeChar(DatastoreSchemaField field, char value) {
        getByteBuffer().putChar(field.getStorageOffset(), value);
    }

    public int readInt(DatastoreSchemaField field) {
        return readInt(field.getStorageOffset());
    }

    public void writeInt(DatastoreSchemaField field, int value) {
        writeInt(field.getStorageOffset(), value);
    }

    public long readLong(DatastoreSchemaField field) {
        return readLong(field.getStorageOffset());
    }

    public void writeLong(DatastoreSchemaField field, long value) {
        writeLong(field.getStorageOffset(), value);
    }

    public float readFloat(DatastoreSchemaField field) {
        return getByteBuffer().getFloat(field.getStorageOffset());
    }

    public void writeFloat(DatastoreSchemaField field, float value) {
        getByteBuffer().putFloat(field.getStorageOffset(), value);
    }

    public double readDouble(DatastoreSchemaField field) {
        return getByteBuffer().getDouble(field.getStorageOffset());
    }

    public void writeDouble(DatastoreSchemaField field, double value) {
        getByteBuffer().putDouble(field.getStorageOffset(), value);
    }

    /**
     * 0 stands for a null reference.
     */
    public long readLOID(DatastoreSchemaField field) {
        return readLOID(field.getStorageOffset());
    }

    public void writeLOID(DatastoreSchemaField field, long loid) {
        writeLOID(field.getStorageOffset(), loid);
    }

    /**
     * Nanoseconds since 1970; Long.MIN_VALUE stands for null.
     */
    public void writeTimestamp(DatastoreSchemaField field, long value) {
        // Stored as a plain long; the null marker is Long.MIN_VALUE written like any other value.
        writeLong(field.getStorageOffset(), value);
    }

    public String readString(DatastoreSchemaField field) {
        // Field strings are always zero-terminated; only the charset depends on the field.
        return readString(field.getStorageOffset(), field.isUTF8(), true);
    }

    public void writeString(DatastoreSchemaField field, String value) {
        writeString(field.getStorageOffset(), value, field.isUTF8(), true);
    }

    public DynamicType readDynamicType(DatastoreSchemaField field) {
        return readDynamicType(field.getStorageOffset());
    }

    public void writeDynamicType(DatastoreSchemaField field, DynamicType value) {
        writeDynamicType(field.getStorageOffset(), value);
    }

    public void writeDynamicType(DatastoreSchemaField field, byte[] value) {
        // Raw bytes go straight into the slot without any element conversion.
        writeData(field.getStorageOffset(), value);
    }

    public void writeDynamicType(DatastoreSchemaField field, boolean[] value) {
        // A null or empty array gives no buffer, so the field ends with an empty slot; the data !=
        // null guard also keeps the loop off a null array.
        ByteBuffer data = elements(value != null ? value.length : 0, 1);
        for (int i = 0; data != null && i < value.length; i++) {
            data.put(value[i] ? (byte) 1 : (byte) 0);
        }
        writeElements(field, data);
    }

    public void writeDynamicType(DatastoreSchemaField field, char[] value) {
        ByteBuffer data = elements(value != null ? value.length : 0, 2);
        for (int i = 0; data != null && i < value.length; i++) {
            data.putChar(value[i]);
        }
        writeElements(field, data);
    }

    public void writeDynamicType(DatastoreSchemaField field, short[] value) {
        ByteBuffer data = elements(value != null ? value.length : 0, 2);
        for (int i = 0; data != null && i < value.length; i++) {
            data.putShort(value[i]);
        }
        writeElements(field, data);
    }

    public void writeDynamicType(DatastoreSchemaField field, int[] value) {
        ByteBuffer data = elements(value != null ? value.length : 0, 4);
        for (int i = 0; data != null && i < value.length; i++) {
            data.putInt(value[i]);
        }
        writeElements(field, data);
    }

    public void writeDynamicType(DatastoreSchemaField field, long[] value) {
        ByteBuffer data = elements(value != null ? value.length : 0, 8);
        for (int i = 0; data != null && i < value.length; i++) {
            data.putLong(value[i]);
        }
        writeElements(field, data);
    }

    public void writeDynamicType(DatastoreSchemaField field, float[] value) {
        ByteBuffer data = elements(value != null ? value.length : 0, 4);
        for (int i = 0; data != null && i < value.length; i++) {
            data.putFloat(value[i]);
        }
        writeElements(field, data);
    }

    public void writeDynamicType(DatastoreSchemaField field, double[] value) {
        ByteBuffer data = elements(value != null ? value.length : 0, 8);
        for (int i = 0; data != null && i < value.length; i++) {
            data.putDouble(value[i]);
        }
        writeElements(field, data);
    }

    private static ByteBuffer elements(int count, int size) {
        // One little-endian buffer of count * size bytes, for example 12 bytes for 3 ints; null
        // for no elements.
        return count > 0 ? ByteBuffer.allocate(count * size).order(ByteOrder.LITTLE_ENDIAN) : null;
    }

    private void writeElements(DatastoreSchemaField field, ByteBuffer data) {
        // array() is the whole backing array, which the loops above fill completely.
        writeData(field.getStorageOffset(), data != null ? data.array() : null);
    }

    private ByteBuffer readElements(DatastoreSchemaField field) {
        // An empty slot wraps a zero-length buffer, so each array reader returns an empty array,
        // never null.
        return ByteBuffer.wrap(readData(field.getStorageOffset())).order(ByteOrder.LITTLE_ENDIAN);
    }

    public boolean[] readDynamicTypeAsBooleanArray(DatastoreSchemaField field) {
        ByteBuffer data = readElements(field);
        boolean[] value = new boolean[data.remaining()];
        for (int i = 0; i < value.length; i++) {
            value[i] = data.get() != 0;
        }
        return value;
    }

    public char[] readDynamicTypeAsCharArray(DatastoreSchemaField field) {
        ByteBuffer data = readElements(field);
        // The element count is the byte length divided by the element size, so trailing bytes that
        // do not make a whole element are ignored, e.g. 7 bytes give 3 chars; the view keeps the
        // little-endian order.
        char[] value = new char[data.remaining() / 2];
        data.asCharBuffer().get(value);
        return value;
    }

    public short[] readDynamicTypeAsShortArray(DatastoreSchemaField field) {
        ByteBuffer data = readElements(field);
        short[] value = new short[data.remaining() / 2];
        data.asShortBuffer().get(value);
        return value;
    }

    public int[] readDynamicTypeAsIntArray(DatastoreSchemaField field) {
        ByteBuffer data = readElements(field);
        int[] value = new int[data.remaining() / 4];
        data.asIntBuffer().get(value);
        return value;
    }

    public long[] readDynamicTypeAsLongArray(DatastoreSchemaField field) {
        ByteBuffer data = readElements(field);
        long[] value = new long[data.remaining() / 8];
        data.asLongBuffer().get(value);
        return value;
    }

    public float[] readDynamicTypeAsFloatArray(DatastoreSchemaField field) {
        ByteBuffer data = readElements(field);
        float[] value = new float[data.remaining() / 4];
        data.asFloatBuffer().get(value);
        return value;
    }

    public double[] readDynamicTypeAsDoubleArray(DatastoreSchemaField field) {
        ByteBuffer data = readElements(field);
        double[] value = new double[data.remaining() / 8];
        data.asDoubleBuffer().get(value);
        return value;
    }

    public ListType readListType(DatastoreSchemaField field) {
        return new ListType(readData(field.getStorageOffset()));
    }

    public void writeListType(DatastoreSchemaField field, ListType value) {
        writeData(field.getStorageOffset(), value != null ? value.getBytes() : null);
    }

    // --- synthetic null fields

    /**
     * The value of the "#null" field of the given field; false when it has none.
     */
    public boolean readNullField(DatastoreSchemaField field) {
        // Synthetic type 1 is the "#null" flag; a field without one never reads as null here.
        DatastoreSchemaField nullField = (DatastoreSchemaField) field.getSyntheticField(1);
        return nullField != null && readBoolean(nullField);
    }

    public void writeNullField(DatastoreSchemaField field, boolean isNull) {
        DatastoreSchemaField nullField = (DatastoreSchemaField) field.getSyntheticField(1);
        if (nullField != null) {
            writeBoolean(nullField, isNull);
        }
    }

    /**
     * One boolean per element from the "#nulls" field; DynamicType.NULL when the field has none.
     */
    public DynamicType readNullElementsField(DatastoreSchemaField field) {
        // Synthetic type 3 is the "#nulls" field, one flag per element.
        DatastoreSchemaField nullsField = (DatastoreSchemaField) field.getSyntheticField(3);
        return nullsField != null ? readDynamicType(nullsField) : DynamicType.NULL;
    }

    public void writeNullElementsField(DatastoreSchemaField field, Object[] array) {
        DatastoreSchemaField nullsField = (DatastoreSchemaField) field.getSyntheticField(3);
        if (nullsField != null) {
            // One flag per element, true where the element is null; a null array gives an empty
            // flag array and so an empty slot.
            boolean[] nulls = new boolean[array != null ? array.length : 0];
            for (int i = 0; i < nulls.length; i++) {
                nulls[i] = array[i] == null;
            }
            writeDynamicType(nullsField, nulls);
        }
    }

    // --- identity

    /**
     * Objects with a LOID are equal when their LOIDs are; objects without one only to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DatastoreObject)) {
            return false;
        }
        long loid = getLOID();
        // A LOID of 0 never equals another object, so objects without a LOID compare only by
        // identity; class, image and datastore info play no part.
        return loid != 0 && loid == ((DatastoreObject) obj).getLOID();
    }

    @Override
    public int hashCode() {
        long loid = getLOID();
        // Folds the two halves of the LOID together; objects without a LOID use the identity hash,
        // which keeps hashCode consistent with equals.
        return loid != 0 ? (int) (loid ^ (loid >>> 32)) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("DatastoreObject{loid=");
        buffer.append(DatastoreLoid.asString(getLOID()));
        if (_class != null) {
            buffer.append("; class=");
            buffer.append(_class.getName());
        }
        buffer.append('}');
        return buffer.toString();
    }
}
