package com.bralevo.odbms.net;

/**
 * A datastore query resolved against the schema of one datastore, as sent in the stream of
 * RPC_QRY_EXECUTE. Built by <code>DatastoreQuery.compile(SchemaEditor, DatastoreInfo)</code>.
 * <p>
 * Byte layout; framing integers are big-endian, literal value bytes are the literal's own bytes:
 * <pre>
 * int MAGIC | int flags (FLAG_*) | int batchSize (0 = all rows)
 * int nClasses, long[nClasses]   candidate class LOIDs, subclasses included
 * int nLoids, long[nLoids]       candidate objects; 0 = no restriction
 * byte hasPredicate, [node]
 * int nProjections, node[nProjections]       0 = the result is the candidate LOIDs
 * int nOrderBy, (node, byte descending)[nOrderBy]
 *
 * node := byte kind, then
 *  1 AND l r | 2 OR l r
 *  4 CMP int op l r        op 0 ==, 1 !=, 2 &gt;, 3 &gt;=, 4 &lt;, 5 &lt;=, 6 like, 7 not like,
 *                          8 in, 9 not in
 *  5 FIELD byte var, byte nSteps, nSteps x
 *          {long attrLoid, int offset, int length, byte typeCode, int cardinality, int nullOffset}
 *  6 LITERAL int literalType, int n, byte[n]
 *  7 NULL | 8 THIS
 *  9 BINARY int op l r     1001 +, 1002 -, 1003 *, 1004 /, 1005 %, 1006 concat
 * 10 UNARY int op x        2001 abs, 2002 +, 2003 -, 2004 ~, 2006 upper, 2007 lower
 * 13 LIST int n, node[n]
 * 14 QUANT int op, byte var, collection, condition       op 20 exists, 21 not exists
 * 15 VAR byte var
 * </pre>
 * A FIELD starts at the candidate object (var 0) or at the object bound to variable var by the
 * enclosing QUANT; every step but the last is a reference that leads to the next object.
 */
public final class CompiledQuery {

    public static final int MAGIC = 0x43510001;

    /**
     * The class LOIDs include the subclasses of the candidate class.
     */
    public static final int FLAG_SUBCLASSES = 1;

    /**
     * The server keeps the rows beyond the first batch for RPC_QRY_FETCH.
     */
    public static final int FLAG_CURSOR = 2;

    /**
     * Strings are UTF-8 encoded.
     */
    public static final int FLAG_UTF8 = 4;

    private final byte[] _bytes;

    private final boolean _utf8;

    public CompiledQuery(byte[] bytes, boolean utf8) {
        _bytes = bytes;
        _utf8 = utf8;
    }

    public byte[] getBytes() {
        return _bytes;
    }

    public boolean isUTF8() {
        return _utf8;
    }
}
