/*
 * Checks which schema edits SchemaEditFactory.getSchemaEdits derives from mismatches between
 * stored classes and user classes. Each test builds stored classes and fields in a shared
 * DatastoreSchemaModel through newClass and newField, and builds matching UserSchemaClass objects.
 * It then passes UserSchemaClassMismatch entries to assertEdits. assertEdits compares the
 * resulting edits with the expected set, with the rename option on or off, and requires that no
 * mismatch is left uncompensated.
 */
package com.bralevo.odbms.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.model.schema.AddFieldEdit;
import com.bralevo.odbms.model.schema.AddInheritedFieldEdit;
import com.bralevo.odbms.model.schema.RemoveFieldEdit;
import com.bralevo.odbms.model.schema.RenameFieldEdit;
import com.bralevo.odbms.model.schema.SchemaEdit;
import com.bralevo.odbms.model.schema.SchemaEditCollection;
import com.bralevo.odbms.model.schema.SchemaEditFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class SchemaEditRulesTest {

    /**
     * Every class made by newClass is added to this model, so all stored classes of one test share
     * it.
     */
    private final DatastoreSchemaModel _model = new DatastoreSchemaModel(new DatastoreInfo(null, (short) 1, 0));

    private final UserSchemaModel _userModel = new UserSchemaModel();

    /**
     * Source of LOIDs for stored classes and fields, advanced once per object so no two share one.
     * JUnit builds a new instance for each test method, so each test starts again at 1024.
     */
    private long _nextLoid = 1024;

    @Test
    public void missingDatastoreFieldIsRenamedToTheClosestNewUserFieldOnlyWhenAsked() {
        DatastoreSchemaClassImpl person = newClass("Person");
        DatastoreSchemaFieldImpl amount = newField(person, "amount");
        person.setFields(new DatastoreSchemaFieldImpl[] {amount});

        UserSchemaClass userPerson = new UserSchemaClass("Person", null, _userModel);
        UserSchemaField label = userPerson.newField("label", int.class);
        UserSchemaField amounts = userPerson.newField("amounts", int.class);

        // The same three mismatches are built twice, once per option value, so the only difference
        // between the two expectations is the RENAME_FIELDS_OPTION flag.
        UserSchemaMismatchCollection renamed = new UserSchemaMismatchCollection();
        renamed.add(new UserSchemaClassMismatch(9, person, userPerson, amount));
        renamed.add(new UserSchemaClassMismatch(10, person, userPerson, label));
        renamed.add(new UserSchemaClassMismatch(10, person, userPerson, amounts));
        // With renaming on, the stored "amount" is paired with "amounts", which differs by one
        // letter, rather than with "label". Only "label" is left to add.
        assertEdits(renamed, SchemaEditFactory.RENAME_FIELDS_OPTION,
                new RenameFieldEdit("Person", "amount", "amounts"),
                new AddFieldEdit("Person", "label"));

        UserSchemaMismatchCollection dropped = new UserSchemaMismatchCollection();
        dropped.add(new UserSchemaClassMismatch(9, person, userPerson, amount));
        dropped.add(new UserSchemaClassMismatch(10, person, userPerson, label));
        dropped.add(new UserSchemaClassMismatch(10, person, userPerson, amounts));
        // With no options the stored field can only be dropped, and both user fields become
        // additions.
        assertEdits(dropped, SchemaEditFactory.NO_OPTIONS,
                new RemoveFieldEdit("Person", "amount"),
                new AddFieldEdit("Person", "label"),
                new AddFieldEdit("Person", "amounts"));
    }

    @Test
    public void inheritedFieldIsAddedWhereTheDatastoreHierarchyLacksIt() {
        UserSchemaClass userBase = new UserSchemaClass("Base", null, _userModel);
        UserSchemaField baseCount = userBase.newField("count", int.class);
        UserSchemaClass userDerived = new UserSchemaClass("Derived", new UserSchemaClass[] {userBase}, _userModel);
        // Looking up the base field's qualified name on the subclass yields the subclass's
        // inherited copy, which is the field the mismatches below refer to.
        UserSchemaField derivedCount = userDerived.getField(baseCount.getQualifiedName());
        assertTrue(derivedCount.isInherited());

        // Neither stored class has the field: the base class adds it and the editor carries it
        // down, so the subclass gets no edit of its own.
        DatastoreSchemaClassImpl base = newClass("Base");
        DatastoreSchemaClassImpl derived = newClass("Derived");
        derived.addSuperClass(base);
        UserSchemaMismatchCollection bothMissing = new UserSchemaMismatchCollection();
        bothMissing.add(new UserSchemaClassMismatch(10, derived, userDerived, derivedCount));
        bothMissing.add(new UserSchemaClassMismatch(10, base, userBase, baseCount));
        // The derived mismatch comes first in the collection, yet only the base edit is expected.
        // The result therefore does not follow insertion order.
        assertEdits(bothMissing, SchemaEditFactory.NO_OPTIONS, new AddFieldEdit("Base", "count"));

        // The stored base class has it and only the subclass lacks its copy.
        DatastoreSchemaClassImpl storedBase = newClass("Base2");
        storedBase.setFields(new DatastoreSchemaFieldImpl[] {newField(storedBase, "count")});
        DatastoreSchemaClassImpl storedDerived = newClass("Derived2");
        storedDerived.addSuperClass(storedBase);
        UserSchemaClass userBase2 = new UserSchemaClass("Base2", null, _userModel);
        userBase2.newField("count", int.class);
        UserSchemaClass userDerived2 = new UserSchemaClass("Derived2", new UserSchemaClass[] {userBase2}, _userModel);
        UserSchemaMismatchCollection subclassMissing = new UserSchemaMismatchCollection();
        subclassMissing.add(new UserSchemaClassMismatch(10, storedDerived, userDerived2,
                userDerived2.getField("Base2::count")));
        assertEdits(subclassMissing, SchemaEditFactory.NO_OPTIONS,
                new AddInheritedFieldEdit("Derived2", "Base2", "count"));
    }

    /**
     * Runs the factory over the mismatches and checks the outcome; it fails if any mismatch
     * produced no edit.
     */
    private void assertEdits(UserSchemaMismatchCollection mismatches, int options, SchemaEdit... expected) {
        UserSchemaMismatchCollection uncompensated = new UserSchemaMismatchCollection();
        SchemaEditCollection edits = SchemaEditFactory.getSchemaEdits(mismatches, uncompensated, options, null);
        // Comparing as sets ignores order, which the factory does not fix. A duplicate edit would
        // vanish in the set, so the length check on the next line catches it.
        assertEquals(new HashSet<SchemaEdit>(Arrays.asList(expected)),
                new HashSet<SchemaEdit>(Arrays.asList(edits.getEdits())));
        assertEquals(expected.length, edits.getEdits().length);
        // The collection's text is the failure message, so a failing run shows which mismatches
        // had no edit.
        assertTrue(uncompensated.toString(), uncompensated.isEmpty());
    }

    /**
     * Creates a stored class with a fresh LOID and registers it in _model before returning it, so
     * superclass links and field owners resolve within one model.
     */
    private DatastoreSchemaClassImpl newClass(String name) {
        DatastoreSchemaClassImpl cls = new DatastoreSchemaClassImpl(name, _nextLoid++, null, 0, 0, 0x800, -1, -1,
                null, 0, null);
        _model.add(cls);
        return cls;
    }

    /**
     * Creates a stored field owned by the given class with a primitive domain. The field is its
     * own base field, and the test relies on it not being treated as inherited. It is not added to
     * the class here; callers pass it to setFields.
     */
    private DatastoreSchemaFieldImpl newField(DatastoreSchemaClassImpl owner, String name) {
        DatastoreSchemaFieldImpl field = new DatastoreSchemaFieldImpl(name, _nextLoid++, 1, 4, 4, null, 0, null, 0);
        field.setSchemaClass(owner);
        field.setDomain(PrimitiveSchemaClass.O_4B);
        field.setBaseField(field);
        return field;
    }
}
