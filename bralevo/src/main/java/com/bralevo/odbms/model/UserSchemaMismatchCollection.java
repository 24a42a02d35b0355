/*
 * Groups schema mismatches first by datastore class and then by datastore field, and keeps a side
 * map from user class name to user class so callers can ask which user classes are affected. Each
 * add looks up or creates the ClassDetails for the mismatch's datastore class, registering the
 * user class in the same step, then hands the mismatch down. Field mismatches go one level further
 * into a FieldDetails keyed by the datastore field. addAll replays another collection through the
 * same add methods, and toString walks the same nesting to produce an indented report. Class and
 * field order follow HashMap iteration and is not fixed.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.common.ExceptionCommon;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class UserSchemaMismatchCollection implements Iterable<UserSchemaMismatchCollection.ClassDetails> {

    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = UserSchemaMismatchCollection.class.getName();

    private static final String TAB = "  ";
    /**
     * Keyed by datastore class; entries are added here and to _userClasses in the same step, and
     * clear empties both.
     */
    private final Map<SchemaClass, ClassDetails> _classDetailsMap = new HashMap<SchemaClass, ClassDetails>();
    /**
     * Keyed by user class name, so contains matches classes by name rather than by object
     * identity.
     */
    private final Map<String, SchemaClass> _userClasses = new HashMap<String, SchemaClass>();

    UserSchemaMismatchCollection() {
    }

    public boolean isEmpty() {

        return _classDetailsMap.isEmpty();
    }

    public int size() {

        // Counts classes with at least one mismatch, not individual mismatches.
        return _classDetailsMap.size();
    }

    public Iterator<ClassDetails> iterator() {

        return _classDetailsMap.values().iterator();
    }

    public boolean contains(final UserSchemaClass cls) {

        return _userClasses.containsKey(cls.getName());
    }

    public UserSchemaClass[] getClasses() {

        return _userClasses.values().toArray(new UserSchemaClass[_userClasses.size()]);
    }

    public void add(final UserSchemaClassMismatch mismatch) {

        if (LOGGING) LOGGER.entering(LOGNAME, "add(UserSchemaClassMismatch)");

        if (LOGGING) LOGGER.log(Level.INFO, "Schema mismatch: [{0}]", mismatch);
        // The datastore class is the grouping key; the user class is recorded only when the group
        // is first created, so a later mismatch naming another user class for the same datastore
        // class leaves the first one in place.
        ClassDetails mismatches = _classDetailsMap.get(mismatch.getDatastoreClass());
        if (null == mismatches) {
            if (LOGGING) LOGGER.log(Level.FINER, "Creating mismatches for [{0}]", mismatch.getUserClass());
            mismatches = new ClassDetails(mismatch.getDatastoreClass(), mismatch.getUserClass());
            _classDetailsMap.put(mismatch.getDatastoreClass(), mismatches);
            _userClasses.put(mismatch.getUserClass().getName(), mismatch.getUserClass());
        }
        mismatches.add(mismatch);
        if (LOGGING) LOGGER.exiting(LOGNAME, "add");
    }

    public void add(final UserSchemaFieldMismatch mismatch) {

        if (LOGGING) LOGGER.entering(LOGNAME, "add(UserSchemaFieldMismatch)");

        if (LOGGING) LOGGER.log(Level.INFO, "Schema mismatch: [{0}]", mismatch);
        // Field mismatches are grouped under the datastore field's owning class; the casts below
        // assume that class is a DatastoreSchemaClass and the user field's class a
        // UserSchemaClass, and throw ClassCastException otherwise.
        ClassDetails mismatches = _classDetailsMap.get(mismatch.getDatastoreField().getSchemaClass());
        if (null == mismatches) {
            if (LOGGING) LOGGER.log(Level.FINER, "Creating mismatches for [{0}]", mismatch.getUserField().getSchemaClass());
            mismatches = new ClassDetails((DatastoreSchemaClass)mismatch.getDatastoreField().getSchemaClass(), (UserSchemaClass)mismatch.getUserField().getSchemaClass());
            _classDetailsMap.put(mismatch.getDatastoreField().getSchemaClass(), mismatches);
            _userClasses.put(mismatch.getUserField().getSchemaClass().getName(), mismatch.getUserField().getSchemaClass());
        }

        mismatches.add(mismatch);
        if (LOGGING) LOGGER.exiting(LOGNAME, "add");
    }

    /**
     * Re-adds each class-level and field-level mismatch through add, so the grouping is rebuilt in
     * this collection instead of sharing the other collection's ClassDetails objects.
     */
    public void addAll(UserSchemaMismatchCollection another) {

        for (ClassDetails classDetail: another) {

            for (UserSchemaClassMismatch mismatch: classDetail.getMismatches()) {

                add(mismatch);
            }

            for (ClassDetails.FieldDetails fieldDetail: classDetail) {

                for (UserSchemaFieldMismatch mismatch: fieldDetail.getMismatches()) {

                    add(mismatch);
                }
            }
        }
    }

    public void clear() {

        _classDetailsMap.clear();
        _userClasses.clear();
    }

    @Override
    public String toString() {

        // Indentation grows by one TAB (two spaces) per level: class header at 2 spaces, class
        // mismatches at 4, field header at 6 and field mismatches at 8.
        StringBuilder sb = new StringBuilder();

        for (UserSchemaMismatchCollection.ClassDetails classDetails : this) {

            sb.append('\n');
            sb.append(TAB);
            sb.append(ExceptionCommon.getMessage(UserSchemaMismatchException.class, UserSchemaMismatchException.CLASS_MISMATCH_DETAILS, new Object[] { classDetails._class, classDetails._info }));

            for (UserSchemaClassMismatch mismatch : classDetails._mismatches) {

                sb.append('\n');
                sb.append(TAB).append(TAB);
                sb.append(mismatch);
            }

            for (UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetails : classDetails) {

                sb.append('\n');
                sb.append(TAB).append(TAB).append(TAB);
                sb.append(ExceptionCommon.getMessage(UserSchemaMismatchException.class, UserSchemaMismatchException.FIELD_MISMATCH_DETAILS, new Object[] { fieldDetails._field }));

                for (UserSchemaFieldMismatch mismatch : fieldDetails._mismatches) {

                    sb.append('\n');
                    sb.append(TAB).append(TAB).append(TAB).append(TAB);
                    sb.append(mismatch);
                }
            }
        }

        return sb.toString();
    }

    public static final class ClassDetails implements Iterable<UserSchemaMismatchCollection.ClassDetails.FieldDetails> {

        final DatastoreSchemaClass _class;
        final UserSchemaClass _userClass;
        final DatastoreInfo _info;
        final InsertionOrderHashSet<UserSchemaClassMismatch> _mismatches = new InsertionOrderHashSet<UserSchemaClassMismatch>();
        final Map<DatastoreSchemaField, UserSchemaMismatchCollection.ClassDetails.FieldDetails> _fields = new HashMap<DatastoreSchemaField, UserSchemaMismatchCollection.ClassDetails.FieldDetails>();

        ClassDetails(final DatastoreSchemaClass cls, final UserSchemaClass userCls) {

            _class = cls;
            // The DatastoreInfo is fetched once here through a cast to DatastoreSchemaClassImpl,
            // so any other DatastoreSchemaClass implementation fails at construction with
            // ClassCastException.
            _info = ((DatastoreSchemaClassImpl)cls).getSchemaModel().getDatastoreInfo();
            _userClass = userCls;
        }

        public DatastoreSchemaClass getSchemaClass() {

            return _class;
        }

        public UserSchemaClass getUserSchemaClass() {

            return _userClass;
        }

        public int getNumMismatches() {
            return _mismatches.size();
        }

        public UserSchemaClassMismatch[] getMismatches() {
            return _mismatches.toArray(new UserSchemaClassMismatch[_mismatches.size()]);
        }

        /**
         * Returns the number of fields that have mismatches, not the total count of their
         * mismatches.
         */
        public int getNumFieldMismatches() {
            return _fields.size();
        }

        public Iterator<FieldDetails> iterator() {

            return _fields.values().iterator();
        }

        void add(final UserSchemaClassMismatch mismatch) {

            _mismatches.add(mismatch);
        }

        void add(final UserSchemaFieldMismatch mismatch) {

            // Keyed by the datastore field, so every mismatch reported for one datastore field
            // lands in one FieldDetails, whichever user field it names.
            FieldDetails mismatches = _fields.get(mismatch.getDatastoreField());
            if (null == mismatches) {
                if (LOGGING) LOGGER.log(Level.FINER, "Creating field mismatches for [{0}]", mismatch.getUserField());
                mismatches = new UserSchemaMismatchCollection.ClassDetails.FieldDetails(mismatch.getDatastoreField());
                _fields.put(mismatch.getDatastoreField(), mismatches);
            }
            mismatches.add(mismatch);
        }

        /**
         * Holds the mismatches of one datastore field in an insertion-ordered set, which toString
         * prints in that order.
         */
        public static final class FieldDetails {

            final DatastoreSchemaField _field;
            final InsertionOrderHashSet<UserSchemaFieldMismatch> _mismatches = new InsertionOrderHashSet<UserSchemaFieldMismatch>();

            FieldDetails(final DatastoreSchemaField field) {

                _field = field;
            }

            public DatastoreSchemaField getSchemaField() {

                return _field;
            }

            public int getNumMismatches() {
                return _mismatches.size();
            }

            public UserSchemaFieldMismatch[] getMismatches() {
                return _mismatches.toArray(new UserSchemaFieldMismatch[_mismatches.size()]);
            }

            void add(final UserSchemaFieldMismatch mismatch) {

                _mismatches.add(mismatch);
            }
        }
    }
}
