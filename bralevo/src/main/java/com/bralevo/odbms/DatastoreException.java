/*
 * Carries datastore failures as coded runtime exceptions, whose text code and arguments are handed
 * to CodedRuntimeException. Server errors arrive as a numeric code mapped to DatastoreErrorCodes,
 * together with the RPC name, the database and an optional server error stack. Other failures use
 * a text code, a network cause, or an array of nested exceptions. isFatal separates retryable lock
 * conflicts from all other errors and recurses into nested members. Both printStackTrace overloads
 * append the nested traces and the server error stack after the usual Java trace.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.CodedRuntimeException;
import com.bralevo.odbms.common.ExceptionCommon;
import com.bralevo.odbms.net.ErrorStackEntry;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;

/**
 * This represents an error from the datastore.
 */
public final class DatastoreException extends CodedRuntimeException implements
        Serializable {

    /**
     * Message key used by the numeric-code constructor, whose three arguments are the error text,
     * the RPC and the database.
     */
    public static final String DATASTORE_ERROR = "DATASTORE_ERROR";
    /**
     * Message key of the network constructor, with the database name and address as its only
     * argument.
     */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String CANT_ALLOCATE_CONNECTION =
            "CANT_ALLOCATE_CONNECTION";
    public static final String CANT_CLOSE_CONNECTIONS =
            "CANT_CLOSE_CONNECTIONS";
    public static final String TRANSACTION_ACTIVE = "TRANSACTION_ACTIVE";
    public static final String TRANSACTION_INACTIVE = "TRANSACTION_INACTIVE";
    public static final String ALREADY_CLOSED = "ALREADY_CLOSED";
    public static final String FACTORY_FROZEN = "FACTORY_FROZEN";
    public static final String CREATED_BY_FACTORY = "CREATED_BY_FACTORY";
    public static final String DATASTORE_NOT_CONNECTED =
            "DATASTORE_NOT_CONNECTED";
    /**
     * Message key of the nested-exception constructors, which pass no message arguments.
     */
    public static final String NESTED_ERRORS = "NESTED_ERRORS";
    public static final String QUERY_CLASS_UNDEFINED =
            "QUERY_CLASS_UNDEFINED";
    public static final String INVALID_CONNECTION_PARAMETER =
            "INVALID_CONNECTION_PARAMETER";
    public static final String OBJECT_NOT_FOUND =
            "OBJECT_NOT_FOUND";
    public static final String FTS_PRIMARY_SERVER_UNAVAILABLE =
            "FTS_PRIMARY_SERVER_UNAVAILABLE";

    public static final String DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO =
            "DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO";
    public static final String DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES =
            "DATASTORE_DOES_NOT_SUPPORT_COMPOUND_INDEXES";
    public static final String DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES =
            "DATASTORE_DOES_NOT_SUPPORT_INDEX_NAMES";
    /**
     * DatastoreGroupedSet.add throws this with the toString of each object that has no
     * DatastoreInfo as the arguments.
     */
    public static final String DATASTORE_UNKNOWN =
            "DATASTORE_UNKNOWN";
    public static final String INTERNAL_ERROR ="INTERNAL ERROR";

    /** Schema changed on the server */
    public static final String SCHEMA_MODIFICATION_DETECTED =
            "SCHEMA_MODIFICATION_DETECTED";

    /**
     * Private keys for the headings that printStackTrace prints through
     * ExceptionCommon.getMessage; the nested heading takes the member's index as its argument.
     */
    private static final String DATASTORE_NESTED_EXCEPTION =
            "DATASTORE_NESTED_EXCEPTION";
    private static final String DATASTORE_ERROR_STACK_TRACE =
            "DATASTORE_ERROR_STACK_TRACE";

    /**
     * Null when the numeric constructor receives a code that DatastoreErrorCodes.valueOf does not
     * map; every other constructor sets NO_ERROR.
     */
    private final DatastoreErrorCodes _error;

    private final DatastoreInfo _datastoreInfo;

    /**
     * Values returned by getActionNeeded; only the two-argument nested constructor can store
     * anything other than ACTION_NONE.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_ROLLBACK = 1;
    public static final int ACTION_TERMINATE = 2;
    public static final int ACTION_COMMIT = 3;

    private final int _actionNeeded;

    /**
     * Only the numeric constructor sets this and it may pass null; all other constructors leave it
     * null, which is why printStackTrace checks it.
     */
    private ErrorStackEntry[] _errorStack;

    /**
     * Instances from the single-failure constructors share one empty array; isFatal and both print
     * methods read its length.
     */
    private final DatastoreException[] _nested;

    /**
     * For standard library exception resources.
     */
    static {
        // Registers the "exceptions" resource for this class with the common exception support, so
        // its message keys can be resolved.
        addExceptionResource(DatastoreException.class, "exceptions");
    }

    /**
     * Returns the DatastoreErrorCodes text for a mapped code. For an unmapped code such as 1234 it
     * builds "1234: use the command line tool verr 1234, to get detailed information about the
     * error".
     */
    private static Object getErrorMessage(int code){
        DatastoreErrorCodes error =
                DatastoreErrorCodes.valueOf(code);
        if (error != null) {
            return error.toString();
        }else{
            return new StringBuilder()
            .append(code)
            .append(": ")
            .append("use the command line tool verr ")
            .append(code)
            .append(", to get detailed information about the error")
            .toString();
        }
    }

    /**
     * The code is decoded twice, once for the message text and once for _error, so an unmapped
     * code yields both the fallback text and a null _error.
     */
    public DatastoreException(int error, String rpc, String database,
            DatastoreInfo datastoreInfo, ErrorStackEntry[] stack){
        super(DATASTORE_ERROR, new Object[] {
                getErrorMessage(error), rpc, database });
        this._error = DatastoreErrorCodes.valueOf(error);
        this._actionNeeded = ACTION_NONE;
        this._errorStack = stack;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = datastoreInfo;
    }

    /**
     * Keeps the transport failure as the cause. isFatal still reports this exception fatal through
     * the NO_ERROR default branch, not through the cause test.
     */
    public DatastoreException(Throwable cause, String dbNameAndAddress) {
        super(NETWORK_ERROR, new Object[] { dbNameAndAddress }, cause);
        this._error = DatastoreErrorCodes.NO_ERROR;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    public DatastoreException(String txtCode, Throwable cause) {
        super(txtCode, cause);
        this._error = DatastoreErrorCodes.NO_ERROR;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    public DatastoreException(String txtCode) {
        super(txtCode);
        this._error = DatastoreErrorCodes.NO_ERROR;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    public DatastoreException(String txtCode, DatastoreInfo datastoreInfo) {
        super(txtCode);
        this._error = DatastoreErrorCodes.NO_ERROR;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = datastoreInfo;
    }

    /**
     * Package-private form that takes a text code with message arguments, as DatastoreGroupedSet
     * uses for DATASTORE_UNKNOWN.
     */
    DatastoreException(String txtCode, Object[] args) {
        super(txtCode, args);
        this._error = DatastoreErrorCodes.NO_ERROR;
        this._actionNeeded = ACTION_NONE;
        this._nested = EMPTY_NESTED_EXCEPTIONS;
        this._datastoreInfo = null;
    }

    /**
     * nested must not be null, because isFatal and both print methods read its length.
     */
    public DatastoreException(DatastoreException[] nested) {
        this(nested, ACTION_NONE);
    }

    /**
     * actionNeeded is stored as given and should be one of the ACTION_ constants.
     */
    public DatastoreException(DatastoreException[] nested, int actionNeeded) {
        super(NESTED_ERRORS);
        this._error = DatastoreErrorCodes.NO_ERROR;
        this._actionNeeded = actionNeeded;
        this._nested = nested;
        this._datastoreInfo = null;
    }

    public DatastoreErrorCodes getDatastoreErrorCode(){
        return _error;
    }

    public DatastoreInfo getDatastoreInfo() {
        return _datastoreInfo;
    }

    /**
     * @return ACTION_NONE, ACTION_ROLLBACK, ACTION_TERMINATE, ACTION_COMMIT
     */
    public int getActionNeeded() {
        return _actionNeeded;
    }

    /**
     *
     * @return <code>true</code> if this exception doesn't represent a 'test&set' error
     * and if calling code needs to handle it as an exceptional situation.
     * Returns <code>false</code> otherwise.
     */
    public boolean isFatal(){
        // Lock timeout, would-block and deadlock are retryable and not fatal. Every other non-null
        // code, including NO_ERROR, is fatal. A group of nested exceptions is judged by its members.
        if (_error != null && this._nested.length == 0){
            // This branch covers every instance except those with a null _error or with nested
            // members. The cause test below is reached only in those two cases, and there a cause
            // outranks the members.
            switch(_error){
            case SM_LOCK_TIMEDOUT:
            case SM_LOCK_WOULDBLOCK:
            case SM_LOCK_DEADLOCK:
                return false;
            default:
                return true;
            }
        }else if (getCause() != null){
            // Connection problems, etc
            return true;
        }else if (this._nested.length > 0){
            // One fatal member makes the group fatal. Members with SM_LOCK_DEADLOCK and
            // SM_LOCK_TIMEDOUT give false; adding a NO_ERROR member gives true.
            for (int i = 0; i < _nested.length; i++) {
                if (_nested[i].isFatal()) return true;
            }
            return false;
        }
        // Reached only by a numeric-code exception with an unmapped code and no cause.
        return false;
    }

    /**
     * Returns the stored array itself, which may be null.
     */
    public ErrorStackEntry[] getDatastoreErrorStack(){
        return _errorStack;
    }

    public DatastoreException[] getNestedExceptions() {
        return _nested;
    }

    /**
     * Each nested member's full trace follows under a separator and an indexed heading. The server
     * stack then prints one line per entry, for example "[7] at lock.c:42", with each parameter
     * indented beneath it as "[key] == [value]".
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        for (int i = 0; i < _nested.length; i++) {
            s.println("----------------------------------------");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_NESTED_EXCEPTION, new Object[]{new Integer(i)}));
            _nested[i].printStackTrace(s);
        }
        if (_errorStack != null) {
            s.println("    ----------------------------------------");
            s.print("    ");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_ERROR_STACK_TRACE));
            for (int i = 0; i < _errorStack.length; i++) {
                s.print("        [");
                s.print(_errorStack[i].getError());
                s.print("] at ");
                s.print(_errorStack[i].getSourceFile());
                s.print(":");
                s.print(_errorStack[i].getLineNumber());
                s.println();
                for (Map.Entry<String, String> entry :
                    _errorStack[i].getParameters().entrySet()) {
                    s.print("            [");
                    s.print(entry.getKey());
                    s.print("] == [");
                    s.print(entry.getValue());
                    s.println("]");
                }
            }
        }
    }

    /**
     * Gives the same output as the PrintStream overload; keep both bodies in step so both sinks
     * print the same text.
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        for (int i = 0; i < _nested.length; i++) {
            s.println("----------------------------------------");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_NESTED_EXCEPTION, new Object[]{new Integer(i)}));
            _nested[i].printStackTrace(s);
        }
        if (_errorStack != null) {
            s.println("    ----------------------------------------");
            s.print("    ");
            s.println(ExceptionCommon.getMessage(DatastoreException.class,
                    DATASTORE_ERROR_STACK_TRACE));
            for (int i = 0; i < _errorStack.length; i++) {
                s.print("        [");
                s.print(_errorStack[i].getError());
                s.print("] at ");
                s.print(_errorStack[i].getSourceFile());
                s.print(":");
                s.print(_errorStack[i].getLineNumber());
                s.println();
                for (Map.Entry<String, String> entry :
                    _errorStack[i].getParameters().entrySet()) {
                    s.print("            [");
                    s.print(entry.getKey());
                    s.print("] == [");
                    s.print(entry.getValue());
                    s.println("]");
                }
            }
        }
    }

    private static final DatastoreException[] EMPTY_NESTED_EXCEPTIONS =
            new DatastoreException[0];

}
