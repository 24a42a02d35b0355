/*
 * Round-trips user values through a stored object whose fields use the transcribers of the
 * matching user fields. A BigDecimal in a CHAR field must read back unchanged. A null Date in a
 * timestamp field must be written as a sentinel long. Writing a String to that date field must
 * fail with a domain error.
 */
package com.bralevo.odbms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.model.transcriber.TranscriberException;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

public class TranscriberRoundTripTest {

    @Test
    public void bigDecimalFieldRoundTripsAndDateFieldStoresNullInBandAndRejectsText() {
        UserSchemaClass item = new UserSchemaClass("Item", null, new UserSchemaModel());
        UserSchemaField price = item.newField("price", BigDecimal.class, 7);
        UserSchemaField when = item.newField("when", Date.class, 7);

        DatastoreInfo info = new DatastoreInfo(null, (short) 1, 0);
        DatastoreSchemaClassImpl stored = new DatastoreSchemaClassImpl("Item", 1024, null, 0, 0, 0x800, -1, -1,
                null, 0, null);
        new DatastoreSchemaModel(info).add(stored);
        // Price is kept as a CHAR field with cardinality -1 and "utf-8" aux info. It still reads
        // back as a BigDecimal, because the field carries the user field's transcriber.
        DatastoreSchemaFieldImpl storedPrice = storedField(stored, "price", PrimitiveSchemaClass.CHAR, -1, "utf-8", price);
        DatastoreSchemaFieldImpl storedWhen = storedField(stored, "when", PrimitiveSchemaClass.O_TIMESTAMP, 1, null, when);
        stored.setFields(new DatastoreSchemaFieldImpl[] {storedPrice, storedWhen});

        DatastoreObject obj = new DatastoreObject(1025, stored, info);
        // The object's storage must be allocated before any write.
        obj.allocate();
        obj.writeObject(storedPrice, new BigDecimal("12.50"));
        // BigDecimal.equals compares scale, so this proves "12.50" keeps its two decimals and does
        // not come back as 12.5.
        assertEquals(new BigDecimal("12.50"), obj.readObject(storedPrice));

        // Without a null flag field a null date is stored as Long.MIN_VALUE.
        obj.writeObject(storedWhen, new Date(0));
        // The non-null write just before this one means the null must overwrite an existing value,
        // not leave the initial bytes.
        obj.writeObject(storedWhen, null);
        assertEquals(Long.MIN_VALUE, obj.readLong(storedWhen));
        assertNull(obj.readObject(storedWhen));

        try {
            obj.writeObject(storedWhen, "2001-01-01");
            fail();
        } catch (TranscriberException e) {
            assertEquals("FIELD_INVALID_DOMAIN", e.getErrorCode());
        }
    }

    private static DatastoreSchemaFieldImpl storedField(DatastoreSchemaClassImpl owner, String name,
            SchemaClass domain, int cardinality, String auxInfo, UserSchemaField userField) {
        // The LOID is the owner's LOID plus 10 plus the name length: 1024+10+5 = 1039 for "price"
        // and 1024+10+4 = 1038 for "when". Names must differ in length to stay distinct. The
        // memory and storage lengths come from the user field so the stored layout matches what
        // its transcriber writes.
        DatastoreSchemaFieldImpl field = new DatastoreSchemaFieldImpl(name, owner.getLOID() + 10 + name.length(),
                cardinality, userField.getMemoryLength(), userField.getStorageLength(), null, 0, auxInfo, 0);
        field.setSchemaClass(owner);
        field.setDomain(domain);
        field.setBaseField(field);
        field.setTranscriber(userField.getTranscriber());
        return field;
    }
}
