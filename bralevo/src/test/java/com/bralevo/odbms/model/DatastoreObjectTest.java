/*
 * Tests object images without a server. SchemaOnlyManager answers the schema and loid calls with
 * fixed or counted values, and the @Before method defines a Person class with a field of each kind
 * through SchemaEditor. readBack copies an image into a new DatastoreObject to play another
 * reader. The tests write values of every kind, including nulls, arrays, self-references and a
 * string that outgrows its place, and check that they read back unchanged.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreListener;
import com.bralevo.odbms.DatastoreManagerAdapter;
import com.bralevo.odbms.TransactionListener;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Date;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Builds a user schema class the way the JPA layer maps an entity, defines it through the
 * SchemaEditor and writes and reads an object image through the field transcribers.
 */
public class DatastoreObjectTest {

    /**
     * Shared by every test. Its DBID 1 matches the top 16 bits of the loids SchemaOnlyManager
     * hands out.
     */
    private static final DatastoreInfo INFO = new DatastoreInfo(null, (short) 1, 805);

    /**
     * Answers the schema calls of a datastore manager without a server: no stored classes, fresh
     * LOIDs.
     */
    private static final class SchemaOnlyManager extends DatastoreManagerAdapter {
        private final SchemaEditor _editor;
        /**
         * Starts at database 1 with 1024 in the low bits and counts up. getNewLoid and
         * createClassObject draw from it alike, so class objects and instances get distinct loids.
         */
        private long _nextLoid = (1L << 48) | 1024;

        SchemaOnlyManager(SchemaRepository repository) {
            super(null);
            // The editor comes from the repository passed in and is tied to this manager.
            _editor = repository.getSchemaEditor(this);
        }

        public long getNewLoid(DatastoreInfo info) {
            return _nextLoid++;
        }

        public long locateClassObject(String className, DatastoreInfo info) {
            // Every lookup finds no stored class, as the class comment says; new class objects
            // take loids from the shared counter.
            return 0;
        }

        public long createClassObject(String className, DatastoreInfo info) {
            return _nextLoid++;
        }

        /**
         * Prefetching does nothing and returns no classes, as nothing is stored.
         */
        public void preFetchAttributes(DatastoreSchemaModel[] models) {
        }

        public DatastoreObject[] preFetchClasses(DatastoreSchemaModel[] models) {
            return new DatastoreObject[0];
        }

        public void preFetchIndexes(DatastoreSchemaModel[] models) {
        }

        /**
         * Listeners are dropped, since no transactions run here.
         */
        public void addTransactionListener(TransactionListener listener) {
        }

        public void addListener(DatastoreListener listener) {
        }

        public SchemaEditor getSchemaEditor() {
            return _editor;
        }

        public DatastoreInfo getPrimaryDatastoreInfo() {
            return INFO;
        }
    }

    private UserSchemaClass person;
    private SchemaOnlyManager dm;

    @Before
    public void defineSchema() {
        // INFO is static, so its connection index is reset before each test.
        INFO.setConnectionIndex(0);
        UserSchemaModel userModel = new UserSchemaModel();
        person = new UserSchemaClass("Person", new UserSchemaClass[0], userModel, 1);
        person.setAuxiliaryInfo("JPA:test.Person");
        person.newField("age", int.class, 3);
        person.newField("score", Integer.class, 3);
        person.newField("height", double.class, 3);
        person.newField("initial", char.class, 3);
        person.newField("active", Boolean.class, 3);
        person.newField("name", String.class, 7);
        person.newField("born", Date.class, 7);
        person.newField("marks", int[].class, 3);
        person.newField("counts", Integer[].class, 3);
        person.newField("tags", String[].class, 1);
        // boss refers to Person itself; friends is a dynamic field of Person references that reads
        // back as a long array.
        person.newField("boss", person);
        person.newDynamicField("friends", person, 3);

        SchemaRepository repository = new SchemaRepository();
        // The model for INFO is allocated before the manager is built, because that manager takes
        // its editor from this repository and define runs right after.
        repository.allocateModel(INFO);
        dm = new SchemaOnlyManager(repository);
        dm.getSchemaEditor().define(userModel, false, SchemaEditor.NO_OPTIONS);
    }

    private DatastoreSchemaField field(String name) {
        // Maps a declared user field to its datastore field for INFO, once define has run in the
        // @Before method.
        return person.getDeclaredField(name).getDatastoreSchemaField(INFO);
    }

    /** The object as another reader gets it: a copy of its image bytes, as the L2 cache keeps it. */
    private static DatastoreObject readBack(DatastoreObject written) {
        // duplicate and clear give a view of the whole buffer without moving the original's
        // position or limit, so all capacity bytes are copied.
        ByteBuffer image = written.getByteBuffer().duplicate();
        image.clear();
        byte[] bytes = new byte[image.capacity()];
        image.get(bytes);
        DatastoreObject read = new DatastoreObject(written.getLOID());
        read.resetAndInitialize(written.getSchemaClass(), INFO, bytes);
        return read;
    }

    @Test
    public void fieldsWrittenThroughTranscribersReadBackFromTheImage() {
        DatastoreObject dso = person.newInstance(dm, INFO);
        // 86400000 ms per day times 365 days: a fixed instant one year past the epoch.
        Date born = new Date(86400000L * 365);
        dso.writeObject(field("age"), 42);
        // score is an Integer, so null is stored as a null value and readNullField reports it on
        // the copy.
        dso.writeObject(field("score"), null);
        dso.writeObject(field("height"), 1.85d);
        dso.writeObject(field("initial"), 'J');
        dso.writeObject(field("active"), Boolean.TRUE);
        dso.writeObject(field("name"), "Ab");
        dso.writeObject(field("born"), born);
        dso.writeObject(field("marks"), new int[]{3, -1, 7});
        dso.writeObject(field("counts"), new Integer[]{5, null, 6});
        // A null element and non-ASCII characters check the string array encoding.
        dso.writeObject(field("tags"), new String[]{"x", null, "\u00e9t\u00e9"});
        dso.writeLOID(field("boss"), dso.getLOID());
        // The friends array holds the object's own loid and 0, both read back as given.
        dso.writeObject(field("friends"), new long[]{dso.getLOID(), 0L});
        // a string that no longer fits its place moves behind the other data
        dso.writeObject(field("name"), "Alexandra");
        // One bump after all the writes; the copy reads 2, so the new instance started at 1.
        dso.incrementTimestamp();

        DatastoreObject read = readBack(dso);
        assertEquals(dso, read);
        assertEquals(2, read.getTimestamp());
        assertEquals(42, read.readObject(field("age")));
        assertNull(read.readObject(field("score")));
        assertTrue(read.readNullField(field("score")));
        assertEquals(1.85d, read.readObject(field("height")));
        assertEquals('J', read.readObject(field("initial")));
        assertEquals(Boolean.TRUE, read.readObject(field("active")));
        assertEquals("Alexandra", read.readObject(field("name")));
        assertEquals(born, read.readObject(field("born")));
        assertArrayEquals(new int[]{3, -1, 7}, (int[]) read.readObject(field("marks")));
        assertArrayEquals(new Integer[]{5, null, 6}, (Integer[]) read.readObject(field("counts")));
        assertArrayEquals(new String[]{"x", null, "\u00e9t\u00e9"}, (String[]) read.readObject(field("tags")));
        assertEquals(dso.getLOID(), read.readLOID(field("boss")));
        assertArrayEquals(new long[]{dso.getLOID(), 0L}, (long[]) read.readObject(field("friends")));
    }

    @Test
    public void newObjectStartsWithNullValuesAndEmptyStringIsNotNull() {
        // Before any write, a fresh instance reads null for the object-typed fields and 0 for the
        // boss reference.
        DatastoreObject dso = person.newInstance(dm, INFO);
        assertNull(dso.readObject(field("score")));
        assertNull(dso.readObject(field("name")));
        assertNull(dso.readObject(field("born")));
        assertNull(dso.readObject(field("counts")));
        assertEquals(0L, dso.readLOID(field("boss")));

        // An empty string and a zero Integer must read back as values, not nulls, while the null
        // int array reads back as null.
        dso.writeObject(field("name"), "");
        dso.writeObject(field("score"), 0);
        dso.writeObject(field("marks"), null);
        DatastoreObject read = readBack(dso);
        assertEquals("", read.readObject(field("name")));
        assertEquals(0, read.readObject(field("score")));
        assertFalse(read.readNullField(field("score")));
        assertNull(read.readObject(field("marks")));
    }
}
