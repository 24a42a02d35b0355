/*
 * Builds the transcriber and the schema field for OrdinalEnum[] properties, the one type it
 * reports as supported. newTranscriber returns an ordinal enum array transcriber for that type and
 * an UnsupportedTypeTranscriber for any other type, whereas newField throws a logged
 * TranscriberException for other types. For a supported type, newField creates a dynamic field of
 * PrimitiveSchemaClass.O_4B and derives the transcriber's three flags from that field's synthetic
 * fields and from the nulls bits.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Creates transcribers for arrays of ordinal enums
 * that are persisted by using their ordinals.
 */
public class OrdinalEnumObjectArrayTranscriberAdapter implements TranscriberAdapter {

    private static final String LOGNAME = OrdinalEnumObjectArrayTranscriberAdapter.class.getName();

    public final Transcriber newTranscriber(Class<?> type, boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        if (OrdinalEnum[].class == type) {
            return new OrdinalEnumObjectArrayTranscriber(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull);
        }

        return new UnsupportedTypeTranscriber();
    }

    public UserSchemaField newField(UserSchemaClass owner, String name, Class<?> type, int nulls) {
        UserSchemaField field = null;
        if (OrdinalEnum[].class == type) {
            // The field must exist before the transcriber, because the transcriber's flags are
            // read from the field's synthetic fields.
            field = owner.newDynamicField(name, PrimitiveSchemaClass.O_4B, nulls);
            // synthetic field 1: null marker, 3: null elements marker; nulls bit 4: use default as null
            field.setTranscriber(new OrdinalEnumObjectArrayTranscriber(field.getSyntheticField(1) != null,
                    field.getSyntheticField(3) != null,
                    (nulls & 4) != 0));
        }
        else {
            // PackageHelper.logException returns the exception it was given, so it can be thrown
            // in the same statement.
            throw PackageHelper.logException(LOGNAME, "newField",
                    new TranscriberException("UNSUPPORTED_TYPE", new Object[] { type.getName() }));
        }
        return field;
    }

    public final Class<?>[] getSupportedTypes() {
        return new Class[] { OrdinalEnum[].class };
    }
}
