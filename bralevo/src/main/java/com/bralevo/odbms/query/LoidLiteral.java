package com.bralevo.odbms.query;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.transcriber.AssociationTranscriber;
import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.net.NetObject;

import java.util.BitSet;

/**
 * INTERNAL: <p>
 * This is SubExpresions Literal wrapper class for DatastoreObject 
 * instances.  It extends Literal and operates by retrieving the 
 * LOID of the DatastoreObject supplied to it during construction.  Once
 * resolved, the LOID representation is serialized to bytes in order to be
 * appended to a SubExpression.
 * </p>
 */
final class LoidLiteral extends Literal {

    /**
     * Type code and supported operators come from this shared transcriber rather than being fixed
     * in this class.
     */
    private static Transcriber _transcriber =
            AssociationTranscriber.singleton;

    private final long _literal;

    /**
     * <p>Constructor method for LoidLiteral instances.  This method
     * determines the LOID of the <code>literal</code> that is 
     * supplied; a <code>null</code> literal gives a LOID of 0.</p>
     * 
     * @param literal - the literal to be persisted
     *  
     * @see com.bralevo.odbms.model.DatastoreObject#getLOID()
     */
    public LoidLiteral(DatastoreObject literal) {
        super(6);
        // A null object is sent as LOID 0, not as a null literal, because isNull always answers
        // false.
        if (literal != null) {
            _literal = literal.getLOID();
        } else
            _literal = 0;
    }

    /**
     * <p>Constructor method for LoidLiteral instances.  This method
     * is used to create a placeholder <code>LoidLiteral</code> instance.
     * Only the LOID literal need be supplied</p>
     * 
     * @param loid - the literal to be persisted
     */
    public LoidLiteral(long loid) {
        super(6);
        _literal = loid;
    }

    /**
     * <p>This method returns the corresponding query type code for this
     * class, as given by the association transcriber.</p>
     * 
     * @return <code>int</code> type code for LoidLiteral
     */
    public int getQueryTypeCode() {
        return _transcriber.getQueryLiteralType();
    }

    /**
     * <p>This method returns the set of supported operators for
     * a LoidLiteral.</p>
     * 
     * @return - BitSet containing supported operators
     */
    public BitSet getSupportedOperators() {
        return _transcriber.getSupportedQueryOperators();
    }

    /**
     * <p>This method is responsible for returning the ordered byte array
     * that represents the LOID held by this LoidLiteral.</p>
     */
    public byte[] toBytes(boolean unicode) {
        // The unicode flag has no effect here; the LOID is serialized as a long.
        return NetObject.toBytes(_literal);
    }

    /**
     * <p>This method will always return <code>false</code></p>
     * 
     * @see com.bralevo.odbms.query.Literal#isNull()
     */
    public boolean isNull() {
        // This holds even for an instance built from a null object, which carries LOID 0.
        return false;
    }

    /**
     * <p>This method simply identifies the LoidLiteral as a non-array
     * literal</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isArray()
     */
    public boolean isArray() {
        return false;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        // Printed through DatastoreLoid.asString rather than as the raw long.
        buffer.append(DatastoreLoid.asString(_literal));
        return buffer;
    }
}
