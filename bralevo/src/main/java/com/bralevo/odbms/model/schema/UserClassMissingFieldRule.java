/*
 * Turns mismatches where the datastore class has a field the user class lacks into schema edits,
 * which it adds to the SchemaEditCollection passed in. For each such field it first looks for an
 * inherited user field of the same name to pull up. When the rename option is set, it then looks
 * for the closest-named extra user field with the same domain name. Otherwise it removes the
 * datastore field and the indexes on it. Each mismatch is marked compensated once handled, and
 * push-down edits already in the collection stop a removal or rename, so the outcome depends on
 * edits added before this rule runs.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaIndex;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

import java.util.Iterator;

final class UserClassMissingFieldRule extends AbstractSchemaEditRule
    implements SchemaClassEditRule
{
    /**
     * <p>
     * The string used for logging.
     * </p>
     */
    private final static String LOGNAME =
        UserClassMissingFieldRule.class.getName();

    /**
     * <p>
     * Attempts to compensate missing user schema fields.
     * </p>
     *
     * @param   details The mismatch for which this rule will be applied.
     * @param   edits   The current collection of edits. If any more edits
     *                  need to be performed, they will have to be added to
     *                  this collection.
     * @param   options The bitmapped options used for schema verification.
     *
     * @see UserSchemaMismatchCollection
     * @see SchemaVerifier
     * @see SchemaEditCollection
     */
    public void apply(final UserSchemaMismatchCollection.ClassDetails details,
                      final SchemaEditCollection edits,
                      final int options)
    {
        if (LOGGING)
        {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        } // if

        // The rename search below runs only when this bit is set in options; otherwise a field
        // that is not pulled up is removed, unless a push-down edit covers it.
        final boolean renameFields = ((options & SchemaEditFactory.RENAME_FIELDS_OPTION) != 0);
        final UserSchemaClassMismatch[] mismatches =
            getMismatches(details.getMismatches(), UserSchemaClassMismatch.USER_CLASS_MISSING_FIELD_MISMATCH);

        for (int i = 0; i < mismatches.length; i++)
        {
            final DatastoreSchemaField missingDatastoreField =
                (DatastoreSchemaField) mismatches[i].getCause();

            // Synthetic and aggregate datastore fields are marked compensated and get no edit.
            if (missingDatastoreField.isSyntheticField() ||
                missingDatastoreField.isAggregateField())
            {
                mismatches[i].setCompensated(true);

                continue;
            } // if

            // Inherited datastore fields get no edit and are left uncompensated by this rule.
            if (missingDatastoreField.isInherited())
            {
                continue;
            } // if

            if (LOGGING)
            {
                LOGGER.log(Level.FINEST, "Checking mismatches for [{0}]",
                    missingDatastoreField);
            } // if

            // Candidates are the user fields that the datastore class lacks; this list is fetched
            // again for each missing field.
            final UserSchemaClassMismatch[] extraUserFieldMismatches =
                getMismatches(details.getMismatches(), UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH);

            // These track the best rename candidate. minIndex stays -1 when no candidate
            // qualifies, and that selects removal below.
            int minDistance = Integer.MAX_VALUE;
            int minIndex = -1;

            // Try comparing with extra user fields
            for (int j = 0; (j < extraUserFieldMismatches.length) &&
                (!mismatches[i].isCompensated()); j++)
            {
                final UserSchemaField extraUserField =
                    (UserSchemaField) extraUserFieldMismatches[j].getCause();

                // pull up to superclass (if a superclass is missing this field)
                if (extraUserField.isInherited())
                {
                    // An inherited user field with the same name means a superclass lacks the
                    // field. The loop condition tests isCompensated, so the search ends after the
                    // first such match.
                    if (extraUserField.getName().equals(
                        missingDatastoreField.getName()))
                    {
                        if (LOGGING)
                        {
                            LOGGER.log(Level.FINEST,
                                "Pull field up to superclass [{0}]",
                                extraUserField.getSchemaClass());
                        } // if

                        mismatches[i].setCompensated(true);
                        extraUserFieldMismatches[j].setCompensated(true);
                        edits.add(new PullUpFieldEdit(mismatches[i]
                            .getDatastoreClass().getName(), extraUserField
                            .getDeclaringSchemaClass().getName(),
                            missingDatastoreField.getName()));
                        removeAddFieldEdit(edits, extraUserField);
                    } // if
                } else if (renameFields
                    && extraUserField.getDomain().getName().equals(
                    missingDatastoreField.getDomain().getName()))
                {
                    // find closest match
                    final int stringDistance = StringDistance.compute(
                        extraUserField.getName(),
                        missingDatastoreField.getName());

                    // Strict less-than keeps the earliest candidate on a tie: distances 3, 1, 1
                    // for j = 0, 1, 2 leave minIndex at 1 and minDistance at 1.
                    if (stringDistance < minDistance)
                    {
                        minDistance = stringDistance;
                        minIndex = j;
                    } // if
                } // if
            } // for

            // field not compensated by pull up
            if (!mismatches[i].isCompensated())
            {
                // only when no push down edit was generated for this field
                if (!pushDownEditExists(edits, missingDatastoreField))
                {
                    // no matching user field - remove datastore field
                    if (minIndex == -1)
                    {
                        if (LOGGING)
                        {
                            LOGGER.log(Level.FINEST, "Remove field [{0}]",
                                missingDatastoreField);
                        } // if

                        // The removal names the datastore class, while the rename below names the
                        // user class.
                        edits.add(new RemoveFieldEdit(mismatches[i]
                                .getDatastoreClass().getName(),
                            missingDatastoreField.getName()));
                                
                        // remove indexes using this field
                        removeIndexOnDroppedField(edits, missingDatastoreField, options);
                    } else
                    {
                        final UserSchemaField extraUserField =
                            (UserSchemaField) extraUserFieldMismatches[minIndex]
                                .getCause();

                        if (LOGGING)
                        {
                            LOGGER.log(Level.FINEST, "Rename [{0}] to [{1}]",
                                new Object[]{missingDatastoreField, extraUserField});
                        } // if

                        // The chosen user field's mismatch is marked compensated along with the
                        // datastore field's mismatch.
                        extraUserFieldMismatches[minIndex]
                            .setCompensated(true);
                        edits.add(new RenameFieldEdit(mismatches[i]
                            .getUserClass().getName(),
                            missingDatastoreField.getName(), extraUserField
                            .getName()));
                    } // if
                } // if

                // This runs whether or not an edit was added. A field already covered by a
                // push-down edit is therefore marked compensated with no new edit from this rule.
                mismatches[i].setCompensated(true);
            } // if
        } // for

        if (LOGGING)
        {
            LOGGER.exiting(LOGNAME, "apply");
        } // if
    }

    /**
     * Scans the whole collection and returns true at the first push-down edit whose declaring
     * class name and field name match the field's schema class name and name. It returns false
     * when no edit matches, including when the collection is empty.
     */
    private boolean pushDownEditExists(final SchemaEditCollection edits,
                                       final DatastoreSchemaField field)
    {
        if (LOGGING)
        {
            LOGGER.entering(LOGNAME, "pushDownEditExists", field);
        } // if

        boolean result = false;
        final Iterator<SchemaEdit> iter = edits.iterator();

        while (iter.hasNext())
        {
            final SchemaEdit edit = iter.next();

            // The type check must come before the cast below, since other kinds of edits in the
            // collection are not PushDownFieldEdit instances.
            if (!edit.getType().equals("push-down-field"))
            {
                continue;
            } // if

            final PushDownFieldEdit pushDownEdit = (PushDownFieldEdit) edit;

            if (pushDownEdit.getDeclaringClassName().equals(field.getSchemaClass().getName()) &&
                field.getName().equals(pushDownEdit.getFieldName()))
            {
                result = true;

                break;
            } // if
        } // while

        if (LOGGING)
        {
            LOGGER.exiting(LOGNAME, "pushDownEditExists",
                Boolean.valueOf(result));
        } // if

        return result;
    }
    
    /**
     * Adds one RemoveIndexEdit through addIndexEdit, tagged FIELD_REMOVED, for each index that
     * findIndexesOnField returns for the dropped field.
     */
    private void removeIndexOnDroppedField(final SchemaEditCollection edits,
                                           final DatastoreSchemaField missingField,
                                           final int options) {
        // remove indexes using this field
        final Iterator<DatastoreSchemaIndex> indexesOnFieldIterator = missingField.findIndexesOnField().iterator();

        while (indexesOnFieldIterator.hasNext()) {
            final DatastoreSchemaIndex index = indexesOnFieldIterator.next();
            
            edits.addIndexEdit(new RemoveIndexEdit(index.getIndexName(), index
                    .getIndexedSchemaClass().getName(), index
                    .getQualifiedFieldNames(), index.getIndexType(),
                    AbstractUpdateIndexEdit.UpdateReason.FIELD_REMOVED));

        } // while
    }

} // UserClassMissingFieldRule
