/*
 * Edit that asks the editor to reorder the inherited fields of one datastore class. It carries
 * only the class name, and its ordering of 0 puts it ahead of edits with higher keys, such as a
 * rename at 17.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Properties;

/**
 * SchemaEdit implementation that is used to adjust the ordering of inherited fields
 * to be consistent wrt. the base class.
 */
public final class ReorderFieldsClassEdit extends AbstractSchemaEdit {

    /**
     * @param className name of the SchemaClass where inherited fields must be
     * reordered
     */
    public ReorderFieldsClassEdit(final String className) {
        _className = className;
    }

    /**
     * With 0, this edit sorts ahead of any edit whose getOrdering value is positive when
     * getOrderedEdits sorts the collection.
     */
    protected int getOrdering() {
        return 0;
    }

    public void apply(final UserSchemaModel uModel,
            final DatastoreSchemaModel pModel) {
        final DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
        _editor.reorderInheritedFields(pClass);
    }

    /**
     * The properties hold a single MSG text naming the affected class. No constructor here reads
     * them back, so they describe the edit but cannot rebuild it.
     */
    public Properties getProperties() {
        final Properties props = new Properties();
        props
                .put(
                        "MSG",
                        "The ordering of inherited fields is inconsistent wrt. the base class, a schema evolve step is necessary to adjust the ordering. The following class is affected: "
                                + _className);
        return props;
    }

    public String getType() {
        return SchemaEditFactory.UPDATE_REORDER_FIELDS;
    }

    /**
     * Identity is the class name alone, so the collection's set keeps at most one reorder edit per
     * class.
     */
    public int hashCode() {
        return _className.hashCode();
    }

    public boolean equals(Object that) {
        if (that instanceof ReorderFieldsClassEdit) {
            final ReorderFieldsClassEdit another = (ReorderFieldsClassEdit) that;
            return _className.equals(another._className);
        } else {
            return false;
        }
    }
}
