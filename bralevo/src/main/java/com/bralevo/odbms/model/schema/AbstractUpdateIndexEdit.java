/*
 * Common state and serialization for edits that update an index on one datastore class. The state
 * is an optional index name, the ordered indexed field names, an index type and an optional update
 * reason. getProperties writes these under the keys index, class, indexed-fields and index-type,
 * and the Properties constructor reads the same keys back. In that text, "null" stands for an
 * unnamed index and the field list is comma-joined. Subclasses supply getType and getLogName.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.SchemaIndexType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractUpdateIndexEdit extends AbstractSchemaEdit {

    /**
     * null for unnamed edits
     */
    protected final String _indexName;

    protected final String[] _fieldNames;

    protected final SchemaIndexType _type;
    
    /**
     * Null when the edit is built from properties or by the four-argument constructor.
     */
    protected UpdateReason _updateReason;

    /**
     * The properties constructor calls this before any subclass field is set, so a subclass must
     * answer it without relying on its own state.
     */
    public abstract String getLogName();

    /**
     * Shorthand that leaves the update reason null.
     */
    protected AbstractUpdateIndexEdit(String indexName, String className,
        String[] fieldNames, SchemaIndexType type) {
        this(indexName, className, fieldNames, type, null);
    }

    /**
     * Creates a new instance.
     * 
     * @param className
     *            the name of the datastore class this covers
     */
    protected AbstractUpdateIndexEdit(String indexName, String className,
        String fieldNames[], SchemaIndexType type, UpdateReason updateReason) {
        // These checks run only when assertions are enabled; otherwise a null class or an empty
        // field list passes through.
        assert className != null;

        assert(fieldNames != null && fieldNames.length > 0);

        _indexName = indexName;
        _className = className;
        _fieldNames = fieldNames;
        _type = type;
        _updateReason = updateReason;
    }

    /**
     * Rebuilds an edit from getProperties output. The literal "null" under "index" becomes a null
     * name, and a null class is rejected below. The update reason stays null.
     */
    protected AbstractUpdateIndexEdit(Properties properties) {
        assert !(properties == null);
        String propertyString = properties.getProperty("index");
        // A missing index key fails here with a NullPointerException, before the validation below.
        _indexName = propertyString.equals("null") ? null : propertyString;
        _className = properties.getProperty("class");
        _fieldNames = parseFieldNames(properties
                .getProperty("indexed-fields"));
        _type = SchemaIndexType.toIndexType(properties.getProperty("index-type"));

        // parseFieldNames never returns an empty array, so only the null check can trigger here.
        if (_className == null
                || _fieldNames.length == 0) {
            throw PackageHelper.logException(getLogName(), "AddIndexEdit",
                    new SchemaException("INVALID_SCHEMA_EDIT_PROPERTIES",
                            new Object[] { getType() }));
        }
    }
    
    public UpdateReason getUpdateReason() {
        return _updateReason;
    }

    /**
     * Field names are joined with commas, so {"a","b"} becomes "a,b". A field name that itself
     * contains a comma would be split apart when read back.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        // Assemble comma-separated list of indexed fields.
        String fields = _fieldNames.length > 0 ? _fieldNames[0] : "";
        for (int i = 1; i < _fieldNames.length; i++) {
            fields += "," + _fieldNames[i];
        }
        properties.put("index", _indexName != null ? _indexName : "null");
        properties.put("class", _className);
        properties.put("indexed-fields", fields);
        properties.put("index-type", _type.toString());
        return properties;
    }

    protected String getIndexName() {
        return _indexName;
    }

    protected String[] getFieldNames() {
        return _fieldNames;
    }

    protected SchemaIndexType getIndexType() {
        return _type;
    }

    /**
     * Edits are equal if they have the same edit type, index name, index type,
     * indexed fields and indexed class.
     */
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that instanceof AbstractUpdateIndexEdit) {
            AbstractUpdateIndexEdit another = (AbstractUpdateIndexEdit) that;
            boolean equal = true;

            // Check edit type
            if (!getType().equals(another.getType())) {
                equal = false;
            }
            // Check index name
            else if (_indexName == null) {
                if (another.getIndexName() != null) {
                    equal = false;
                }
            }
            else {
                if (!_indexName.equals(another.getIndexName())) {
                    equal = false;
                }
            }
            // Check index type
            if (equal) {
                if (!_type.equals(another.getIndexType())) {
                    equal = false;
                }
                // Check indexed fields
                else if (_fieldNames.length == another.getFieldNames().length) {
                    for (int i = 0; i < _fieldNames.length; i++) {
                        if (!_fieldNames[i].equals(another.getFieldNames()[i])) {
                            equal = false;
                            break;
                        }
                    }
                }
                else {
                    equal = false;
                }
            }

            // Check the indexed class
            if (equal) {
                if (!_className.equals(another._className))
                    equal = false;
            }
            return equal;
        }
        return false;
    }

    /**
     * Splits on commas. The search starts at pos + 1, and once past the start lastPos skips over
     * the comma. "a,b,c" gives a, b and c, while "" gives one empty name.
     */
    private String[] parseFieldNames(String valueString) {
        List list = new ArrayList();
        int pos = 0;
        while (pos != -1) {
            int lastPos = pos;
            if (lastPos > 0) {
                lastPos++;
            }
            pos = valueString.indexOf(",", pos + 1);
            if (pos != -1)
                list.add(valueString.substring(lastPos, pos));
            else
                list.add(valueString.substring(lastPos));
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    public int hashCode() {
        // The conditional takes the whole sum as its else branch. A named edit hashes to its
        // name's hash alone, and an unnamed one to the field count plus the type's hash. Equal
        // edits share all of these, so they hash alike.
        return _indexName != null ? _indexName.hashCode() : 0
                + _fieldNames.length + _type.hashCode();
    }
    
    /**
     * A fixed set of four reason values. The private constructors prevent other instances from
     * being created outside AbstractUpdateIndexEdit.
     */
    public static class UpdateReason {
        
        public static UpdateReason NEW = new UpdateReason(1);
        public static UpdateReason REDEFINED = new UpdateReason(2);
        public static UpdateReason FIELD_REMOVED = new UpdateReason(3);
        public static UpdateReason UNDEFINED = new UpdateReason(4);
        
        protected int reason;
        
        private UpdateReason(int reason) {
            this.reason = reason;
        }
        
        private UpdateReason() {}
    }
}
