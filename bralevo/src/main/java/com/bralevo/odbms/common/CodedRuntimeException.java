package com.bralevo.odbms.common;

/**
 * This class allows you to create <code>RuntimeException</code>s that make
 * full use of the <i>localization</i> <i>resource</i> reference found
 * in <code>java.util.ResourceBundle</code>.
 * <p/>
 * <b>Usage</p>
 * <p/>
 * The sub classes of <code>CodedRuntimeException</code> should
 * invoke static method <code>addExceptionResource(Class, String)</code>
 * for registering a <i>namespace</i> (<code>Class</code>) to a
 * <code>java.util.ResourceBundle</code> name.
 * <p/>
 * <code>
 * public class DataStoreException extends CodedRuntimeException {<br/>
 * &nbsp;private static final String DB_EXCEPTION_MESSAGES = "com.bralevo.DBException";
 * <br/>
 * &nbsp;static { <br/>
 * &nbsp;&nbsp; addExceptionResource(DataStoreException.class,DB_EXCEPTION_MESSAGES);
 * <br/>
 * &nbsp;}<br/>
 * &nbsp; // rest of API <br/>
 * }</code>
 * So, when the exception is thrown, the message will be retrieved from the
 * resource bundle if it exists there. Otherwise the class name followed by
 * the code passed to the constructor is returned.
 *
 * @see java.util.ResourceBundle
 * @see java.util.Locale
 * @see java.util.MissingResourceException
 */

public class CodedRuntimeException extends RuntimeException {
	/**
	 * Message format arguments. Null means the message is looked up without formatting.
	 */
	private final Object[] _arguments;

	/**
	 * ************** C O N S T R U C T O R S
	 * <p/>
	 * Creates CodedRuntimeException with all its fields initialized to null.
	 */
	public CodedRuntimeException() {
		super();

		_arguments = null;
	}

	/**
	 * Creates CodedRuntimeException with no arguments and given errorCode.
	 *
	 * @param errorCode Error CodedRuntimeException id. String.
	 */
	public CodedRuntimeException(String errorCode) {
		super(errorCode);

		_arguments = null;
	}

	/**
	 * Creates CodedRuntimeException with an array of arguments and
	 * given errorCode.
	 *
	 * @param errorCode Error CodedRuntimeException id. String.
	 * @param arguments Object array. Message parameters for formatting
	 *                  parameterized messages.
	 *                  Can pass null for no arguments.
	 */
	public CodedRuntimeException(String errorCode, Object[] arguments) {
		super(errorCode);

		// The array is copied, so later changes to the caller's array do not alter the message.
		// The elements themselves are shared.
		_arguments = (arguments == null ? null : arguments.clone());
	}

	/**
	 * Build an CodedRuntimeException using a Throwable.
	 *
	 * @param cause Throwable exception.
	 */
	public CodedRuntimeException(Throwable cause) {
		// Throwable(Throwable) stores cause.toString() as the detail message, so getErrorCode
		// returns that text rather than a code.
		super(cause);
		_arguments = null;
	}

	/**
	 * Creates an CodedRuntimeException with no arguments, given message id
	 * and associated cause Throwable exception.
	 *
	 * @param errorCode     Error CodedRuntimeException id. String.
	 * @param causableExcep Associated throwable.
	 */
	public CodedRuntimeException(String errorCode, Throwable causableExcep) {
		super(errorCode, causableExcep);
		_arguments = null;
	}

	/**
	 * Creates an CodedRuntimeException with an array of arguments and
	 * given message id and associated cause Throwable exception.
	 *
	 * @param errorCode     Error CodedRuntimeException id. String.
	 * @param arguments     Object array. Message parameters for formatting
	 *                      parameterized messages.
	 *                      Can pass null for no arguments.
	 * @param causableExcep Associated throwable.
	 */
	public CodedRuntimeException(String errorCode, Object[] arguments,
								 Throwable causableExcep) {
		super(errorCode, causableExcep);

		_arguments = (arguments == null ? null : arguments.clone());
	}


	//===============================================
	// getMessage
	//===============================================

	/**
	 * Gets the error message for this exception. The message is looked up
	 * in the resource bundle registered for this exception's class and
	 * formatted with the arguments, if any.
	 *
	 * @return The message, or the class name followed by the error code
	 *         when no message is found.
	 */
	@Override
	public final String getMessage() {
		// The error code is kept as Throwable's detail message. super.getMessage() reads it back
		// unchanged because this method overrides the lookup.
		String supermsg = super.getMessage();

		// The runtime class is used, so a subclass is looked up under the resource bundle it
		// registered.
		Class<? extends CodedRuntimeException> _class = getClass();

		String msg;
		if (_arguments == null) {
			msg = ExceptionCommon.getMessage(_class, supermsg);
		} else {
			msg = ExceptionCommon.getMessage(_class, supermsg, _arguments);
		}

		// A null result means no message was found for this class and code.
		if (msg == null) {
			//Message not found in the resource bundle
			String className = _class.getName();

			// Example: class com.x.FooException with code "E1" gives "com.x.FooException: E1". A
			// null code gives the class name alone.
			msg = (supermsg == null ? className : className + ": " + supermsg);
		}
		return msg;
	}

	/**
	 * Gets a description of this Throwable. The message
	 * is got from method <code>getMessage()</code>.
	 *
	 * @return A description of this Throwable.
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	@Override
	public final String getLocalizedMessage() {
		// doesn't localize anything
		return getMessage();
	}

	/**
	 * Returns the error code passed to the constructor.
	 *
	 * @return The error code.
	 */
	public final String getErrorCode() {
		// Skips the resource lookup done in getMessage and returns the raw code.
		return super.getMessage();
	}

	/**
	 * <i>Registers</i> a <code>java.util.ResourceBundle</code> name against
	 * a <i>namespace</i> (<code>java.lang.Class</code>).
	 * <p/>
	 * Normally it will be invoked from classes extending <code>CodedRuntimeException</code>.
	 *
	 * @param name_space                <code>Class</code> working as <i>namespace</i>.
	 * @param messageResourceBundleName The <code>java.util.ResourceBundle</code> name.
	 */
	protected static void addExceptionResource(Class<?> name_space, String messageResourceBundleName) {
		// Registration goes to ExceptionCommon, which getMessage also reads. Calling this from a
		// subclass static block registers it before any instance builds a message.
		ExceptionCommon.addExceptionResource(name_space, messageResourceBundleName);
	}

}
