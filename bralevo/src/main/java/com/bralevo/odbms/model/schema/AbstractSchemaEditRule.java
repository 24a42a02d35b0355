/*
 * Base for rules that inspect a class's schema mismatches and then add, remove or look up edits in
 * a SchemaEditCollection. Subclasses override one of the two apply overloads; the editor-taking
 * form forwards to the three-argument form, which does nothing by default. The static helpers
 * filter mismatches by code and skip compensated ones. Other helpers scan the edit collection by
 * the string each edit returns from getType and then cast to the matching edit class. Those
 * strings must therefore stay in step with each edit's getType, such as "add-field" in
 * AddFieldEdit.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.AbstractSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaFieldImpl;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaMismatch;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class AbstractSchemaEditRule {

    final static boolean LOGGING = PackageHelper.isLogging();

    final static Logger LOGGER = PackageHelper.getLogger();


    public String toString() {
        return getClass().getName();
    }

    /**
     * A rule that does not need the editor can override only the three-argument form, because this
     * default drops the editor and forwards.
     */
    public void apply(UserSchemaMismatchCollection.ClassDetails details, SchemaEditCollection edits,
        int options, SchemaEditor editor) {
        apply(details, edits, options);
    }

    public void apply(UserSchemaMismatchCollection.ClassDetails details, SchemaEditCollection edits,
        int options) {}

    /**
     * Always returns a fresh array. An empty input, or one where every mismatch is compensated or
     * has another code, gives an empty array.
     */
    static UserSchemaClassMismatch[] getMismatches(
        UserSchemaClassMismatch[] mismatches, int code) {
        List result = findMismatches(mismatches, code);
        return (UserSchemaClassMismatch[]) result
            .toArray(new UserSchemaClassMismatch[result.size()]);
    }

    UserSchemaFieldMismatch[] getMismatches(UserSchemaFieldMismatch[] mismatches, int code) {
        List result = findMismatches(mismatches, code);
        return (UserSchemaFieldMismatch[]) result
            .toArray(new UserSchemaFieldMismatch[result.size()]);
    }

    /**
     * Compensated mismatches are left out whatever their code, and the input order is kept.
     */
    private static List findMismatches(SchemaMismatch[] mismatches, int code) {
        List result = new ArrayList();
        for (int i = 0; i < mismatches.length; i++) {
            if (!mismatches[i].isCompensated()) {
                if (mismatches[i].getCode() == code)
                    result.add(mismatches[i]);
            }
        }
        return result;
    }

    /**
     * Removes every matching remove-inherited-field edit, unlike the two methods below, which stop
     * after the first match. A match needs both the declaring class name and the field name to
     * equal those of the given datastore field.
     */
    protected void removeRemoveInheritedFieldEdit(
        SchemaEditCollection edits, DatastoreSchemaField field) {
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("remove-inherited-field")) {
                RemoveInheritedFieldEdit removeFieldEdit =
                    (RemoveInheritedFieldEdit) edit;
                if (removeFieldEdit.getDeclaringClassName().equals(
                    field.getDeclaringSchemaClass().getName()) && field
                    .getName().equals(removeFieldEdit.getFieldName())) {
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Removing edit [{0}]", edit);
                    iter.remove();
                }
            }
        }
    }

    /**
     * Compares the edit's class name with the field's declaring class and stops at the first hit,
     * so a second edit for the same field would remain.
     */
    protected void removeRemoveFieldEdit(
        SchemaEditCollection edits, DatastoreSchemaField field) {
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("remove-field")) {
                RemoveFieldEdit removeFieldEdit =
                    (RemoveFieldEdit) edit;
                if (removeFieldEdit.getClassName().equals(
                    field.getDeclaringSchemaClass().getName()) && field
                    .getName().equals(removeFieldEdit.getFieldName())) {
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Removing edit [{0}]", edit);
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Runs the same scan for add-field edits, keyed by a user field's declaring class and name,
     * and removes only the first match.
     */
    protected static void removeAddFieldEdit(
        SchemaEditCollection edits, UserSchemaField field) {
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("add-field")) {
                AddFieldEdit addFieldEdit =
                    (AddFieldEdit) edit;
                if (addFieldEdit.getClassName().equals(
                    field.getDeclaringSchemaClass().getName()) && field
                    .getName().equals(addFieldEdit.getFieldName())) {
                    if (LOGGING)
                        LOGGER.log(Level.FINEST, "Removing edit [{0}]", edit);
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Collects, in collection order, every remove-inherited-field edit whose declaring class is
     * className. If none is found, the result is an empty array.
     */
    protected static RemoveInheritedFieldEdit[] getRemoveInheritedFieldEdits(
        SchemaEditCollection edits, String className) {
        ArrayList list = new ArrayList();
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("remove-inherited-field")) {
                RemoveInheritedFieldEdit removeField =
                    (RemoveInheritedFieldEdit) edit;
                if (removeField.getDeclaringClassName().equals(
                    className))
                    list.add(removeField);
            }
        }
        return (RemoveInheritedFieldEdit[]) list
            .toArray(new RemoveInheritedFieldEdit[list.size()]);
    }

    /**
     * Both the declaring class and the field name must match. Several edits can qualify, so an
     * array is returned.
     */
    protected static AddInheritedFieldEdit[] getAddInheritedFieldEdits(
        SchemaEditCollection edits, String className, String fieldName) {
        ArrayList list = new ArrayList();
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("add-inherited-field")) {
                AddInheritedFieldEdit addField =
                    (AddInheritedFieldEdit) edit;
                if (addField.getDeclaringClassName().equals(className))
                    if (addField.getFieldName().equals(fieldName))
                        list.add(addField);
            }
        }
        return (AddInheritedFieldEdit[]) list
            .toArray(new AddInheritedFieldEdit[list.size()]);
    }

    /**
     * Placeholder edits of type remove-super-class are unwrapped, so callers get the
     * RemoveSuperClassEdit they hold rather than the placeholder. A null className matches any
     * class, while superClassName must match exactly.
     */
    protected static RemoveSuperClassEdit[] getRemoveSuperClassEdit(
        SchemaEditCollection edits, String className, String superClassName,
        String pushDownSuperClassName) {
        ArrayList found = new ArrayList();
        for (Iterator iter = edits.iterator(); iter.hasNext();) {
            SchemaEdit edit = (SchemaEdit) iter.next();
            if (edit.getType().equals("remove-super-class")) {
                RemoveSuperClassEdit removeSuperClassEdit;
                if (edit instanceof PlaceholderSchemaEdit) {
                    removeSuperClassEdit =
                        (RemoveSuperClassEdit) ((PlaceholderSchemaEdit) edit)
                            .getEdit();
                }
                else
                    removeSuperClassEdit =
                        (RemoveSuperClassEdit) edit;
                if ((className == null || removeSuperClassEdit
                    .getClassName().equals(className))
                    && removeSuperClassEdit.getSuperClassName()
                        .equals(superClassName))
                    if ((pushDownSuperClassName == null && removeSuperClassEdit
                        .getPushDownSuperClassName() == null)
                        || (pushDownSuperClassName != null && pushDownSuperClassName
                            .equals(removeSuperClassEdit
                                .getPushDownSuperClassName())))
                        found.add(removeSuperClassEdit);
            }
        }
        return (RemoveSuperClassEdit[]) found
            .toArray(new RemoveSuperClassEdit[found.size()]);
    }

    /**
     * Find out if there already is a pull up edit for the given field.
     * 
     * @param edits
     * @param field
     * @return true if pull up edit found, false otherwise
     */
    protected boolean pullUpEditExists(SchemaEditCollection edits, UserSchemaField field) {
        boolean result = false;
        for (Iterator i = edits.iterator(); i.hasNext();) {
            SchemaEdit edit = (SchemaEdit) i.next();
            if (edit.getType().equals("pull-up-field")) {
                PullUpFieldEdit pullUpEdit = (PullUpFieldEdit) edit;
                // The user field's schema class is compared with the edit's declaring class name,
                // and the field names must match as well.
                if (pullUpEdit.getDeclaringClassName().equals(field.getSchemaClass().getName())
                    && field.getName().equals(pullUpEdit.getFieldName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Find out if there already is a pull up edit for the base field of the
     * given datastore field.
     */
    protected boolean pullUpEditExists(SchemaEditCollection edits, DatastoreSchemaField field) {
        // The cast requires the field to be a DatastoreSchemaFieldImpl. The check then uses the
        // base field's class and name and compares them with the edit's class name, not its
        // declaring class name as the overload above does.
        AbstractSchemaField oldBaseField = ((DatastoreSchemaFieldImpl)field).getBaseField();
        
        boolean result = false;
        for (Iterator i = edits.iterator(); i.hasNext();) {
            SchemaEdit edit = (SchemaEdit) i.next();
            if (edit.getType().equals("pull-up-field")) {
                PullUpFieldEdit pullUpEdit = (PullUpFieldEdit) edit;
                if (pullUpEdit.getClassName().equals(oldBaseField.getSchemaClass().getName())
                    && oldBaseField.getName().equals(pullUpEdit.getFieldName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
