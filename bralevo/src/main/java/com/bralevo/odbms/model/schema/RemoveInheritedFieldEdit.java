package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Remove a field inherited by another class.
 * XML Example: <pre>
 * &lt;remove-inherited-field
 *   class="com.xyz.Employee"
 *   declaring-class="com.xyz.BaseObject"
 *   field="modified"
 * /&gt;
 * </pre>
 *
 * @see PackageHelper
 */
public final class RemoveInheritedFieldEdit extends AbstractSchemaEdit {

    private static final String LOGNAME = RemoveInheritedFieldEdit.class.getName();

    /**
     * equals and hashCode dereference the three names, so none of them may be null.
     */
    private final String _declaringClassName;
    private final String _fieldName;

    /**
     * set of classes for which the field shall NOT be removed from (referenced by class name)
     */
    private final Set<String> _stopAtClassNames = new HashSet<String>();

    /**
     * Create an edit to remove an inherited field of a class.
     *
     * @param className          Name of the class which inherits field
     * @param declaringClassName Name of the class declaring the field
     * @param fieldName          Name of the superclass field to remove
     * @param stopAtClassNames   array of classnames (full qualified, referenced by class name) for which the field shall NOT be removed
     */
    public RemoveInheritedFieldEdit(String className, String declaringClassName, String fieldName, String[] stopAtClassNames) {
        _className = className;
        _declaringClassName = declaringClassName;
        _fieldName = fieldName;
        // A null array means no stop-at classes; duplicate names collapse in the set.
        if (stopAtClassNames != null) {
            for (int i = 0; i < stopAtClassNames.length; i++) {
                this._stopAtClassNames.add(stopAtClassNames[i]);
            }
        }
    }

    /**
     * Create an edit to remove an inherited field of a class using the
     * value of properties returned from {@link #getProperties}.
     * You must use this constructor to create edits from XML.
     *
     * @throws SchemaException
     * @see PackageHelper
     */
    public RemoveInheritedFieldEdit(Properties properties) {
        _className = properties.getProperty("class");
        _declaringClassName = properties.getProperty("declaring-class");
        _fieldName = properties.getProperty("field");
        String stopAtProperty = properties.getProperty("stop-at");
        // "stop-at" is only written when there are stop-at classes
        if (stopAtProperty != null) {
            // StringTokenizer skips empty tokens but does not trim them: "a.X,,b.Y" gives two
            // names, while "a.X, b.Y" keeps the leading space in " b.Y".
            StringTokenizer tokenizer = new StringTokenizer(stopAtProperty, ",");
            while (tokenizer.hasMoreTokens()) {
                _stopAtClassNames.add(tokenizer.nextToken());
            }
        }
        // stop-at is optional; only the three names are required.
        if (_className == null || _declaringClassName == null || _fieldName == null) {
            throw PackageHelper.logException(LOGNAME, "RemoveFieldEdit", new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES", new Object[]{getType()}));
        }
    }

    /**
     * Return the type identifier for this edit that matches the
     * identifier in the mapping file.
     */
    @Override
    public String getType() {
        return "remove-inherited-field";
    }

    public String getFieldName() {
        return _fieldName;
    }

    /**
     * @return Name of the class declaring the field
     */
    public String getDeclaringClassName() {
        return _declaringClassName;
    }

    /**
     * add a classname to the set of classes for which the field shall NOT be removed.
     * Null is ignored.
     *
     * @param className the classname of the class where the removal of the field shall stop
     */
    public void addStopAtClassName(String className) {
        if (className != null) {
            this._stopAtClassNames.add(className);
        }
    }

    /**
     * Return the properties that define this edit.
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("class", _className);
        properties.put("declaring-class", _declaringClassName);
        properties.put("field", _fieldName);
        // Left out when the set is empty, which matches the constructor reading a missing stop-at
        // as no classes.
        if (_stopAtClassNames.size() != 0) {
            //we need a deterministic output, so sort the names before writing it
            List<String> sortList = new ArrayList<String>();
            sortList.addAll(this._stopAtClassNames);
            Collections.sort(sortList);

            String stopAt = "";
            for (int i = 0; i < sortList.size(); i++) {
                stopAt += sortList.get(i) + ",";
            }
            // Example: {"b.Y", "a.X"} sorts to "a.X,b.Y,", and the substring drops the trailing
            // comma to give "a.X,b.Y". The set is non-empty here, so the length is at least 2.
            properties.put("stop-at", stopAt.substring(0, stopAt.length() - 1));
        }
        return properties;
    }

    /**
     * Apply this edit to schema the specified model.  The model is
     * changed, and the corresponding datastore changes are made.
     *
     * @param uModel the user model
     */
    @Override
    public void apply(UserSchemaModel uModel, DatastoreSchemaModel pModel) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", new Object[]{_className, _declaringClassName, _fieldName});
        }

        // The field is looked up on the declaring class first; if that class does not declare it,
        // the edit does nothing.
        DatastoreSchemaClass pDeclaringClass = getSchemaClass(pModel, _declaringClassName);
        DatastoreSchemaField pInheritedField = pDeclaringClass.getDeclaredField(_fieldName);
        // Returning early here also skips the exiting log call below.
        if (pInheritedField == null) {
            // Field is not declared by the declaring class; nothing to remove.
            return;
        } else {
            // Remove the inherited field from the class
            DatastoreSchemaClass pClass = getSchemaClass(pModel, _className);
            // The lookup uses the qualified name taken from the declaring class's field, not
            // _fieldName.
            DatastoreSchemaField pField = pClass.getField(pInheritedField.getQualifiedName());
            if (pField == null) {
                throw PackageHelper.logException(LOGNAME, "apply", new SchemaException("FIELD_NOT_FOUND", new Object[]{pInheritedField.toString(), pClass.toString(), pModel.getDatastoreInfo().toString()}));
            }
            // The stop-at set is handed to the editor, which carries out the removal across
            // classes.
            _editor.removeFieldFromClass(pClass, pField, _stopAtClassNames);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    //
    // For collections, sets, and use by HashMap.
    //

    @Override
    public int hashCode() {
        // The stop-at set is left out of the hash; this stays consistent with equals, because
        // equal edits share the three names. As XOR, equal class and declaring-class names cancel
        // out.
        return _className.hashCode() ^ _fieldName.hashCode() ^ _declaringClassName.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that instanceof RemoveInheritedFieldEdit) {
            RemoveInheritedFieldEdit another = (RemoveInheritedFieldEdit) that;
            return _className.equals(another._className) &&
                             _declaringClassName.equals(another._declaringClassName) &&
                             _fieldName.equals(another._fieldName) &&
                             _stopAtClassNames.equals(another._stopAtClassNames);
        }
        return false;
    }

    @Override
    protected int getOrdering() {
        // Rank of this edit type among the other edits' getOrdering values.
        return 4;
    }
}
