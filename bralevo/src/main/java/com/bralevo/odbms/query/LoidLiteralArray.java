package com.bralevo.odbms.query;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.transcriber.AssociationArrayTranscriber;
import com.bralevo.odbms.model.transcriber.Transcriber;

import java.util.BitSet;

/**
 * INTERNAL: <p>
 * This is SubExpresions Literal wrapper class for arrays of DatastoreObject 
 * instances.  It extends Literal and operates by retrieving
 * the LOID of the DatastoreObject instances supplied to it during 
 * construction.  Once resolved, the LOID representation is serialized 
 * to bytes in order to be appended to a SubExpression.
 * </p>
 */
final class LoidLiteralArray extends Literal {

    /**
     * Logger name used when reporting a rejected array.
     */
    private static final String LOGNAME =
            LoidLiteralArray.class.getName();

    private static Transcriber _transcriber =
            AssociationArrayTranscriber.singleton;

    /**
     * Null means no array was supplied, which isNull reports; when not null, the array has at
     * least one entry.
     */
    private final long[] _literal;

    /**
     * <p>Constructor method for LoidLiteralArray instances.  This method
     * determines the LOIDs of the <code>literal</code> array that is 
     * supplied</p>
     * 
     * @param literal - the array literal to be persisted
     *  
     * @throws QueryException if the array is empty
     * @see com.bralevo.odbms.model.DatastoreObject#getLOID()
     */
    public LoidLiteralArray(DatastoreObject[] literal) {
        // A null array is accepted and stored as null, while an empty array is rejected. The two
        // cases are not treated alike.
        super(7);
        if (literal != null) {
            if (literal.length == 0) {
                // The exception is passed through PackageHelper.logException and its result is
                // thrown, so construction never completes for an empty array.
                throw PackageHelper.logException(LOGNAME, "LoidLiteralArray",
                        new QueryException("INVALID_LITERAL_TYPE", new Object[] {
                                                                               "DatastoreObject[0]"}));
            }
            // LOIDs are read once here, so the literal does not follow later changes to the
            // objects. Every element must be non-null, or getLOID throws NullPointerException.
            _literal = new long[literal.length];
            for (int i=0; i < literal.length; i++) {
                _literal[i] = literal[i].getLOID();
            }
        } else 
            _literal = null;
    }

    /**
     * <p>This method returns the corresponding query type code for this
     * class, as given by the association array transcriber.</p>
     * 
     * @return <code>int</code> type code for LoidLiteralArray
     */
    public int getQueryTypeCode() {
        return _transcriber.getQueryLiteralType();
    }

    /**
     * <p>This method returns the corresponding query component type 
     * code for this class, as given by the association array transcriber.</p>
     * 
     * @return <code>int</code> component type code for LoidLiteralArray
     */
    public int getQueryComponentTypeCode() {
        return _transcriber.getQueryComponentType();
    }

    /**
     * <p>This method returns the set of supported operators for
     * a LoidLiteralArray.</p>
     * 
     * @return - BitSet containing supported operators
     */
    public BitSet getSupportedOperators() {
        return _transcriber.getSupportedQueryOperators();
    }

    /**
     * <p>This method is responsible for returning the ordered byte array
     * that represents the LOIDs held by this LoidLiteralArray.</p>
     */
    public byte[] toBytes(boolean unicode) {
        // The unicode flag and a possibly null array are both handed to the transcriber unchanged.
        return _transcriber.toQueryLiteral(_literal, unicode);
    }

    /**
     * <p>This method returns <code>true</code> if no array was
     * supplied.</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isNull()
     */
    public boolean isNull() {
        return _literal == null;
    }

    /**
     * <p>This method simply identifies the LoidLiteralArray as an array
     * literal</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isArray()
     */
    public boolean isArray() {
        return true;
    }

    /**
     * The LOIDs; compile encodes them one by one.
     */
    long[] getLiteral() {
        return _literal;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        // For example, three LOIDs print as {a,b,c}, with no comma after the last one.
        if (_literal == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < _literal.length; i++) {
                buffer.append(DatastoreLoid.asString(_literal[i]));
                buffer.append(i < _literal.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
        return buffer;
    }
}
