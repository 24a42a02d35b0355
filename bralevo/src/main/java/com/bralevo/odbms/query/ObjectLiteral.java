package com.bralevo.odbms.query;

import com.bralevo.odbms.model.transcriber.Transcriber;
import com.bralevo.odbms.model.transcriber.TranscriberAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;

import java.util.BitSet;

/**
 * <p>This is SubExpresions Literal wrapper class for Object
 * instances.  This class determines the transcriber for the literal
 * given during construction and then delegates all calls for type-specific 
 * serialization to that <code>Transcriber</code> instance.</p>
 */
final class ObjectLiteral extends Literal {

    /**
     * Logger name used when no adapter exists for the literal's class.
     */
    private static final String LOGNAME = ObjectLiteral.class.getName();

    private final Object _literal;

    /**
     * Not final, because setTranscriber can replace it after construction.
     */
    private Transcriber _transcriber;

    /**
     * <p>Constructor method for Literal instances.  This method determines
     * the transcriber for the literal that is supplied from the
     * transcriber adapter registered for its class.</p>
     * 
     * @param literal - the target literal
     * 
     * @throws QueryException if no adapter exists for the literal's class
     * @see com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory#getAdapter(Class)
     */
    public ObjectLiteral(Object literal) {
        super(5);
        // A null literal leaves no transcriber. setTranscriber must then be called before the type
        // codes, operators or bytes are requested, or those calls throw NullPointerException.
        if (literal != null) {
            _literal = literal;
            // The adapter is chosen by the literal's runtime class, not its declared type.
            TranscriberAdapter adapter =
                    TranscriberAdapterFactory.getAdapter(literal.getClass());
            // An unsupported class fails here with a QueryException that names the class, rather
            // than later during serialization.
            if (adapter == null) {
                throw PackageHelper.logException(
                        LOGNAME,
                        "ObjectLiteral",
                        new QueryException("INVALID_LITERAL_TYPE", new Object[] {
                                                                               literal.getClass().getName()}));
            }
            // The same runtime class used for the adapter lookup is given to the new transcriber.
            _transcriber = adapter.newTranscriber(literal.getClass(), false, false, true);
        } else {
            _literal = null;
            _transcriber = null;
        }
    }

    /**
     * INTERNAL: <p>
     * This constructor is used to create a transcriber placeholder
     * without a literal value.
     * </p>
     * 
     * @param transcriber - the transcriber to use
     */
    public ObjectLiteral(Transcriber transcriber) {
        // Placeholder with no value, so isNull is always true and isArray always false. toBytes
        // passes null to the transcriber.
        super(5);
        _literal = null;
        if (transcriber != null) {
            _transcriber = transcriber;
        } else
            _transcriber = null;
    }

    /**
     * <p>This method returns the corresponding query type code for this
     * class, as given by the literal's transcriber.</p>
     * 
     * @return <code>int</code> type code for ObjectLiteral
     * @see com.bralevo.odbms.model.transcriber.Transcriber#getQueryLiteralType()
     */
    public int getQueryTypeCode() {
        return _transcriber.getQueryLiteralType();
    }

    /**
     * <p>This method returns the corresponding query component type 
     * code for this class, as given by the literal's transcriber.</p>
     * 
     * @return <code>int</code> component type code for ObjectLiteral
     * @see com.bralevo.odbms.model.transcriber.Transcriber#getQueryComponentType()
     */
    public int getQueryComponentTypeCode() {
        return _transcriber.getQueryComponentType();
    }

    /**
     * <p>This method returns the set of supported operators for
     * a ObjectLiteral.  This method delegates to the literal's
     * transcriber.</p>
     * 
     * @return - BitSet containing supported operators
     * @see com.bralevo.odbms.model.transcriber.Transcriber#getSupportedQueryOperators()
     */
    public BitSet getSupportedOperators() {
        return _transcriber.getSupportedQueryOperators();
    }

    /**
     * <p>This method is responsible for returning the ordered byte array
     * that represents this ObjectLiteral.  This method 
     * delegates to the literal's transcriber.</p>
     */
    public byte[] toBytes(boolean unicode) {
        // _literal may be null here; the transcriber receives it as is.
        return _transcriber.toQueryLiteral(_literal, unicode);
    }

    /**
     * <p>This method is a wrapper for evaluating a <code>null<code>
     * valued literal.</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isNull()
     */
    public boolean isNull() {
        return _literal == null;
    }

    /**
     * <p>This method returns whether or not this ObjectLiteral wraps
     * an array type by wrapping <code>Class.isArray()</code>.</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isArray()
     */
    public boolean isArray() {
        // A null literal never counts as an array.
        if (_literal == null)
            return false;

        // Primitive arrays such as int[] count as arrays too.
        return _literal.getClass().isArray();
    }

    /**
     * The order of the checks matters. String[] is also an Object[], so it must be tested first to
     * get quoted elements. Primitive arrays are never Object[], so each needs its own branch.
     */
    StringBuilder print(StringBuilder buffer) {
        if (_literal == null) {
            buffer.append("null");
        } else if (_literal instanceof boolean[]) {
            print(buffer, (boolean[])_literal);
        } else if (_literal instanceof byte[]) {
            print(buffer, (byte[])_literal);
        } else if (_literal instanceof char[]) {
            print(buffer, (char[])_literal);
        } else if (_literal instanceof double[]) {
            print(buffer, (double[])_literal);
        } else if (_literal instanceof float[]) {
            print(buffer, (float[])_literal);
        } else if (_literal instanceof int[]) {
            print(buffer, (int[])_literal);
        } else if (_literal instanceof long[]) {
            print(buffer, (long[])_literal);
        } else if (_literal instanceof short[]) {
            print(buffer, (short[])_literal);
        } else if (_literal instanceof String[]) {
            print(buffer, (String[])_literal);
        } else if (_literal instanceof Object[]) {
            // Nested arrays such as int[][] land here, and each inner array prints through its own
            // toString.
            print(buffer, (Object[])_literal);
        } else {
            // Non-array values print through toString, and strings appear without quotes.
            buffer.append(_literal);
        }
        return buffer;
    }

    /**
     * Each overload prints the same form, for example {1,2,3}. An empty array prints {}.
     */
    private static void print(StringBuilder buffer, boolean[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, byte[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, char[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, short[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, int[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, long[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, float[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, double[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, String[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                // Elements are quoted but not escaped. A null element prints as "null", which
                // looks the same as the string "null".
                buffer.append('"');
                buffer.append(array[i]);
                buffer.append('"');
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    private static void print(StringBuilder buffer, Object[] array) {
        if (array == null) {
            buffer.append("null");
        } else {
            buffer.append('{');
            for (int i=0; i < array.length; i++) {
                buffer.append(array[i]);
                buffer.append(i < array.length - 1 ? "," : "");
            }
            buffer.append('}');
        }
    }

    /**
     * The wrapped value; compile encodes array values element by element.
     */
    Object getLiteral() {
        return _literal;
    }

    /**
     * Replaces the transcriber. This is the only way to give one to a literal built from null.
     */
    public void setTranscriber(Transcriber transcriber) {
        _transcriber = transcriber;
    }
}
