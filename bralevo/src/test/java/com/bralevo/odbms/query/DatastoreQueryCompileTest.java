/*
 * Compiles DatastoreQuery trees against the schema editor of a fresh repository and walks the
 * resulting bytes field by field. The bytes hold a fixed preamble, then the condition tree, then
 * the projection and order-by lists. Condition nodes are tagged bytes: 1 for AND, 4 for a
 * comparison with its operator code, 5 for a field path checked by assertField, 6 for a typed
 * literal checked by assertLiteral, and 13 for a list. The tests cover paths through references,
 * negation, parameter binding and compile errors.
 */
package com.bralevo.odbms.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.net.CompiledQuery;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Compiles queries on the system class "attribute" (LOID 2), whose layout the client knows
 * without a server: name@0 (char[]), domain@24 (-> "class", whose name is @0), repfactor@32.
 */
public class DatastoreQueryCompileTest {

    private DatastoreInfo info;

    private SchemaEditor editor;

    @Before
    public void setUp() {
        info = new DatastoreInfo(null, (short) 1, 805);
        SchemaRepository repository = new SchemaRepository();
        // The model must be allocated for this info before an editor can be taken, because compile
        // resolves field names through the editor.
        repository.allocateModel(info);
        editor = repository.getSchemaEditor(null);
    }

    @Test
    public void comparisonPathAndOrderByCompileToTheProtocolLayout() {
        Expression where = new Expression(new SubExpression(new Field("repfactor")), Operator.LESS_THAN,
                new SubExpression(Long.valueOf(2)))
                .and(new Expression(new SubExpression(new Field("domain.name")), Operator.EQUALS,
                        new SubExpression("Person")));
        DatastoreQuery query = new DatastoreQuery("attribute").setExpression(where);
        query.setOrderByExpression(new OrderByExpression[] {
            new OrderByExpression(new SubExpression(new Field("name")), true)});

        CompiledQuery compiled = query.compile(editor, info);
        ByteBuffer in = ByteBuffer.wrap(compiled.getBytes());

        assertEquals(CompiledQuery.MAGIC, in.getInt());
        // FLAG_SUBCLASSES appears without being set, because subclasses are included unless
        // setSubClasses(false) is called.
        assertEquals(CompiledQuery.FLAG_SUBCLASSES | CompiledQuery.FLAG_UTF8, in.getInt());
        assertEquals(0, in.getInt());
        assertEquals(1, in.getInt());
        // 2 is the LOID of the queried class "attribute".
        assertEquals(2L, in.getLong());
        assertEquals(0, in.getInt());
        assertEquals(1, in.get());

        assertEquals(1, in.get()); // AND
        assertEquals(4, in.get()); // CMP <
        assertEquals(Operator.LESS_THAN.getQueryTypeCode(), in.getInt());
        // repfactor is resolved from attribute record 38: offset 32, length 4, type code 6,
        // cardinality 1 and no null offset.
        assertField(in, 0, new long[][] {{38, 32, 4, 6, 1, -1}});
        // Literal type 1 carries the long as NetObject's 8-byte encoding.
        assertLiteral(in, 1, NetObject.toBytes(2L));
        assertEquals(4, in.get()); // CMP ==
        assertEquals(Operator.EQUALS.getQueryTypeCode(), in.getInt());
        // domain is a reference (type code 0) followed into the class record for its name
        assertField(in, 0, new long[][] {{37, 24, 8, 0, 1, -1}, {18, 0, 8, 1, -1, -1}});
        // Literal type 3 is the string in the same form DynamicType uses when its flag is true.
        assertLiteral(in, 3, DynamicType.toBytes("Person", true));

        assertEquals(0, in.getInt()); // no projection: the result is the LOIDs
        assertEquals(1, in.getInt());
        // The sort key "name" is one step at offset 0 of record 34; the boolean true passed to
        // OrderByExpression shows up as the trailing 1.
        assertField(in, 0, new long[][] {{34, 0, 8, 1, -1, -1}});
        assertEquals(1, in.get()); // descending
        assertFalse(in.hasRemaining());
        // With no projection the only column holds LOIDs of the queried class, so its class is
        // "attribute".
        assertEquals("attribute", query.getColumnClass(0));
    }

    @Test
    public void negatedParameterisedConditionInvertsOperatorsAndSendsArraysAsLists() {
        Parameter ids = new Parameter("ids");
        Parameter cls = new Parameter("cls");
        Expression where = new Expression(new SubExpression(new Field("repfactor")), Operator.INTERSECTS,
                new SubExpression(ids))
                .or(new Expression(new SubExpression(new Field("domain")), Operator.EQUALS,
                        new SubExpression(cls)));
        DatastoreQuery query = new DatastoreQuery("attribute").setSubClasses(false)
                .setExpression(where.negate());
        Map<String, Object> bindings = new HashMap<String, Object>();
        bindings.put("ids", new int[] {1, -1});
        bindings.put("cls", new DatastoreObject(5L));
        query.setParameters(bindings);

        ByteBuffer in = ByteBuffer.wrap(query.compile(editor, info).getBytes());
        in.position(4);
        // With subclasses turned off, only the UTF-8 flag remains.
        assertEquals(CompiledQuery.FLAG_UTF8, in.getInt());
        // Skips the rest of the preamble checked in the first test: an int, an int, the class LOID
        // and an int.
        in.position(in.position() + 4 + 4 + 8 + 4);
        assertEquals(1, in.get());

        assertEquals(1, in.get()); // NOT (a OR b) = (NOT a) AND (NOT b)
        assertEquals(4, in.get());
        assertEquals(Operator.NOT_INTERSECTS.getQueryTypeCode(), in.getInt());
        assertField(in, 0, new long[][] {{38, 32, 4, 6, 1, -1}});
        // The bound int array is sent as a list of two long literals, each element widened to 8
        // bytes.
        assertEquals(13, in.get()); // LIST
        assertEquals(2, in.getInt());
        assertLiteral(in, 1, NetObject.toBytes(1L));
        assertLiteral(in, 1, NetObject.toBytes(-1L));
        assertEquals(4, in.get());
        assertEquals(Operator.NOT_EQUALS.getQueryTypeCode(), in.getInt());
        assertField(in, 0, new long[][] {{37, 24, 8, 0, 1, -1}});
        // A bound DatastoreObject becomes a type 4 literal holding its LOID, here 5.
        assertLiteral(in, 4, NetObject.toBytes(5L));
        // Both counts are zero: no projection and no order-by.
        assertEquals(0, in.getInt());
        assertEquals(0, in.getInt());
        assertFalse(in.hasRemaining());
    }

    @Test
    public void unknownFieldsAndUnboundParametersAreRejected() {
        DatastoreQuery query = new DatastoreQuery("attribute").setExpression(new Expression(
                new SubExpression(new Field("repfactor.name")), Operator.EQUALS, new SubExpression("x")));
        // repfactor is a numeric field and not a reference, so the path cannot go on to "name".
        assertCompileFails(query, QueryException.FIELD_NOT_FOUND);

        query = new DatastoreQuery("attribute").setExpression(new Expression(
                new SubExpression(new Field("name")), Operator.EQUALS, new SubExpression(new Parameter("p"))));
        // The map exists but has no "p", which counts as unbound.
        query.setParameters(new HashMap<String, Object>());
        assertCompileFails(query, QueryException.PARAMETER_NOT_BOUND);

        query = new DatastoreQuery("attribute").setExpression(new Expression(
                new SubExpression(new Field("name")), Operator.MATCHES, new SubExpression(Long.valueOf(1))));
        // MATCHES against a long literal is rejected at compile time.
        assertCompileFails(query, QueryException.UNSUPPORTED_OPERATOR);
    }

    private void assertCompileFails(DatastoreQuery query, String code) {
        // The AssertionError from fail is not a QueryException, so a query that compiles still
        // makes the test fail.
        try {
            query.compile(editor, info);
            fail(code);
        } catch (QueryException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * Steps are {attrLoid, offset, length, typeCode, cardinality, nullOffset}.
     */
    private static void assertField(ByteBuffer in, int var, long[][] steps) {
        // Each step takes 25 bytes: a long, two ints, a byte and two ints, in the order listed
        // above.
        assertEquals(5, in.get());
        assertEquals(var, in.get());
        assertEquals(steps.length, in.get());
        for (long[] step : steps) {
            assertEquals(step[0], in.getLong());
            assertEquals(step[1], in.getInt());
            assertEquals(step[2], in.getInt());
            assertEquals(step[3], in.get());
            assertEquals(step[4], in.getInt());
            assertEquals(step[5], in.getInt());
        }
    }

    private static void assertLiteral(ByteBuffer in, int literalType, byte[] bytes) {
        // Tag 6 is followed by the literal type, an int byte count and then the bytes.
        assertEquals(6, in.get());
        assertEquals(literalType, in.getInt());
        byte[] actual = new byte[in.getInt()];
        in.get(actual);
        assertArrayEquals(bytes, actual);
    }
}
