/*
 * Shared base for schema edits. It holds the target class name and the SchemaEditor used for
 * lookups, and renders an edit as its type plus its properties. Its lookup helpers turn a missing
 * class, field or superclass into a logged SchemaException. Subclasses supply getType,
 * getProperties and a getOrdering rank taken from the constants below. setEditor must run before
 * any datastore-class lookup, because that lookup goes through the editor. toBytes and
 * toString(byte[]) convert between byte arrays and a '#'-prefixed hex text form, and each undoes
 * the other.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractSchemaEdit implements SchemaEdit {
    final static boolean LOGGING = PackageHelper.isLogging();

    final static Logger LOGGER = PackageHelper.getLogger();

    private static final String LOGNAME = AbstractSchemaEdit.class.getName();

    /**
     * Ranks that subclasses return from getOrdering. Add-field and add-inherited-field share the
     * value 10, so the rank alone does not tell those two apart.
     */
    static final int REORDER_FIELDS_ORDERING = 0;

    static final int REMOVE_INDEX_EDIT_ORDERING = 1;

    static final int REMOVE_SYNTHETIC_FIELD_EDIT_ORDERING = 2;

    static final int REMOVE_FIELD_EDIT_ORDERING = 3;

    static final int REMOVE_INHERITED_FIELD_EDIT_ORDERING = 4;

    static final int PULL_UP_FIELD_EDIT_ORDERING = 5;

    static final int PUSH_DOWN_FIELD_EDIT_ORDERING = 6;

    static final int REMOVE_SUPER_CLASS_EDIT_ORDERING = 7;

    static final int ADD_SUPER_CLASS_EDIT_ORDERING = 8;

    static final int DEFINE_CLASS_EDIT_ORDERING = 9;

    static final int ADD_FIELD_EDIT_ORDERING = 10;

    static final int ADD_INHERITED_FIELD_EDIT_ORDERING = 10;

    static final int ADD_SYNTHETIC_FIELD_EDIT_ORDERING = 11;
    
    static final int DROP_CLASS_EDIT_ORDERING = 14;
    
    static final int UPDATE_AUX_INFO_CLASS_EDIT_ORDERING = 15;
    
    static final int UPDATE_DOMAIN_FIELD_EDIT_ORDERING = 16;
    
    static final int IRRELEVANT_EDIT_ORDERING = 17;
    
    static final int CREATE_INDEX_EDIT_ORDERING = 18;


    /**
     * Set by setEditor and null until then, so a datastore-class lookup made before that call
     * fails with a NullPointerException.
     */
    SchemaEditor _editor;

    /**
     * The base class never assigns this; each subclass constructor sets it.
     */
    String _className;


    public final void setEditor(SchemaEditor editor) {
        _editor = editor;
    }

    public final String getClassName() {
        return _className;
    }

    /**
     * Produces text such as add-field{class=A,field=f}. The entries come from a Properties table,
     * so their order follows its hashing, not the order they were put in.
     */
    public final String toString() {
        StringBuilder buffer = new StringBuilder(getType());
        buffer.append('{');
        Properties properties = getProperties();
        Iterator iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            buffer.append(entry.getKey());
            buffer.append('=');
            buffer.append(entry.getValue());
            if (iter.hasNext()) {
                buffer.append(',');
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    protected abstract int getOrdering();


    protected final DatastoreSchemaClass getSchemaClass(
        DatastoreSchemaModel model, String name) {
        // Datastore classes are resolved through the editor against the model's datastore info
        // rather than read from the model itself.
        DatastoreSchemaClass cls = _editor.findClass(name,
            model.getDatastoreInfo());
        if (cls == null) {
            throw PackageHelper.logException(LOGNAME, "getSchemaClass",
                new SchemaException("CLASS_NOT_FOUND", new Object[] { name,
                    model.getDatastoreInfo().toString() }));
        }
        return cls;
    }

    protected final UserSchemaClass getSchemaClass(UserSchemaModel model,
        String name) {
        // User classes, by contrast, are read straight from the user model.
        UserSchemaClass cls = model.getSchemaClass(name);
        if (cls == null) {
            throw PackageHelper.logException(LOGNAME, "getSchemaClass",
                new SchemaException("USER_CLASS_NOT_FOUND",
                    new Object[] { name }));
        }
        return cls;
    }

    protected final UserSchemaField getSchemaField(UserSchemaClass cls,
        String name) {
        UserSchemaField field = cls.getDeclaredField(name);
        if (field == null) {
            throw PackageHelper.logException(LOGNAME, "getSchemaField",
                new SchemaException("USER_FIELD_NOT_FOUND", new Object[] {
                    cls.getName(), name }));
        }
        return field;
    }

    protected final DatastoreSchemaField getSchemaField(
        DatastoreSchemaModel model, DatastoreSchemaClass cls, String fieldName) {
        DatastoreSchemaField result = cls.getDeclaredField(fieldName);
        if (result == null) {
            throw PackageHelper.logException(LOGNAME, "getSchemaField",
                new SchemaException("FIELD_NOT_FOUND", new Object[] { cls,
                    fieldName, model.getDatastoreInfo().toString() }));
        }
        return result;
    }

    /**
     * Searches only the direct superclasses returned by getSuperClasses, by exact name. An
     * ancestor further up is not found and causes SUPER_CLASS_NOT_FOUND.
     */
    protected final DatastoreSchemaClass getSuperClass(
        DatastoreSchemaModel model, DatastoreSchemaClass cls, String name) {
        DatastoreSchemaClass[] superclasses = cls.getSuperClasses();
        for (int i = 0; i < superclasses.length; i++) {
            if (superclasses[i].getName().equals(name))
                return superclasses[i];
        }
        throw PackageHelper.logException(LOGNAME, "getSuperClass",
            new SchemaException("SUPER_CLASS_NOT_FOUND", new Object[] { cls,
                name, model.getDatastoreInfo().toString() }));
    }

    /**
     * Each token starts at a '#' and runs to the next one, and Long.decode reads the '#' as a hex
     * prefix. A string with no '#' gives an empty array, and null gives null.
     */
    protected static byte[] toBytes(String str) {
        if (str == null)
            return null;
        int num = 0;
        for (int pos = str.indexOf('#'); pos != -1; pos = str.indexOf('#',
            pos + 1))
            num++;
        // num first holds the token count and then counts down, so bytes.length - num walks the
        // indexes 0, 1, 2 and so on in order.
        byte[] bytes = new byte[num];
        for (int pos = str.indexOf('#'); pos >= 0; pos = str
            .indexOf('#', pos + 1)) {
            int end = str.indexOf('#', pos + 1);
            long token = Long.decode(end < 0 ? str.substring(pos) : str
                .substring(pos, end)).longValue();
            // Values from 128 to 255 fold into the signed byte range. For example, "#ff#10" stores
            // 255 as -1 at index 0, then 16 at index 1.
            bytes[bytes.length - (num--)] = token < 128L ? (byte) (int) token
                : (byte) (int) (token - 256L);
        }
        return bytes;
    }

    protected static String toString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        if (bytes == null) {
            return null;
        }
        for (int i = 0; i < bytes.length; i++) {
            buffer.append('#');
            // Negative bytes are shifted back into 0..255 so the text carries no sign, and -1
            // becomes "#ff" as toBytes expects. Digits are not zero-padded, so 5 is written "#5".
            buffer.append(Long.toHexString(bytes[i] < 0 ? bytes[i] + 256
                : (int) bytes[i]));
        }
        return buffer.toString();
    }
}
