package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process super class hierarchy mismatches in order to generate appropriate
 * schema edits.
 */
final class SuperClassMismatchRule extends AbstractSchemaEditRule implements SchemaClassEditRule {

    /** Fully qualified class name for logging purposes. */
    private static final String LOGNAME = SuperClassMismatchRule.class.getName();

    /**
     * @see SchemaClassEditRule#apply(com.bralevo.odbms.model.UserSchemaMismatchCollection.ClassDetails,
     *      SchemaEditCollection, int)
     */
    public void apply(final UserSchemaMismatchCollection.ClassDetails details, final SchemaEditCollection edits,
            final int options) {
        // This rule handles only uncompensated class mismatches with codes 7, 8 and 11. It groups
        // them by class name and pairs removed with added super classes that moved within the
        // tree. Only after that does it emit plain remove, orphan and add edits for whatever is
        // left unpaired.
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        // types: key is FQCN of the super class
        final Map<String, List<UserSchemaClassMismatch>> removedSuperClasses =
                new HashMap<String, List<UserSchemaClassMismatch>>();
        // Several mismatches can name the same class, so each map value is a list rather than a
        // single mismatch. An entry exists only when its list holds at least one mismatch.
        final Map<String, List<UserSchemaClassMismatch>> addedSuperClasses =
                new HashMap<String, List<UserSchemaClassMismatch>>();
        // types: key is FQCN of the sub-class being compromised
        final Map<String, List<UserSchemaClassMismatch>> orphanedDatastoreClasses =
                new HashMap<String, List<UserSchemaClassMismatch>>();

        // sort out super class mismatches
        UserSchemaClassMismatch[] mismatches = details.getMismatches();
        // Declared outside the loop because the later passes over the mismatch lists reuse the
        // same counter.
        int i;
        for (i = 0; i < mismatches.length; i++) {
            // Mismatches already compensated by an earlier rule are skipped, so no mismatch
            // produces a second edit.
            if (!mismatches[i].isCompensated()) {
                // The casts depend on each code's cause type: code 8 carries a user class, while
                // codes 7 and 11 carry a datastore class. Any other code is ignored here and left
                // for other rules.
                if (mismatches[i].getCode() == UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH) {
                    // one of the super classes for this class has been added
                    UserSchemaClass superClass = (UserSchemaClass)mismatches[i].getCause();

                    List<UserSchemaClassMismatch> list = addedSuperClasses.get(superClass.getName());
                    if (list == null) {
                        list = new ArrayList<UserSchemaClassMismatch>();
                        addedSuperClasses.put(superClass.getName(), list);
                    }
                    list.add(mismatches[i]);
                } else if (mismatches[i].getCode() == UserSchemaClassMismatch.USER_CLASS_MISSING_SUPERCLASS_MISMATCH) {
                    // one of the super classes for this class has been removed
                    DatastoreSchemaClass superClass = (DatastoreSchemaClass)mismatches[i].getCause();

                    List<UserSchemaClassMismatch> list = removedSuperClasses.get(superClass.getName());
                    if (list == null) {
                        list = new ArrayList<UserSchemaClassMismatch>();
                        removedSuperClasses.put(superClass.getName(), list);
                    }
                    list.add(mismatches[i]);
                } else if (mismatches[i].getCode() == UserSchemaClassMismatch.USER_CLASS_MISSING_SUBCLASS_MISMATCH) {
                    // the super class for this class has been deleted and no
                    // replacement super class can be found
                    DatastoreSchemaClass subClass = (DatastoreSchemaClass)mismatches[i].getCause();

                    // Unlike the other two maps, this one is keyed by the cause itself, which is
                    // the sub-class, not by a super class.
                    List<UserSchemaClassMismatch> list = orphanedDatastoreClasses.get(subClass.getName());
                    if (list == null) {
                        list = new ArrayList<UserSchemaClassMismatch>();
                        orphanedDatastoreClasses.put(subClass.getName(), list);
                    }
                    list.add(mismatches[i]);
                }
            }
        }

        // if a super class has changed (i.e. a const is deleted and then
        // added, we shouldn't delete the fields)
        //
        //          object
        //           / \
        //          /  base
        //        derv   |
        //          \ \  |
        //           \ \ |
        //            \ \+1
        //             \ \|
        //              \ base3
        //               \|
        //               base2
        //           (schema hierarchy)
        //
        //           object
        //              |
        //             base
        //              |
        //            base3
        //              |
        //            base2
        //          (mismatch)

        // check for super classes that have been moved elsewhere in the tree
        Iterator<List<UserSchemaClassMismatch>> iter = removedSuperClasses.values().iterator();
        // A removed super class is paired with an added one when the added class is any direct or
        // indirect ancestor of the removed class. Such a pair yields push-down edits instead of a
        // separate remove and add.
        while (iter.hasNext()) {

            List<UserSchemaClassMismatch> removedMismatches = iter.next();
            boolean listRemoved = false;
            for (i = 0; i < removedMismatches.size(); i++) {
                UserSchemaClassMismatch removedMismatch = removedMismatches.get(i);
                DatastoreSchemaClass removedClass =
                        (DatastoreSchemaClass)removedMismatch.getCause();

                // check to see whether any super class is currently in the
                // added class list
                DatastoreSchemaClass[] superClasses = getAllSuperClasses(removedClass);
                for (int j = 0; j < superClasses.length; j++) {
                    List<UserSchemaClassMismatch> addedMismatches =
                            addedSuperClasses.get(superClasses[j].getName());

                    if (addedMismatches != null) {
                        // the super class has instead been added to a super
                        // class which should be pushed down

                        // generate a push down edit
                        for (int k = 0; k < addedMismatches.size(); k++) {
                            // One edit is generated per added mismatch with this name, and each
                            // call marks both mismatches compensated.
                            removeSuperClass(details, removedMismatch, addedMismatches.get(k), edits);
                        }

                        // remove both added and removed mismatches
                        addedSuperClasses.remove(superClasses[j].getName());
                        if (!listRemoved) {
                            iter.remove();
                            listRemoved = true;
                        }
                    }
                }
            }
        }

        // check for super classes that have been moved upwards in the tree
        iter = addedSuperClasses.values().iterator();
        // Only the direct super classes of each added user class are compared with the remaining
        // removed names, not the full ancestry searched in the first pass.
        while (iter.hasNext()) {

            List<UserSchemaClassMismatch> addedMismatches = iter.next();
            boolean listRemoved = false;
            for (i = 0; i < addedMismatches.size(); i++) {
                UserSchemaClassMismatch addedMismatch = addedMismatches.get(i);
                UserSchemaClass addedClass = (UserSchemaClass)addedMismatch.getCause();

                // check to see whether any super class is currently in the
                // removed class list
                UserSchemaClass[] superClasses = addedClass.getSuperClasses();
                for (int j = 0; j < superClasses.length; j++) {
                    List<UserSchemaClassMismatch> removedMismatches =
                        removedSuperClasses.get(superClasses[j].getName());

                    if (removedMismatches != null) {
                        // the super class has instead been added above a
                        // super class which should be pulled up

                        // generate a pull up edit
                        for (int k = 0; k < removedMismatches.size(); k++) {
                            UserSchemaClassMismatch removedMismatch = removedMismatches.get(k);
                            // Each call queues an add edit that names the removed class to pull
                            // up, and marks both mismatches compensated.
                            addSuperClass(details, addedMismatch, removedMismatch, edits);
                        }

                        // remove both added and removed mismatches
                        removedSuperClasses.remove(superClasses[j].getName());
                        // Drops the current added list so the final add pass does not add this
                        // super class again.
                        if (!listRemoved) {
                            iter.remove();
                            listRemoved = true;
                        }
                    }
                }
            }
        }

        // remove any remaining removed classes
        iter = removedSuperClasses.values().iterator();
        // The leftover passes run in this order: removals, orphans, then additions. Edit creation
        // looks up edits already in the collection, so reordering the passes changes which earlier
        // edits are found and adjusted. Within each pass, HashMap iteration order is not defined.
        while (iter.hasNext()) {
            List<UserSchemaClassMismatch> removedMismatches = iter.next();
            for (i = 0; i < removedMismatches.size(); i++) {
                // The single-mismatch overload removes the super class with no push-down target.
                removeSuperClass(details, removedMismatches.get(i), edits);
            }
        }

        // remove any orphaned classes
        iter = orphanedDatastoreClasses.values().iterator();
        while (iter.hasNext()) {
            List<UserSchemaClassMismatch> orphanMismatches = iter.next();
            for (i = 0; i < orphanMismatches.size(); i++) {
                removeOrphanedClass(orphanMismatches.get(i), edits);
            }
        }

        // add any remaining added classes
        iter = addedSuperClasses.values().iterator();
        while (iter.hasNext()) {
            List<UserSchemaClassMismatch> addedMismatches = iter.next();
            for (int index = 0; index < addedMismatches.size(); index++) {
                // Only added super classes not paired above reach this point. Each gets a plain
                // add edit with no class to pull up.
                addSuperClass(details, addedMismatches.get(index), edits);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    /**
     * Generate an array of all the super classes of a schema class (including
     * indirect super classes).
     *
     * @param cls Class to retrieve the super classes for.
     */
    private static DatastoreSchemaClass[] getAllSuperClasses(final DatastoreSchemaClass cls) {
        // Collects direct and indirect super classes, and the set drops duplicates reached through
        // several paths. Example: if C extends A and B, and B extends A, the result is {A, B},
        // each once. A class with no super classes yields an empty array. The recursion relies on
        // the hierarchy being acyclic.
        Set<DatastoreSchemaClass> set = new HashSet<DatastoreSchemaClass>();
        DatastoreSchemaClass[] superClasses = cls.getSuperClasses();
        for (int i = 0; i < superClasses.length; i++) {
            set.add(superClasses[i]);
            DatastoreSchemaClass[] supers = getAllSuperClasses(superClasses[i]);
            for (int j = 0; j < supers.length; j++) {
                set.add(supers[j]);
            }
        }
        // The array order follows HashSet iteration and is therefore unspecified.
        DatastoreSchemaClass[] retval = set.toArray(new DatastoreSchemaClass[set.size()]);
        return retval;
    }

    /**
     * Take a user defined super class, where there is no corresponding
     * datastore super class, and only add the specified super class to the
     * schema hierarchy.
     */
    private void addSuperClass(final UserSchemaMismatchCollection.ClassDetails details,
            final UserSchemaClassMismatch mismatch, final SchemaEditCollection edits) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSuperClass");
        }

        // For an added-super-class mismatch, the cause is the user class that was added.
        UserSchemaClass addedClass = (UserSchemaClass)mismatch.getCause();
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Add [{0}] to hierarchy for [{1}]",
                    new Object[] {addedClass, details.getSchemaClass()});
        }

        // A null third argument means no datastore class is pulled up, unlike the paired overload.
        edits.add(new AddSuperClassEdit(details.getSchemaClass().getName(), addedClass.getName(), null));
        // Marked compensated so later rules treat this mismatch as resolved.
        mismatch.setCompensated(true);

        // Inherited fields brought in by the new super class are handled after the hierarchy edit
        // is queued.
        processFieldMismatches(details, addedClass, edits);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSuperClass");
        }
    }

    /**
     * Take a user defined super class and a datastore super class and
     * generate edits to add the super class to the schema hierarchy and
     * pull up the original datastore super class.
     *
     * @param details Class which is to have its schema hierarchy modified.
     * @param addedMismatch Mismatch between the current details class and a
     * a super class that has been added to the schema which should now be the
     * top level class in the hierarchy.
     * @param removedMismatch Mismatch between the current details class and a
     * super class that has been deleted and should now be pushed down to the
     * new super class added to the hierarchy.
     * @param edits Edit collection to append edits to.
     */
    private void addSuperClass(final UserSchemaMismatchCollection.ClassDetails details,
            final UserSchemaClassMismatch addedMismatch,
            final UserSchemaClassMismatch removedMismatch, final SchemaEditCollection edits) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSuperClass");
        }

        UserSchemaClass addedClass = (UserSchemaClass)addedMismatch.getCause();
        DatastoreSchemaClass removedClass =
                (DatastoreSchemaClass)removedMismatch.getCause();
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Adding [{0}] to hierarchy for [{1}] and pulling up [{2}]",
                    new Object[] {addedClass, details.getSchemaClass(), removedClass});
        }
        // Names the removed datastore class as the one to pull up alongside the added super class.
        edits.add(new AddSuperClassEdit(details.getSchemaClass().getName(), addedClass.getName(), removedClass.getName()));
        // Both sides of the pair are resolved by this one edit, so both mismatches are marked.
        removedMismatch.setCompensated(true);
        addedMismatch.setCompensated(true);

        processFieldMismatches(details, addedClass, edits);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSuperClass");
        }
    }

    /**
     * Returns true when the edit's class is usc or any ancestor of usc. Every super class branch
     * is followed, so a class reachable through several parents is visited more than once. A null
     * or empty super class array ends a branch.
     */
    private static boolean isDefinedInBaseClass(final AddInheritedFieldEdit edit, final UserSchemaClass usc) {
        if (usc.getName().equals(edit.getClassName())) {
            return true;
        }

        UserSchemaClass[] superClasses = usc.getSuperClasses();
        if((superClasses == null) || (superClasses.length == 0)) {
            return false;
        }

        boolean retval = false;
        for (int i = 0; i < superClasses.length; i++) {
            retval |= isDefinedInBaseClass(edit, superClasses[i]);
        }

        return retval;
    }

    /**
     * Mirrors isDefinedInBaseClass walking downward: it returns true when the edit's class is usc
     * or any descendant of usc.
     */
    private static boolean isDefinedInDerivedClass(final AddInheritedFieldEdit edit, final UserSchemaClass usc) {
        if (usc.getName().equals(edit.getClassName())) {
            return true;
        }

        UserSchemaClass[] subClasses = usc.getSubClasses();
        if((subClasses == null) || (subClasses.length == 0)) {
            return false;
        }

        boolean retval = false;
        for (int i = 0; i < subClasses.length; i++) {
            retval |= isDefinedInDerivedClass(edit, subClasses[i]);
        }

        return retval;
    }

    /**
     * Check for any field specific problems that need fixing or complemented
     * arising from the super class being added to the hierarchy.
     *
     * @param details Class which is to have its schema hierarchy modified.
     * @param addedClass Super class that is being added to the hierarchy.
     * @param edits Edit collection to append edits to.
     */
    private void processFieldMismatches(final UserSchemaMismatchCollection.ClassDetails details,
            final UserSchemaClass addedClass, final SchemaEditCollection edits) {

        // check for any inherited fields that the datastore class is missing
        UserSchemaClassMismatch[] missingFieldMismatches =
                getMismatches(details.getMismatches(), UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH);
        // Code 10 mismatches carry a user field as their cause. Only inherited fields are handled
        // here; the others are left uncompensated.
        for (int i = 0; i < missingFieldMismatches.length; i++) {
            UserSchemaField missingField =
                    (UserSchemaField)missingFieldMismatches[i].getCause();
            if (missingField.isInherited()) {
                // compensate the mismatch; the inherited field is added by
                // an edit unless an existing one already covers it
                missingFieldMismatches[i].setCompensated(true);

                // Finds existing edits that already add the same field, matched by declaring class
                // name and field name.
                AddInheritedFieldEdit[] addedFields = getAddInheritedFieldEdits(edits,
                        missingField.getDeclaringSchemaClass().getName(), missingField.getName());

                // An existing edit on this class or one of its ancestors already covers the field,
                // so no new edit is added. An edit on a descendant is removed and replaced by the
                // single edit on this class added below. The ancestor test runs first and both
                // tests match the class itself, so an edit on this exact class is always reused,
                // never removed.
                boolean doInsert = true;
                for (int j = 0; j < addedFields.length; j++) {
                    // if the class being added is the derived class or a
                    // class in between the two, there is an existing field
                    // in the hierarchy which must be reused
                    //
                    //               object
                    //                 |
                    //      added ->  base
                    //                 |
                    //               derv           <- existing field here
                    //                 |
                    //            diffBranch
                    if (isDefinedInBaseClass(addedFields[j],
                            addedClass.getModel().getSchemaClass(details.getSchemaClass().getName()))) {
                        doInsert = false;
                    } else if (isDefinedInDerivedClass(addedFields[j],
                            addedClass.getModel().getSchemaClass(details.getSchemaClass().getName()))) {
                        edits.remove(addedFields[j]);
                    }
                }

                if (doInsert) {
                    edits.add(new AddInheritedFieldEdit(details.getSchemaClass().getName(),
                            missingField.getDeclaringSchemaClass().getName(),
                            missingField.getName()));
                }
            }
        }

        // check for any fields where the field domain has changed from one
        // datastore class to another (i.e. super class to derivative)
        Iterator<UserSchemaMismatchCollection.ClassDetails.FieldDetails> iter = details.iterator();
        while (iter.hasNext()) {
            UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetails = iter.next();

            UserSchemaFieldMismatch[] inheritanceMismatches =
                    getMismatches(fieldDetails.getMismatches(), UserSchemaFieldMismatch.FIELD_INHERITANCE_MISMATCH);
            for (int j = 0; j < inheritanceMismatches.length; j++) {
                DatastoreSchemaField inheritedField = inheritanceMismatches[j].getDatastoreField();
                // An attrId update is generated only when the datastore field and the user field
                // name the same declaring class. Other code 16 mismatches stay uncompensated for
                // other rules.
                if (inheritedField.getDeclaringSchemaClass().getName().equals(
                        inheritanceMismatches[j].getUserField().getDeclaringSchemaClass().getName())) {
                    // if two classes are involved in the hierarchy, where
                    // the attrId has changed and we are adding a new super
                    // class, the attrId for the massaged field must be fixed
                    //
                    //      base                 base
                    //       / \      ====>        \
                    //      |  derv                derv
                    //      |   /
                    //    base2 <-- field defined here
                    inheritanceMismatches[j].setCompensated(true);

                    UpdateAttrIdFieldEdit edit = new UpdateAttrIdFieldEdit(details.getSchemaClass().getName(),
                            inheritedField.getDeclaringSchemaClass().getName(), inheritedField.getName());
                    edits.add(edit);
                }
            }
        }
    }

    /**
     * Add the edit that removes a super class from the hierarchy of a class,
     * adjusting any earlier remove super class edits it interacts with.
     *
     * @return An array of class names or an empty string array.
     */
    private String[] createRemoveSuperClassEdit(final SchemaEditCollection edits, final String className, final String superClassName,
            final String pushDownSuperClassName) {
        // Returned unchanged when no earlier edit is found, so callers always get an array, never
        // null.
        String[] stopAtClass = new String[0];

        if (pushDownSuperClassName != null) {
            // pulling up a superclass in the middle of the hierarchy,
            // pushing down the need for any field alterations (renames,
            // deletes) to the next superclass where the missing field is
            // defined:
            //
            //              object              remove
            //                 |               super class
            //      remove -> com.b     =>
            //   sub-class        |           <- correct position for new
            //                 com.c           sub-class "com.b"
            //
            // there may be an existing edit that removes a superclass of
            // 'class A', the skip it over and ensure that edit is run
            // (possibly) with the CUT_OLD_SUPER_CLASS flag set
            //
            //      object                          object
            //        / \                             |
            //       |   \      remove            remove
            //       |   com.a   =>  com.a =>      sub-class 2
            //       | remove          | or         |
            //       \  sub-class 2  com.b         com.b
            //         \ /             |              |
            //          com.b        com.c          com.c
            //           |
            //          com.c
            //           |
            //      remove sub-class 1

            RemoveSuperClassEdit[] oldEdits =
                    getRemoveSuperClassEdit(edits, superClassName, pushDownSuperClassName, null);

            // At most one earlier edit is expected for this pair. More than one is treated as an
            // internal error and aborts with a RuntimeException.
            boolean cutOldSuperClassFromBaseClass = false;

            if (oldEdits.length > 0) {
                if (oldEdits.length != 1) {
                    throw new RuntimeException("internal error: more than the expected number of edits found");
                }

                edits.remove(oldEdits[0]);
                // The earlier edit is swapped for a placeholder that wraps it, and the new edit
                // below carries the cut flag instead.
                edits.add(new PlaceholderSchemaEdit(oldEdits[0]));

                cutOldSuperClassFromBaseClass = true;

                // Existing inherited-field removals for the push-down class are told to stop at
                // className.
                RemoveInheritedFieldEdit[] remFlds = getRemoveInheritedFieldEdits(edits, pushDownSuperClassName);
                for (int i = 0; i < remFlds.length; i++) {
                    remFlds[i].addStopAtClassName(className);
                }
            }

            edits.add(new RemoveSuperClassEdit(className, superClassName, pushDownSuperClassName, cutOldSuperClassFromBaseClass));
        } else {
            // clean up if the superClassName is the name of a superclass with
            // a pulled down superclass in the middle of its hierarchy
            //
            //      object                          object
            //        |                               |
            //       com.a   => remove superclass    com.b
            //        |     =>   +  pulled down        |
            //       com.b     superclass             com.c
            //        |                               |
            //       com.c                           com.d
            //        |                               |
            //       com.d                       remove super
            //                                      class
            //
            // the RemoveSuperClassEdit for com.b cannot be updated at this
            // point as it is associated with the addition of superclass com.a
            //
            // we mark this original edit for replacement, with a null edit, and
            // set the 'cutOldSuperClassFromBaseClass' flag so that this edit
            // is executed even though it is marked as a null edit
            //
            // also mark and fields inherited from a class higher up the
            // hierarchy than this class; this allows the edit to be performed
            // for the appropriate datastore class
            //
            RemoveSuperClassEdit[] oldEdits =
                    getRemoveSuperClassEdit(edits, null, className, superClassName);

            // Every matching earlier edit gets the cut flag, and its class name is returned so
            // callers can stop inherited-field removals there.
            if (oldEdits.length > 0) {
                stopAtClass = new String[oldEdits.length];
                for (int i = 0; i < oldEdits.length; i++) {
                    oldEdits[i].setCutOldSuperClassFromBaseClass();
                    stopAtClass[i] = oldEdits[i].getClassName();

                    // One placeholder wrapping a fresh remove edit is added per earlier edit, in
                    // place of a plain remove edit. With no earlier edit, exactly one plain edit
                    // is added.
                    edits.add(new PlaceholderSchemaEdit(
                                new RemoveSuperClassEdit(className, superClassName, null)));
                }
            } else {
                edits.add(new RemoveSuperClassEdit(className, superClassName, null));
            }
        }

        return stopAtClass;
    }

    /**
     * Remove the orphaned datastore schema class.
     *
     * @param mismatch Mismatch between a user class and an orphaned datastore
     * class.
     * @param edits Edit collection to append edits to.
     */
    private void removeOrphanedClass(final UserSchemaClassMismatch mismatch, final SchemaEditCollection edits) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeOrphanedClass");
        }

        // The cause is the orphaned sub-class. The edit removes the mismatch's datastore class
        // from that sub-class's super classes, so the argument roles differ from removeSuperClass.
        DatastoreSchemaClass removedClass = (DatastoreSchemaClass)mismatch.getCause();
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Removing orphan [{0}] from hierarchy for [{1}]",
                    new Object[] {removedClass, mismatch.getDatastoreClass()});
        }

        // The returned stop list is not used, because no field edits are generated for an orphan.
        createRemoveSuperClassEdit(edits, removedClass.getName(), mismatch.getDatastoreClass().getName(), null);
        mismatch.setCompensated(true);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeOrphanedClass");
        }
    }

    /**
     * Take a datastore super class, where there is no corresponding user
     * defined super class, and only remove the specified super class from the
     * schema hierarchy.
     *
     * @param details Class which is to have its schema hierarchy modified.
     * @param mismatch Mismatch between a class and a super class that has been
     * deleted.
     * @param edits Edit collection to append edits to.
     */
    private void removeSuperClass(final UserSchemaMismatchCollection.ClassDetails details,
            final UserSchemaClassMismatch mismatch, final SchemaEditCollection edits) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeSuperClass");
        }

        DatastoreSchemaClass removedClass = (DatastoreSchemaClass)mismatch.getCause();
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Removing [{0}] from hierarchy for [{1}]",
                    new Object[] {removedClass, details.getSchemaClass()});
        }

        // clean up if the removedClass is the name of a superclass with a
        // pulled down superclass in the middle of its hierarchy
        //
        //      object                          object              object
        //        |                               |                   |
        //       com.a   => remove superclass    com.b               com.c
        //        |     =>   +  pulled down        |         or        |
        //       com.b     superclass             com.c     =>      remove
        //        |                               |                 superclass
        //       com.c                           com.d
        //        |                               |
        //       com.d                       remove superclass
        //
        // the RemoveSuperClassEdit for com.b cannot be updated at this point
        // as it is associated with the addition of superclass com.a
        //
        String[] stopAtClass = createRemoveSuperClassEdit(edits,
                details.getSchemaClass().getName(), removedClass.getName() , null);

        // With no added class, the field checks below walk to the top of the removed class's
        // first-super chain.
        mismatch.setCompensated(true);

        // mark and fields inherited from this class to stop at this class
        processFieldMismatches(details, removedClass, null, edits, stopAtClass);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSuperClass");
        }
    }

    /**
     * Take a datastore super class, where there is a corresponding user
     * defined super class, and remove the specified super class from the
     * schema hierarchy and pull down each field into this user defined super
     * class.
     *
     * @param details Class which is to have its schema hierarchy modified.
     * @param removedMismatch Mismatch between the current details class and a
     * a super class that has been deleted.
     * @param addedMismatch Mismatch between the current details class and a
     * super class that has been added to the schema and should now be the top
     * level class in the hierarchy.
     * @param edits Edit collection to append edits to.
     */
    private void removeSuperClass(final UserSchemaMismatchCollection.ClassDetails details,
            final UserSchemaClassMismatch removedMismatch,
            final UserSchemaClassMismatch addedMismatch, final SchemaEditCollection edits) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeSuperClass");
        }

        DatastoreSchemaClass removedClass = (DatastoreSchemaClass)removedMismatch.getCause();
        UserSchemaClass addedClass = (UserSchemaClass)addedMismatch.getCause();
        if (LOGGING) {
            LOGGER.log(Level.FINER, "Removing [{0}] from hierarchy for [{1}] and pushing down [{2}]",
                    new Object[] {removedClass, details.getSchemaClass(), addedClass});
        }

        // Passing the added class name selects the push-down branch of createRemoveSuperClassEdit.
        String[] stopAtClass = createRemoveSuperClassEdit(edits,
                details.getSchemaClass().getName(), removedClass.getName() , addedClass.getName());

        removedMismatch.setCompensated(true);
        addedMismatch.setCompensated(true);

        // Only fields declared from the removed class up to, but not including, the added class
        // are considered.
        processFieldMismatches(details, removedClass, addedClass, edits, stopAtClass);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSuperClass");
        }
    }

    /**
     * Is the field declared in any of the superclasses between oldSuperClass
     * and the class with name classname? Only the first super class of each
     * class is followed.
     *
     * @param field the field to be checked.
     * @param oldSuperClass the starting reference class to check from.
     * @param classname the name of the class to check up to.
     *
     * @return true if the field was declared in a superclass from
     * oldSuperClass up to, but excluding, classname, false otherwise.
     */
    private static boolean isFieldDeclaredBetween(final DatastoreSchemaField field,
            final DatastoreSchemaClass oldSuperClass, final String classname) {
        // A null classname never matches, so the walk continues to the top of the first-super
        // chain. Example: with first supers D, C, B, A and the field declared in B, (C, "A") gives
        // true. (C, "B") gives false, because B is the stop class and is excluded.
        if (oldSuperClass.getName().equals(classname)) {
            return false;
        }

        if (oldSuperClass.getName().equals(field.getDeclaringSchemaClass().getName())) {
            return true;
        }

        // Only the first super class is followed, so a field reachable only through a second
        // parent is not found.
        DatastoreSchemaClass[] superclasses = oldSuperClass.getSuperClasses();
        if (superclasses.length == 0) {
            return false;
        }

        return isFieldDeclaredBetween(field, superclasses[0], classname);
    }

    /**
     * Check for any field specific problems that need fixing or complemented
     * arising from the super class being deleted from the hierarchy.
     *
     * @param details Class which is to have its schema hierarchy modified.
     * @param removedClass Class to be removed as a super class.
     * @param addedClass Alternative class to substitue in place of the current
     * class as a super class.
     * @param edits Edit collection to append edits to.
     * @param stopAtClass Class names at which removal of inherited fields stops.
     */
    private void processFieldMismatches(final UserSchemaMismatchCollection.ClassDetails details,
            final DatastoreSchemaClass removedClass,
            final UserSchemaClass addedClass, final SchemaEditCollection edits, final String[] stopAtClass) {

        // check for inherited fields that go missing because the class
        // declaring them is removed from the hierarchy

        UserSchemaClassMismatch[] missingFieldMismatches =
                getMismatches(details.getMismatches(), UserSchemaClassMismatch.USER_CLASS_MISSING_FIELD_MISMATCH);
        // Code 9 causes are datastore fields and code 10 causes are user fields. Both lists are
        // read once, before any mismatch is compensated below.
        UserSchemaClassMismatch[] datastoreClassMissingFieldMismatches =
                getMismatches(details.getMismatches(), UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH);

        for (int j = 0; j < missingFieldMismatches.length; j++) {
            DatastoreSchemaField missingField =
                    (DatastoreSchemaField)missingFieldMismatches[j].getCause();
            // Only inherited datastore fields declared in the part of the hierarchy being removed
            // are handled.
            if (missingField.isInherited() &&
                    isFieldDeclaredBetween(missingField, removedClass, (addedClass != null ? addedClass.getName() : null))) {
                // check that there isn't already a push down field for the
                // missing field
                UserSchemaClassMismatch pushedDownFieldMismatch = null;
                for (int i = 0; i < datastoreClassMissingFieldMismatches.length; i++) {
                    UserSchemaField userField =
                            (UserSchemaField)datastoreClassMissingFieldMismatches[i].getCause();
                    // A match is a field with the same name and domain that the user class now
                    // declares itself rather than inherits. Such a field gets a push-down edit
                    // instead of a removal.
                    if (userField.getName().equals(missingField.getName()) &&
                            !userField.isInherited() &&
                            userField.getDomain().getName().equals(missingField.getDomain().getName())) {
                        pushedDownFieldMismatch = datastoreClassMissingFieldMismatches[i];
                        break;
                    }
                }

                if (pushedDownFieldMismatch == null) {
                    // check if there is an existing pullUp edit then we should
                    // not give the user the option to prune
                    RemoveSuperClassEdit[] remSups =
                        getRemoveSuperClassEdit(edits, details.getSchemaClass().getName(), missingField.getDeclaringSchemaClass().getName(), null);

                    // A remove-inherited-field edit is added when no pull-up edit covers the
                    // field, or when a remove-super-class edit for this class and the field's
                    // declaring class already exists.
                    if (!pullUpEditExists(edits, missingField) || (remSups.length > 0)) {
                        edits.add(new RemoveInheritedFieldEdit(details.getSchemaClass().getName(),
                                missingField.getDeclaringSchemaClass().getName(), missingField.getName(), stopAtClass));
                    }
                } else {
                    // The push-down edit resolves both sides, so the user-side mismatch is
                    // compensated as well.
                    edits.add(new PushDownFieldEdit(details.getSchemaClass().getName(),
                            missingField.getDeclaringSchemaClass().getName(), missingField.getName(), true));
                    pushedDownFieldMismatch.setCompensated(true);
                }

                // Compensated in every branch, including when the pull-up check adds no edit.
                missingFieldMismatches[j].setCompensated(true);
            }
        }

        Iterator<UserSchemaMismatchCollection.ClassDetails.FieldDetails> iter = details.iterator();
        while (iter.hasNext()) {
            UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetails = iter.next();

            UserSchemaFieldMismatch[] inheritanceMismatches =
                    getMismatches(fieldDetails.getMismatches(), UserSchemaFieldMismatch.FIELD_INHERITANCE_MISMATCH);
            for (int j = 0; j < inheritanceMismatches.length; j++) {
                DatastoreSchemaField inheritedField = inheritanceMismatches[j].getDatastoreField();
                // The same rule as in the add-path overload applies: only mismatches whose two
                // fields name the same declaring class are compensated.
                if (inheritedField.getDeclaringSchemaClass().getName().equals(
                        inheritanceMismatches[j].getUserField().getDeclaringSchemaClass().getName())) {
                    // if two classes are involved in the hierarchy, where
                    // the attrId has changed, the attrId for the massaged
                    // field must be fixed
                    //
                    //      base                 base
                    //       / \      ====>        \
                    //      |  derv                derv
                    //      |   /
                    //    base2 <-- field defined here
                    inheritanceMismatches[j].setCompensated(true);

                    UpdateAttrIdFieldEdit edit = new UpdateAttrIdFieldEdit(details.getSchemaClass().getName(),
                            inheritedField.getDeclaringSchemaClass().getName(), inheritedField.getName());
                    edits.add(edit);
                }
            }
        }
    }
}
