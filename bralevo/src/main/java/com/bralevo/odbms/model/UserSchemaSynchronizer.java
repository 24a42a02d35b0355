/*
 * Compares a datastore schema class with a user schema class, field by field and superclass by
 * superclass, and records every difference in one mismatch collection. Only when that comparison
 * passes does it link the two models: each user field is resolved against its datastore field, and
 * the field's transcriber is copied across. `_comparedSet` is shared by all the recursive compare
 * methods, so each datastore class or field is checked at most once even when it is reached along
 * several paths. `synchronize()` is the entry point. `getMismatches()` exposes the results it
 * collected.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class UserSchemaSynchronizer {

    /**
     * Read once when the class loads; every log call below is guarded by it, so the argument
     * arrays for `entering` and `exiting` are only built when logging is on.
     */
    static final boolean LOGGING = PackageHelper.isLogging();

    private static final Logger LOGGER = PackageHelper.getLogger();

    /**
     * Passed as the source class name to every `entering`, `exiting` and `log` call.
     */
    private static final String LOGNAME = UserSchemaSynchronizer.class
            .getName();

    /**
     * Root of the datastore side; the recursive methods walk from here through superclasses,
     * fields, base fields, synthetic fields and aggregate fields.
     */
    private final DatastoreSchemaClassImpl _datastoreClass;

    /**
     * Root of the user side, walked in step with `_datastoreClass`.
     */
    private final UserSchemaClass _userClass;

    /**
     * Holds both datastore classes and datastore fields, added just before their details are
     * compared; a later compare of the same object returns true at once. It is never cleared, so
     * on a second `synchronize()` call the root class is already present, compare adds nothing,
     * and the linking pass runs again.
     */
    private final Set<DatastoreSchemaObject> _comparedSet = new HashSet<DatastoreSchemaObject>();

    /**
     * Accumulates class, field and index mismatches from the whole recursive walk, in the order
     * they are found.
     */
    private final UserSchemaMismatchCollection _mismatches = new UserSchemaMismatchCollection();

    /**
     * The datastore class is linked to the user class here, at construction, whether or not the
     * later comparison succeeds.
     */
    public UserSchemaSynchronizer(DatastoreSchemaClassImpl datastoreClass,
            UserSchemaClass userClass) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "UserSchemaClassSynchronizer",
                    new Object[] { datastoreClass, userClass });
        _datastoreClass = datastoreClass;
        _userClass = userClass;
        // Set up the datastore class to userSchemaClass link
        _datastoreClass.setUserSchemaClass(userClass);
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "UserSchemaClassSynchronizer");
    }

    /**
     * Returns the live collection, not a copy; it stays empty until `synchronize()` has run.
     */
    public UserSchemaMismatchCollection getMismatches() {
        return _mismatches;
    }

    /**
     * Returns true when the comparison recorded no mismatches; the linking pass is skipped
     * whenever the root compare returned false.
     */
    public boolean synchronize() {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "synchronize");
        // Linking by name and qualified name runs only after the comparison has matched every
        // superclass and field, so the lookups in the linking pass find their counterparts.
        if (compare(_datastoreClass, _userClass))
            synchronize(_datastoreClass, _userClass);
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "synchronize", new Boolean(_mismatches
                    .isEmpty()));
        return _mismatches.isEmpty();
    }

    // ----------------------------- Private ---------------------------------
    private void synchronize(DatastoreSchemaClassImpl datastoreClass,
            UserSchemaClass userClass) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "synchronize", new Object[] {
                    datastoreClass, userClass });
        if (LOGGING)
            LOGGER.log(Level.FINE, "Synchronizing superclasses");
        for (Iterator<SchemaClass> iter = datastoreClass._superClasses.iterator(); iter
                .hasNext();) {
            DatastoreSchemaClassImpl datastoreSuperClass = (DatastoreSchemaClassImpl) iter
                    .next();
            boolean found = false;
            // Stops at the first user superclass whose name equals the datastore superclass's
            // name; a datastore superclass with no such match is simply not visited here.
            for (int i = 0; i < userClass._superClasses.size() && !found; i++) {
                UserSchemaClass userSuperClass = (UserSchemaClass) userClass._superClasses
                        .get(i);
                if (UserSchemaSynchronizer.equals(datastoreSuperClass._name,
                        userSuperClass._name)) {
                    synchronize(datastoreSuperClass, userSuperClass);
                    found = true;
                }
            }

        }
        if (LOGGING)
            LOGGER.log(Level.FINE, "Synchronizing fields");
        for (Iterator<AbstractSchemaField> iter = datastoreClass._fields.iterator(); iter
                .hasNext();) {
            AbstractSchemaField datastoreField = iter
                    .next();
            // Looks up the user field by the same qualified-name key that `compareFields` used to
            // pair the fields.
            UserSchemaField userField = userClass
                    .getField(datastoreField.getQualifiedName());
            synchronize(datastoreField, userField);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "synchronize", datastoreClass);
    }

    /**
     * Gets the datastore info through the owning class's schema model and lets the user field
     * resolve itself against the datastore field. The copy of `_transcriber` comes after
     * `resolve`, so the datastore field receives the transcriber as it stands after resolution.
     */
    private void synchronize(AbstractSchemaField datastoreField,
            UserSchemaField userField) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "synchronize", new Object[] {
                    datastoreField, userField });
        if (LOGGING)
            LOGGER.log(Level.FINE, "Synchronizing field [{0}]", userField);
        // The owning class is cast to `DatastoreSchemaClassImpl` to reach its schema model.
        DatastoreInfo dbinfo = ((DatastoreSchemaClassImpl) datastoreField
                .getSchemaClass()).getSchemaModel().getDatastoreInfo();
        userField.resolve(dbinfo, (DatastoreSchemaField) datastoreField);
        datastoreField._transcriber = userField._transcriber;
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "synchronize", datastoreField);
    }

    /**
     * Both sides null counts as equal. Exactly one null returns false without adding any mismatch.
     * A class already in `_comparedSet` returns true without being checked again.
     */
    private boolean compare(DatastoreSchemaClassImpl datastoreClass,
            UserSchemaClass userClass) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "compare", new Object[] { datastoreClass,
                    userClass });
        boolean result = true;
        if (!_comparedSet.contains(datastoreClass)) {
            if (!(datastoreClass == null && userClass == null)) {
                if (datastoreClass == null || userClass == null) {
                    result = false;
                } else {
                    // The class is marked before its parts are compared, so a recursive walk
                    // through superclasses that comes back to this class stops instead of looping
                    // or reporting twice.
                    _comparedSet.add(datastoreClass);
                    // Each check is written as `compareX(...) && result`, so the call is always
                    // evaluated and records its mismatches even after an earlier check failed; the
                    // form `result && compareX(...)` would short-circuit and hide later
                    // differences.
                    result = compareClassdetails(datastoreClass, userClass)
                            && result;
                    result = compareSuperclasses(datastoreClass, userClass)
                            && result;
                    result = compareFields(datastoreClass, userClass) && result;
                    result = compareIndices(datastoreClass, userClass)&& result;
                }
            }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        return result;
    }

    /**
     * Runs six independent checks: name, status, auxiliary info, auxiliary object, default value
     * and storage length. Each failed check adds one class mismatch carrying the datastore value
     * and then the user value.
     */
    private boolean compareClassdetails(
            DatastoreSchemaClassImpl datastoreClass,
            UserSchemaClass userClass) {
        if (LOGGING)
            LOGGER.log(Level.FINE, "Comparing classes");
        boolean result = true;

        if (!equals(datastoreClass._name, userClass._name)) {
            result = false;
            _mismatches.add(new UserSchemaClassMismatch(
                    UserSchemaClassMismatch.NAME_MISMATCH,
                    datastoreClass, userClass, new Object[] {
                            datastoreClass._name, userClass._name }));
        }

        // Only bit 0x800 of the datastore status is tested, and it must be set; the expected value
        // reported, 2048, is that same bit.
        if ((datastoreClass.getStatus() & 0x800) == 0) {
            result = false;
            _mismatches.add(new UserSchemaClassMismatch(
                    UserSchemaClassMismatch.STATUS_MISMATCH,
                    datastoreClass, userClass, new Object[] {
                            new Integer(datastoreClass.getStatus()),
                            new Integer(2048) }));
        }

        if (!equals(datastoreClass._auxiliaryInfo, userClass._auxiliaryInfo)) {
            result = false;
            _mismatches
                    .add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.AUXINFO_MISMATCH,
                            datastoreClass, userClass, new Object[] {
                                    datastoreClass._auxiliaryInfo,
                                    userClass._auxiliaryInfo }));
        }

        // Compared as primitive `long` values, which are boxed only to be carried in the mismatch.
        if (datastoreClass._auxiliaryObject != userClass._auxiliaryObject) {
            result = false;
            _mismatches
                    .add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.AUXOBJ_MISMATCH,
                            datastoreClass, userClass,
                            new Object[] {
                                    new Long(datastoreClass._auxiliaryObject),
                                    new Long(userClass._auxiliaryObject) }));
        }

        // `Arrays.equals` treats two null arrays as equal and one null array as unequal.
        if (!Arrays.equals(datastoreClass._defaultValue,
                userClass._defaultValue)) {
            result = false;
            _mismatches
                    .add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.DEFAULTVAL_MISMATCH,
                            datastoreClass, userClass, new Object[] {
                                    datastoreClass._defaultValue,
                                    userClass._defaultValue }));
        }
        // Correct storage length with 'virtualStorageLength' for compare
        int virtualLength = userClass.getVirtualStorageLength(datastoreClass
                .getSchemaModel().getDatastoreInfo());
        // The user length includes the virtual storage length computed from the datastore info, so
        // that amount is subtracted first. Example: user length 40 with virtual length 8 requires
        // datastore length 32. The mismatch reports the raw user length (40), not the corrected
        // one.
        if (datastoreClass._storageLength != userClass._storageLength
                - virtualLength) {
            result = false;
            _mismatches
                    .add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.STORLEN_MISMATCH,
                            datastoreClass, userClass, new Object[] {
                                    new Integer(
                                            datastoreClass._storageLength),
                                    new Integer(userClass._storageLength) }));
        }
        return result;
    }

    /**
     * Pairs each datastore superclass with the first remaining user superclass of the same name
     * and recursively compares the pair. Datastore superclasses left unpaired are reported as
     * missing in the user class. Leftover user superclasses are reported as missing in the
     * datastore class, unless they are virtual for this datastore.
     */
    private boolean compareSuperclasses(DatastoreSchemaClassImpl datastoreClass,
            UserSchemaClass userClass) {
        if (LOGGING)
            LOGGER.log(Level.FINE, "Comparing superclasses");
        boolean result = true;
        // Works on a copy, so removing matched entries never changes `userClass._superClasses`.
        List<SchemaClass> superclasses = new ArrayList<SchemaClass>(
                userClass._superClasses);
        for (SchemaClass datastoreSuperClass : datastoreClass._superClasses) {
            boolean found = false;
            for (int i = 0; i < superclasses.size() && !found; i++) {
                UserSchemaClass userSuperClass = (UserSchemaClass) superclasses
                        .get(i);
                if (UserSchemaSynchronizer.equals(datastoreSuperClass.getName(),
                        userSuperClass.getName())) {
                    // Removing the matched entry keeps one user superclass from pairing with two
                    // datastore superclasses; `found` ends the loop at once, so the shifted
                    // indexes are never read.
                    superclasses.remove(i);
                    // Mismatches found inside the superclass go into the same `_mismatches`; this
                    // call only records whether that comparison failed.
                    if (!compare((DatastoreSchemaClassImpl) datastoreSuperClass, userSuperClass))
                        result = false;
                    found = true;
                }
            }
            if (!found) {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.USER_CLASS_MISSING_SUPERCLASS_MISMATCH,
                        datastoreClass, userClass, datastoreSuperClass));
            }
        }

        // Virtual user superclasses are allowed to have no datastore counterpart.
        if (!superclasses.isEmpty()) {
            for (SchemaClass superclass : superclasses) {
                if (!((UserSchemaClass) superclass)
                        .isVirtual(datastoreClass.getSchemaModel()
                                .getDatastoreInfo())) {
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH,
                            datastoreClass, userClass, superclass));
                }
            }
        }
        return result;
    }

    /**
     * Pairs fields by qualified name. Synthetic and aggregate datastore fields are skipped here
     * because `compare(field)` checks them through their owning field. A datastore field with no
     * user counterpart is reported as missing in the user class. User fields left in the set are
     * reported as missing in the datastore, except aggregate, synthetic and virtual ones.
     */
    private boolean compareFields(DatastoreSchemaClassImpl datastoreClass,
            UserSchemaClass userClass) {
        if (LOGGING)
            LOGGER.log(Level.FINE, "Comparing fields");
        boolean result = true;
        // A `HashSet` copy of the user fields; removing a matched field depends on
        // `UserSchemaField`'s `equals` and `hashCode`.
        Set<AbstractSchemaField> fields = new HashSet<AbstractSchemaField>(
                userClass._fields);
        for (Iterator<AbstractSchemaField> iter = datastoreClass._fields.iterator(); iter
                .hasNext();) {
            // Every datastore field is cast to `DatastoreSchemaFieldImpl`.
            DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) iter
                    .next();
            // SCO fields will also be mismatches these are not used in user
            // classes.
            if (datastoreField.isSyntheticField()
                    || datastoreField.isAggregateField()) {
                continue;
            }

            UserSchemaField userField = userClass.getField(datastoreField
                    .getQualifiedName());
            // A matched field is removed from the leftover set whether or not its detailed compare
            // passes.
            if (userField != null) {
                fields.remove(userField);
                if (!compare(datastoreField, userField))
                    result = false;
            } else {
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(
                        UserSchemaClassMismatch.USER_CLASS_MISSING_FIELD_MISMATCH,
                        datastoreClass, userClass, datastoreField));
            }
        }
        if (!fields.isEmpty()) {
            // Walks `userClass._fields` rather than the set and tests membership, so leftover
            // mismatches come out in list order instead of hash order.
            for (AbstractSchemaField sf : userClass._fields) {
                UserSchemaField userField = (UserSchemaField) sf;
                if (fields.contains(userField)) {
                    // Filter aggregate and synthetic fields from mismatches.
                    if (userField.isAggregateField()
                            || userField.isSyntheticField()) {
                        continue;
                    }

                    // For now ignore missing virtual fields.
                    if (userField.isVirtual(datastoreClass.getSchemaModel()
                            .getDatastoreInfo())) {
                        continue;
                    }
                    result = false;
                    _mismatches.add(new UserSchemaClassMismatch(
                            UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH,
                            datastoreClass, userClass, userField));
                }
            }
        }
        return result;
    }

    /**
     * Uses the same null and already-compared rules as the class compare. It then checks name,
     * owning class name, cardinality, storage length, initial value, status, auxiliary info,
     * domain name, base field, synthetic fields and aggregate fields. Each failed check adds its
     * own field mismatch, and every check runs even after an earlier one failed.
     */
    private boolean compare(DatastoreSchemaFieldImpl datastoreField,
            UserSchemaField userField) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "compare", new Object[] { datastoreField,
                    userField });
        boolean result = true;

        if (!_comparedSet.contains(datastoreField)) {
            if (!(datastoreField == null && userField == null)) {
                if (datastoreField == null || userField == null) {
                    result = false;
                } else {
                    // Marked before any recursion, so a base field that is this same field, or a
                    // cycle through synthetic or aggregate fields, returns true at once instead of
                    // recursing forever.
                    _comparedSet.add(datastoreField);

                    if (!equals(datastoreField._name, userField._name)) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.NAME_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                datastoreField._name,
                                                userField._name }));
                    }

                    if (!equals(datastoreField._class._name,
                            userField._class._name)) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.OWNING_CLASS_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                datastoreField._class._name,
                                                userField._class._name }));
                    }

                    if (datastoreField._cardinality != userField._cardinality) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.REPFACTOR_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                new Integer(
                                                        datastoreField._cardinality),
                                                new Integer(
                                                        userField._cardinality) }));
                    }

                    if (datastoreField._storageLength != userField._storageLength) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.STORLEN_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                new Integer(
                                                        datastoreField._storageLength),
                                                new Integer(
                                                        userField._storageLength) }));
                    }

                    // The initial-value check is skipped only when the datastore value is null and
                    // the field name ends in "#null". Example: field "x#null" with a null
                    // datastore value and user value {1} gives no mismatch; field "x" with the
                    // same values gives `INITVAL_MISMATCH`.
                    if ((datastoreField._initialValue != null || !datastoreField._name
                            .endsWith("#null"))
                            && !Arrays.equals(datastoreField._initialValue,
                                    userField._initialValue)) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.INITVAL_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                datastoreField._initialValue,
                                                userField._initialValue }));
                    }

                    // The expected status is built from the user flags: 256 if inherited, plus 512
                    // if atomic. Only bits under 0xFF00 are compared, so the datastore's low byte
                    // is ignored. Example: datastore 0x0305 masks to 0x0300, which equals 256|512
                    // for an inherited atomic field. The mismatch reports the unmasked datastore
                    // status.
                    int status = userField.isInherited() ? 256
                            : 0;
                    status |= userField.isAtomic() ? 512
                            : 0;
                    if (((datastoreField.getStatus() & 0xFF00) != (status & 0xFF00))) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.STATUS_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                new Integer(
                                                        datastoreField
                                                                .getStatus()),
                                                new Integer(status) }));
                    }

                    // A field counts as string-based when its domain is `CHAR` and its cardinality
                    // is -1 or -2. Because `&&` binds tighter than `||`, the auxiliary-info check
                    // below is skipped only for a string-based field whose datastore info is null
                    // or empty. Example: `CHAR`, cardinality -1, datastore info "" and user info
                    // "abc" gives no mismatch.
                    boolean isStringBasedField = (datastoreField
                            .getDomain() == PrimitiveSchemaClass.CHAR && (datastoreField
                            .getCardinality() == -1 || datastoreField
                            .getCardinality() == -2));
                    // An empty auxiliary info is accepted for string based fields
                    if ((datastoreField._auxiliaryInfo != null
                            && datastoreField._auxiliaryInfo.length() != 0 || !isStringBasedField)
                            && !equals(datastoreField._auxiliaryInfo,
                                    userField._auxiliaryInfo)) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.AUXINFO_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                datastoreField._auxiliaryInfo,
                                                userField._auxiliaryInfo }));
                    }

                    // Domain - should never be null
                    if (!datastoreField._domain.getName().equals(
                            userField._domain.getName())) {
                        // Domains are compared by their `getName()` values only, not as objects.
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.DOMAIN_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                datastoreField._domain.getName(),
                                                userField._domain.getName() }));
                    }
                    // Base field, should never be null
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Comparing base field");
                    }
                    // Base-field checks form a chain, and only the first failing step is recorded:
                    // a different base-field name gives `ATTRID_MISMATCH`; otherwise a different
                    // owning class name gives `FIELD_INHERITANCE_MISMATCH`; otherwise the base
                    // fields are compared recursively. A field that is its own base is already in
                    // `_comparedSet`, so that recursion returns true at once.
                    if (!datastoreField._baseField.getName().equals(
                            userField._baseField.getName())) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.ATTRID_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                datastoreField._baseField
                                                        .getName(),
                                                userField._baseField.getName() }));
                    } else if (!datastoreField._baseField._class.getName()
                            .equals(userField._baseField._class.getName())) {
                        result = false;
                        _mismatches
                                .add(new UserSchemaFieldMismatch(
                                        UserSchemaFieldMismatch.FIELD_INHERITANCE_MISMATCH,
                                        datastoreField, userField, new Object[] {
                                                datastoreField._baseField._class
                                                        .getName(),
                                                userField._baseField._class
                                                        .getName() }));
                    } else if (!compare(
                            (DatastoreSchemaFieldImpl) datastoreField._baseField,
                            (UserSchemaField) userField._baseField)) {
                        result = false;
                    }
                    // Synthetic fields
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Comparing synthetic fields");
                    }
                    // A null synthetic array is replaced by four empty slots, so an absent array
                    // behaves like all-null slots. The loop pairs slots by position, not by name,
                    // over the datastore array's length.
                    AbstractSchemaField[] dsSyntheticFields = datastoreField._syntheticFields == null ? new AbstractSchemaField[4]
                            : datastoreField._syntheticFields;
                    AbstractSchemaField[] userSyntheticFields = userField._syntheticFields == null ? new AbstractSchemaField[4]
                            : userField._syntheticFields;

                    // The four slot cases: both empty is skipped; only the user slot filled is
                    // missing in the datastore; only the datastore slot filled is missing in the
                    // user class; both filled are compared recursively.
                    for (int i = 0; i < dsSyntheticFields.length; i++) {
                        if (dsSyntheticFields[i] == null
                                && userSyntheticFields[i] == null) {
                            continue;
                        }
                        if (dsSyntheticFields[i] == null
                                && userSyntheticFields[i] != null) {
                            result = false;
                            _mismatches
                                    .add(new UserSchemaFieldMismatch(
                                            UserSchemaFieldMismatch.DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                            datastoreField, userField,
                                            userSyntheticFields[i]));
                            continue;
                        }
                        if (dsSyntheticFields[i] != null
                                && userSyntheticFields[i] == null) {
                            result = false;
                            _mismatches
                                    .add(new UserSchemaFieldMismatch(
                                            UserSchemaFieldMismatch.USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                            datastoreField, userField,
                                            dsSyntheticFields[i]));
                            continue;
                        }
                        // A failed recursive compare records both a datastore-missing and a
                        // user-missing synthetic mismatch for the slot, on top of whatever the
                        // recursion itself recorded.
                        if (!compare(
                                (DatastoreSchemaFieldImpl) dsSyntheticFields[i],
                                (UserSchemaField) userSyntheticFields[i])) {
                            result = false;
                            _mismatches
                                    .add(new UserSchemaFieldMismatch(
                                            UserSchemaFieldMismatch.DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                            datastoreField, userField,
                                            userSyntheticFields[i]));
                            _mismatches
                                    .add(new UserSchemaFieldMismatch(
                                            UserSchemaFieldMismatch.USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH,
                                            datastoreField, userField,
                                            dsSyntheticFields[i]));
                        }
                    }

                    // Aggregate fields
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Comparing aggregate fields");
                    }
                    // Null aggregate lists are treated as empty. The user list is copied so that
                    // removing matched entries leaves `userField._aggregateFields` unchanged.
                    // Pairing uses `_name` and takes the first remaining match.
                    List<AbstractSchemaField> dsAggregateFields = datastoreField._aggregateFields == null ? new ArrayList<AbstractSchemaField>()
                            : datastoreField._aggregateFields;
                    Iterator<AbstractSchemaField> iter = dsAggregateFields
                            .iterator();
                    List<AbstractSchemaField> fields = userField._aggregateFields == null ? new ArrayList<AbstractSchemaField>()
                            : new ArrayList<AbstractSchemaField>(
                                    userField._aggregateFields);
                    while (iter.hasNext()) {
                        DatastoreSchemaFieldImpl datastoreAggregateField = (DatastoreSchemaFieldImpl) iter
                                .next();
                        boolean found = false;
                        for (int i = 0; i < fields.size() && !found; i++) {
                            UserSchemaField userAggregateField = (UserSchemaField) fields
                                    .get(i);
                            if (UserSchemaSynchronizer.equals(
                                    datastoreAggregateField._name,
                                    userAggregateField._name)) {
                                fields.remove(i);
                                if (!compare(datastoreAggregateField,
                                        userAggregateField)) {
                                    result = false;
                                }
                                found = true;
                            }
                        }
                        if (!found) {
                            result = false;
                            _mismatches
                                    .add(new UserSchemaFieldMismatch(
                                            UserSchemaFieldMismatch.USER_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH,
                                            datastoreField, userField,
                                            datastoreAggregateField));

                        }
                    }
                    // Each user aggregate field never paired with a datastore aggregate is
                    // reported as missing in the datastore.
                    if (!fields.isEmpty()) {
                        for (int i = 0; i < fields.size(); i++) {
                            result = false;
                            _mismatches
                                    .add(new UserSchemaFieldMismatch(
                                            UserSchemaFieldMismatch.DATASTORE_CLASS_MISSING_AGGREGATE_FIELD_MISMATCH,
                                            datastoreField, userField, fields
                                                    .get(i)));
                        }
                    }
                }
            }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "compare", new Boolean(result));
        return result;
    }

    /**
     * For each datastore index, the method scans the full user index collection, not the remaining
     * set, for the first index that matches by structure or by a shared non-null name. A user
     * index matched by more than one datastore index is still removed from `indexes` only once.
     * User indexes never matched are reported at the end.
     */
    private boolean compareIndices(DatastoreSchemaClassImpl datastoreClass, UserSchemaClass userClass) {
        boolean result = true;
        
        Collection<SchemaIndex> datastoreIndexes = datastoreClass.getClassIndexes();
        Set<SchemaIndex> indexes = new HashSet<SchemaIndex>(userClass.getClassIndexes());
        
        for (Iterator<SchemaIndex> indexIter = datastoreIndexes.iterator(); indexIter.hasNext();) {
            DatastoreSchemaIndex datastoreIndex = (DatastoreSchemaIndex) indexIter.next();            
            boolean equal = false;
            // Stays null when no user index matched by structure or by name.
            UserSchemaIndex userIndex = null;
            for (Iterator<SchemaIndex> userIndexIterator = userClass.getClassIndexes().iterator(); userIndexIterator.hasNext();) {
                UserSchemaIndex currentUserIndex = (UserSchemaIndex) userIndexIterator.next();
                // An index matches either by its attributes or by its name
                equal = compare(datastoreIndex, currentUserIndex);
                boolean foundByName = false;
                // A datastore index without a name can only be matched by structure.
                if (datastoreIndex.getIndexName() != null) {
                    foundByName = datastoreIndex.getIndexName().equals(currentUserIndex.getIndexName());
                }
                if (equal || foundByName){
                    userIndex = currentUserIndex;
                    break;
                }
            }
            // Name reconciliation: a user index without a name is accepted whatever the datastore
            // name is. A named user index against an unnamed datastore index gives
            // `INDEX_NAME_MISMATCH`. Equal names with different structure give `INDEX_MISMATCH`.
            // Different names, which can only occur after a structural match, give
            // `INDEX_NAME_MISMATCH`.
            if(userIndex != null) {
                indexes.remove(userIndex);
                if (userIndex.getIndexName() != null) {
                    if(datastoreIndex.getIndexName() == null) {
                        result = false;
                        _mismatches.add(
                                new UserSchemaClassMismatch(UserSchemaClassMismatch.INDEX_NAME_MISMATCH,
                                        datastoreClass, userClass, new Object[] {datastoreIndex, userIndex}));
                    } else if (userIndex.getIndexName().equals(datastoreIndex.getIndexName())) {
                        // Same name = same index; a differing definition is reported once.
                        if (!equal) {
                            result = false;
                            _mismatches.add(
                                    new UserSchemaClassMismatch(UserSchemaClassMismatch.INDEX_MISMATCH,
                                            datastoreClass, userClass, new Object[] {datastoreIndex, userIndex}));
                        }
                    } else {
                        result = false;
                        _mismatches.add(
                                new UserSchemaClassMismatch(UserSchemaClassMismatch.INDEX_NAME_MISMATCH,
                                        datastoreClass, userClass, new Object[] {datastoreIndex, userIndex}));
                    }
                }
            } else if (!((DatastoreSchemaIndexImpl) datastoreIndex).isNotDefinedInUserSchemaModel()){
                // An unmatched datastore index is reported with a null user side, unless its
                // implementation flags it as not defined in the user schema model.
                result = false;
                _mismatches.add(new UserSchemaClassMismatch(UserSchemaClassMismatch.INDEX_MISMATCH,
                                datastoreClass, userClass, new Object[] {datastoreIndex, null}));
            }
        }
        
        //If we still have elements in the indexes collection it means that
        //they have not been found on the DB
        if(!indexes.isEmpty()) {
            // Each user index that no datastore index matched is reported with a null datastore
            // side.
            result = false;
            
            for (Iterator<SchemaIndex> missingIndexesIterator = indexes.iterator(); missingIndexesIterator.hasNext();) {
                UserSchemaIndex userIndex = (UserSchemaIndex) missingIndexesIterator.next();
                _mismatches.add(new UserSchemaClassMismatch(UserSchemaClassMismatch.INDEX_MISMATCH, 
                        datastoreClass, userClass, new Object[] {null, userIndex}));
            }
        }
        
        return result;
        
    }

    /**
     * Two indexes are structurally equal when they have the same type, the same indexed class name
     * and the same number of fields, and their fields match pairwise in order by qualified name.
     * Order matters: fields (a, b) do not match (b, a), and the first differing pair returns false
     * at once.
     */
    private boolean compare(DatastoreSchemaIndex datastoreIndex, UserSchemaIndex userIndex) {
        boolean result = datastoreIndex.getIndexType().equals(userIndex.getIndexType()) &&
                         datastoreIndex.getIndexedSchemaClass().getName().equals(userIndex.getIndexedSchemaClass().getName()) &&
                         datastoreIndex.getIndexedSchemaFields().size() == userIndex.getIndexedSchemaFields().size();
        
        if(result) {
            Iterator<SchemaField> datastoreIterator = datastoreIndex.getIndexedSchemaFields().iterator();
            Iterator<SchemaField> userIterator = userIndex.getIndexedSchemaFields().iterator();
            while(datastoreIterator.hasNext()) {
                SchemaField datastoreIndexField = datastoreIterator.next();
                SchemaField userIndexField = userIterator.next();
                if(!datastoreIndexField.getQualifiedName().equals(userIndexField.getQualifiedName())) {
                    return false;
                }
            }
        }
        
        return result;
    }

    // Utility methods
    static final boolean equals(Object lhs, Object rhs) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "equals", new Object[] { lhs, rhs });
        // Null-safe equality: null equals only null; otherwise `lhs.equals(rhs)` decides. Example:
        // (null, "a") is false, ("a", "a") is true.
        boolean result = lhs == null ? rhs == null : lhs.equals(rhs);
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "equals", new Boolean(result));
        return result;
    }

    /**
     * Two null arrays are equal, exactly one null array is unequal, and otherwise the elements are
     * compared in order. The arrays are formatted with `DatastoreLoid.asString` only when logging
     * is on.
     */
    static final boolean equals(long[] lhs, long[] rhs) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "equals", new Object[] {
                    DatastoreLoid.asString(lhs), DatastoreLoid.asString(rhs) });
        boolean result = (lhs == null && rhs == null)
                || (lhs != null && rhs != null && Arrays.equals(lhs, rhs));
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "equals", new Boolean(result));
        return result;
    }

}
