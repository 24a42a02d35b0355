/*
 * Turns user-schema mismatches into a SchemaEditCollection by running a fixed, ordered chain of
 * rules over each class's mismatches and then over the mismatches of each of its fields. The
 * EVOLVE_USER_SCHEMA bit in options chooses between the datastore-side rule arrays and the
 * user-side ones. A rule runs only while some mismatch in the current group is still
 * uncompensated. Mismatches left uncompensated afterwards are appended to a collection the caller
 * supplies. The class also holds the type names and property keys that edits return from getType
 * and use in getProperties.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

public class SchemaEditFactory {

    /**
     * Bit flags combined into the options argument. Only EVOLVE_USER_SCHEMA is tested in this
     * class; the whole value is passed on to every rule.
     */
    public static final int NO_OPTIONS = 0x0;

    public static final int RENAME_FIELDS_OPTION = 0x2;

    public static final int DROP_INDEXES_OPTION = 0x8;

    public static final int EVOLVE_USER_SCHEMA = 0x10;

    /**
     * Type strings that edits return from getType; for example, RenameFieldEdit returns
     * RENAME_FIELD and ReorderFieldsClassEdit returns UPDATE_REORDER_FIELDS.
     */
    public static final String DEFINE_CLASS = "define-class";

    public static final String DROP_CLASS = "drop-class";

    public static final String RENAME_CLASS = "rename-class";

    public static final String ADD_FIELD = "add-field";

    public static final String ADD_INHERITED_FIELD = "add-inherited-field";

    public static final String RENAME_FIELD = "rename-field";

    public static final String REMOVE_FIELD = "remove-field";

    public static final String REMOVE_INHERITED_FIELD = "remove-inherited-field";

    public static final String ADD_SYNTHETIC_FIELD = "add-synthetic-field";

    public static final String REMOVE_SYNTHETIC_FIELD = "remove-synthetic-field";

    public static final String ADD_SUPER_CLASS = "add-super-class";

    public static final String REMOVE_SUPER_CLASS = "remove-super-class";

    public static final String UPDATE_CLASS_AUX_INFO = "update-class-aux-info";
    
    public static final String UPDATE_REORDER_FIELDS = "update-reorder-fields";

    public static final String UPDATE_FIELD_AUX_INFO = "update-field-aux-info";

    public static final String UPDATE_FIELD_ATTR_ID = "update-field-attr-id";

    public static final String UPDATE_FIELD_INIT_VAL = "update-field-init-val";

    public static final String UPDATE_FIELD_DOMAIN = "update-field-domain";

    public static final String PUSH_DOWN_FIELD = "push-down-field";

    public static final String PULL_UP_FIELD = "pull-up-field";

    public static final String CREATE_INDEX = "create-index";

    public static final String REMOVE_INDEX = "remove-index";

    // Property keys used by schema edits
    public static final String CLASS_PROPERTY = "class";

    public static final String SUPER_CLASS_PROPERTY = "super-class";

    public static final String PULL_UP_SUPER_CLASS_PROPERTY = "pull-up-super-class";

    public static final String PUSH_DOWN_SUPER_CLASS_PROPERTY = "push-down-super-class";

    public static final String DECLARING_CLASS_PROPERTY = "declaring-class";

    public static final String FIELD_PROPERTY = "field";

    public static final String SYNTHETIC_FIELD_PROPERTY = "synthetic-field";

    public static final String AUX_INFO_PROPERTY = "aux-info";

    public static final String INIT_VAL_PROPERTY = "init-val";

    /**
     * In RenameFieldEdit's properties this key holds the new field name, next to CLASS_PROPERTY
     * and FIELD_PROPERTY.
     */
    public static final String NAME_PROPERTY = "name";

    public static final String DOMAIN_PROPERTY = "domain";

    public static final String INDEX_PROPERTY = "index";

    public static final String INDEXED_FIELDS_PROPERTY = "indexed-fields";

    public static final String INDEX_TYPE_PROPERTY = "index-type";

    public static final String DROP_FIELD_INDEX_PROPERTY = "drop-index";

    public static final String KEEP_IN_BASE_CLASS_PROPERTY = "keep-in-base-class";

    public static final String CUT_OLD_SUPERCLASS_FROM_BASECLASS = "cut-old-superclass-from-baseclass";
    
    public static final String STOP_AT = "stop-at";
    
    /**
     * Order matters here. Rules run front to back, and the chain stops as soon as every mismatch
     * of the class is compensated, so a rule that compensates everything leaves nothing for later
     * rules.
     */
    private static final SchemaClassEditRule[] CLASS_RULES = new SchemaClassEditRule[] {
            new DatastoreClassInconsistentFieldOrderMismatchRule(),
            new SuppressSecondaryClassMismatchRule(),
            new AuxInfoClassMismatchRule(),new SuperClassMismatchRule(),
            new UserClassMissingFieldRule(),
            new DatastoreClassMissingFieldRule(),
            new SuppressMissingFieldMismatchRule(),
            new IndexMismatchRule() };

    private static final SchemaFieldEditRule[] FIELD_RULES = new SchemaFieldEditRule[] {
            new SuppressSecondaryFieldMismatchRule(),
            new AuxInfoFieldMismatchRule(),
            new DomainMismatchFieldRule(),
            new InitValFieldMismatchRule(),
            new SyntheticFieldMismatchFieldRule() };

    /**
     * Used in place of CLASS_RULES when options has the 0x10 bit. For example, options 0x12
     * selects these rules, while 0x2 selects CLASS_RULES.
     */
    private static final SchemaClassEditRule[] USER_CLASS_RULES = new SchemaClassEditRule[] {
            new ClassChangedUserSchemaRule(),
            new ClassMissingSuperclassUserSchemaRule(),
            new ClassMissingFieldUserSchemaRule() };

    private static final SchemaFieldEditRule[] USER_FIELD_RULES = new SchemaFieldEditRule[] {
            new DomainMismatchUserFieldRule() };

    /**
     * This is the main method of this class that collects all edits for all mismatches.
     */    
    public static SchemaEditCollection getSchemaEdits(
            final UserSchemaMismatchCollection mismatches,
            final UserSchemaMismatchCollection uncompensatedMismatches,
            final int options,
            final SchemaEditor editor) {
        // The mismatches are stored in the result, so callers can read them back through
        // getMismatches.
        final SchemaEditCollection edits = new SchemaEditCollection(mismatches);
        // For each class, the class rules run first, then the rules for each mismatched field.
        // Only the class rules receive the editor.
        for (final UserSchemaMismatchCollection.ClassDetails classDetail : mismatches) {
            // Add the class edits
            addEdits(edits, classDetail, uncompensatedMismatches, options, editor);            
            // Add the field edits for mismatched fields
            for (final UserSchemaMismatchCollection.ClassDetails.FieldDetails fieldDetail : classDetail) {
                addEdits(edits, fieldDetail, uncompensatedMismatches, options);
            }
        }
        // Placeholder edits are stripped only after every class and field has been processed, so
        // none reach the returned collection.
        edits.removePlaceholders();

        return edits;
    }

    private static void addEdits(final SchemaEditCollection edits,
            final UserSchemaMismatchCollection.ClassDetails details,
            final UserSchemaMismatchCollection uncompensatedMismatches,
            final int options, final SchemaEditor editor) {
        final UserSchemaClassMismatch[] mismatches = details.getMismatches();
        final SchemaClassEditRule[] rules = ((options & EVOLVE_USER_SCHEMA) != 0) ? USER_CLASS_RULES
                : CLASS_RULES;
        // Compensation is checked before each rule, so the remaining rules are skipped once every
        // mismatch is compensated. An empty mismatch array counts as fully compensated, and then
        // no rule runs.
        for (int i = 0; i < rules.length && !isFullyCompensated(mismatches); i++) {
            rules[i].apply(details, edits, options, editor);
        }
        // mark all uncompensated mismatches
        for (final UserSchemaClassMismatch mismatch : mismatches) {
            // The caller's collection must be non-null whenever any mismatch is left
            // uncompensated. Leftovers from every class accumulate in it.
            if (!mismatch.isCompensated()) {
                uncompensatedMismatches.add(mismatch);
            }
        }
    }

    private static void addEdits(final SchemaEditCollection edits,
            final UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            final UserSchemaMismatchCollection uncompensatedMismatches,
            final int options) {
        final UserSchemaFieldMismatch[] mismatches = details.getMismatches();
        // The field chain follows the same selection and stopping rules as the class chain, using
        // the field rule arrays.
        final SchemaFieldEditRule[] rules = ((options & EVOLVE_USER_SCHEMA) != 0) ? USER_FIELD_RULES
                : FIELD_RULES;
        for (int i = 0; i < rules.length && !isFullyCompensated(mismatches); i++) {
            rules[i].apply(details, edits, options);
        }

        // mark all uncompensated mismatches
        for (final UserSchemaFieldMismatch mismatch : mismatches) {
            if (!mismatch.isCompensated()) {
                uncompensatedMismatches.add(mismatch);
            }
        }
    }

    /**
     * Returns false at the first uncompensated entry and true for an empty array.
     */
    private static boolean isFullyCompensated(
            final UserSchemaClassMismatch[] mismatches) {
        for (int j = 0; j < mismatches.length; j++) {
            if (!mismatches[j].isCompensated()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same check as the class overload, applied to field mismatches.
     */
    private static boolean isFullyCompensated(
            final UserSchemaFieldMismatch[] mismatches) {
        for (int j = 0; j < mismatches.length; j++) {
            if (!mismatches[j].isCompensated()) {
                return false;
            }
        }
        return true;
    }
}
