/*
 * Gathers the schema edits produced for a set of mismatches into one set of unique edits. It also
 * records which classes are to be defined or dropped and whether schema or index evolution is
 * needed. Callers add plain edits, index edits, and undefined or dropped classes. Placeholder
 * edits can sit in the set until removePlaceholders strips them. Consumers read the flags, iterate
 * the edits, or call getOrderedEdits to sort them by each edit's ordering key and then by the
 * class's inheritance depth in a user model. The mismatch collection passed at construction is
 * only stored and returned.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.InsertionOrderHashSet;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;
import com.bralevo.odbms.model.UserSchemaModel;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class SchemaEditCollection implements Iterable<SchemaEdit> {

    /**
     * Every edit added by any method ends up here. The edit classes' equals and hashCode decide
     * what counts as a duplicate.
     */
    private final Set<SchemaEdit> _edits = new InsertionOrderHashSet<SchemaEdit>();

    private final UserSchemaMismatchCollection _mismatches;

    /**
     * Names of classes that got a DefineClassEdit. The set stops the same class from being defined
     * twice, and isDefinitionRequired is derived from it.
     */
    private final Set<String> _undefinedClasses = new HashSet<String>();

    /**
     * Names that already have a DropClassEdit, so a repeated name is rejected.
     */
    private final Set<String> _droppedClasses = new HashSet<String>();

    /**
     * Set only by add and addAll. Index edits and undefined or dropped classes do not touch it.
     */
    private boolean _schemaEvolutionRequired;

    private boolean _indexDefinitionRequired;

    private boolean _indexEvolutionRequired;

    private boolean _indexesModified;

    public SchemaEditCollection() {
        _mismatches = null;
    }

    public SchemaEditCollection(final UserSchemaMismatchCollection mismatches) {
        _mismatches = mismatches;
    }

    /**
     * Adds a define edit for each class not yet recorded as undefined, plus
     * field edits for its non-synthetic, non-aggregate fields. Inherited
     * fields are added only when their declaring class is not among the
     * given classes.
     * @param classes the classes to define
     */
    public void addUndefinedClasses(final Set<UserSchemaClass> classes) {
        if (classes == null) {
            return;
        }
        // Copy used for membership tests, so an inherited field whose declaring class is defined
        // in the same call is skipped. For example, when A and its subclass B are passed together,
        // B's field inherited from A gets no AddInheritedFieldEdit.
        final HashSet<UserSchemaClass> allNewClasses = new HashSet<UserSchemaClass>();
        allNewClasses.addAll(classes);
        for (final UserSchemaClass usc : classes) {
            final String name = usc.getName();
            // Set.add returns false for a name already recorded, so a later call with the same
            // class adds no edits at all.
            if (_undefinedClasses.add(name)) {
                _edits.add(new DefineClassEdit(name));
                for (final UserSchemaField fld : usc.getAllFields()) {
                    if (fld.isSyntheticField() || fld.isAggregateField()) {
                        continue;
                    } else if (fld.isInherited()) {
                        if (!allNewClasses.contains(fld
                                .getDeclaringSchemaClass())) {
                            _edits.add(new AddInheritedFieldEdit(name, fld
                                    .getDeclaringSchemaClass().getName(), fld
                                    .getName()));
                        }
                    } else {
                        _edits.add(new AddFieldEdit(name, fld.getName()));
                    }
                }
            }
        }
    }

    public boolean addDroppedClass(final String name) {
        if (name == null) {
            return false;
        }
        if (_droppedClasses.add(name)) {
            _edits.add(new DropClassEdit(name));
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null edit is ignored and leaves the flag alone. Any other edit sets the evolution flag,
     * even a duplicate that the set rejects.
     */
    public boolean add(final SchemaEdit edit) {
        if (edit == null) {
            return false;
        }
        _schemaEvolutionRequired = true;
        return _edits.add(edit);
    }

    /**
     * The edit must be an AbstractUpdateIndexEdit, or the cast fails. A duplicate changes neither
     * the flags nor the set. A NEW reason sets the definition flag and REDEFINED sets the
     * evolution flag. Any new index edit marks indexes as modified, but none of them sets the
     * schema evolution flag.
     */
    public void addIndexEdit(final SchemaEdit edit) {
        if (!_edits.contains(edit)) {
            final AbstractUpdateIndexEdit.UpdateReason reason = ((AbstractUpdateIndexEdit) edit)
                    .getUpdateReason();
            if (reason == AbstractUpdateIndexEdit.UpdateReason.NEW) {
                _indexDefinitionRequired = true;
            } else if (reason == AbstractUpdateIndexEdit.UpdateReason.REDEFINED) {
                _indexEvolutionRequired = true;
            }
            _indexesModified = true;
            _edits.add(edit);
        }
    }

    public void remove(final SchemaEdit edit) {
        _edits.remove(edit);
    }

    /**
     * Removes through the iterator so the set is not changed behind an open iteration.
     * getSchemaEdits calls this once all rules have run.
     */
    public void removePlaceholders() {
        final Iterator<SchemaEdit> iter = _edits.iterator();
        while (iter.hasNext()) {
            final SchemaEdit o = iter.next();
            if (o instanceof PlaceholderSchemaEdit) {
                iter.remove();
            }
        }
    }

    /**
     * The flag is set before the loop, so it is set even when the other collection is empty. Each
     * edit goes through add, while the other collection's undefined and dropped class names are
     * not copied.
     */
    public boolean addAll(SchemaEditCollection edits) {
        if (edits == null) {
            return false;
        }
        _schemaEvolutionRequired = true;
        final Iterator<SchemaEdit> i = edits._edits.iterator();
        while (i.hasNext()) {
            add(i.next());
        }
        return true;
    }

    public boolean isIndexEvolutionRequiered() {
        return _indexEvolutionRequired;
    }

    public boolean isIndexDefinitionRequired() {
        return _indexDefinitionRequired;
    }

    /**
     * Derived from the undefined-class names rather than from a stored flag.
     */
    public boolean isDefinitionRequired() {
        return getUndefinedClasses().length > 0;
    }

    public boolean isEvolutionRequired() {
        return _schemaEvolutionRequired;
    }

    public boolean hasModifiedIndexes() {
        return _indexesModified;
    }

    public Iterator<SchemaEdit> iterator() {
        return _edits.iterator();
    }

    /**
     * Returns a new array, so changing it does not change the collection.
     */
    public SchemaEdit[] getEdits() {
        final List<SchemaEdit> al = new ArrayList<SchemaEdit>();
        al.addAll(_edits);
        return al.toArray(new SchemaEdit[al.size()]);
    }

    /**
     * Sorts a copy by getOrdering, lowest first; every edit must be an AbstractSchemaEdit. Ties
     * with no model stay equal. If neither class is in the model, ties go by class name. If both
     * are, the shallower inheritance depth comes first, for example depth 1 before depth 3. If
     * only one class is in the model, the edit whose class is missing comes first.
     */
    public SchemaEdit[] getOrderedEdits(final UserSchemaModel model) {
        final List<SchemaEdit> edits = new ArrayList<SchemaEdit>(_edits);
        final Comparator<SchemaEdit> comparator = new Comparator<SchemaEdit>() {
            public int compare(final SchemaEdit lhs, final SchemaEdit rhs) {
                if (lhs == rhs) {
                    return 0;
                }
                final AbstractSchemaEdit lhsEdit = (AbstractSchemaEdit) lhs;
                final AbstractSchemaEdit rhsEdit = (AbstractSchemaEdit) rhs;
                if (lhsEdit.getOrdering() < rhsEdit.getOrdering()) {
                    return -1;
                } else if (lhsEdit.getOrdering() > rhsEdit.getOrdering()) {
                    return 1;
                } else if (model == null) {
                    return 0;
                } else {
                    final UserSchemaClass lhsClass = model
                            .getSchemaClass(lhsEdit.getClassName());
                    final UserSchemaClass rhsClass = model
                            .getSchemaClass(rhsEdit.getClassName());
                    if (lhsClass == null && rhsClass == null) {
                        return lhsEdit.getClassName().compareTo(
                                rhsEdit.getClassName());
                    } else if (lhsClass == rhsClass) {
                        // Covers two edits whose class names resolve to the same class object.
                        // Collections.sort is stable, so equal edits keep their relative order
                        // from the set.
                        return 0;
                    } else if (lhsClass != null && rhsClass != null) {
                        return lhsClass.getInheritanceDepth()
                                - rhsClass.getInheritanceDepth();
                    } else if (rhsClass == null) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            }
        };
        Collections.sort(edits, comparator);
        return edits.toArray(new SchemaEdit[edits.size()]);
    }

    public String[] getUndefinedClasses() {
        return _undefinedClasses.toArray(new String[_undefinedClasses.size()]);
    }

    public String[] getDroppedClasses() {
        return _droppedClasses.toArray(new String[_droppedClasses.size()]);
    }

    public int size() {
        return _edits.size();
    }

    public UserSchemaMismatchCollection getMismatches() {
        return _mismatches;
    }

    public void print(PrintStream out) {
        for (final SchemaEdit edit : _edits) {
            out.println(edit);
        }
    }

    /**
     * Produces text like undefined={A,B}, dropped={C}, edits={[e1][e2]}. The names in the two
     * HashSets appear in no defined order.
     */
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        Iterator<String> iter = _undefinedClasses.iterator();
        buffer.append("undefined={");
        while (iter.hasNext()) {
            buffer.append(iter.next());
            if (iter.hasNext()) {
                buffer.append(',');
            }
        }
        iter = _droppedClasses.iterator();
        buffer.append("}, dropped={");
        while (iter.hasNext()) {
            buffer.append(iter.next());
            if (iter.hasNext()) {
                buffer.append(',');
            }
        }
        buffer.append("}, edits={");
        for (SchemaEdit edit : _edits) {
            buffer.append('[');
            buffer.append(edit);
            buffer.append(']');
        }
        buffer.append('}');
        return buffer.toString();
    }
}
