/*
 * Wraps an XA error code together with a datastore error code. The datastore code's text is
 * appended to the message unless it is the no-error code. The one-argument constructor defaults
 * the XA code to XAER_PROTO, and the two-argument constructor defaults the datastore code to
 * NO_ERROR.
 */
package com.bralevo.odbms;

import javax.transaction.xa.XAException;

public class BralevoXAException extends XAException {
    public final int datastoreErrorCode;

    public BralevoXAException(String message, int xa, int dse) {
        super(message+verr(dse));
        this.errorCode = xa;
        this.datastoreErrorCode = dse;
    }

    public BralevoXAException(String message, int xa) {
        this(message, xa, DatastoreErrorCodes.NO_ERROR.getCode());
    }

    public BralevoXAException(String message) {
        this(message, XAException.XAER_PROTO);
    }

    /**
     * Returns an empty string for NO_ERROR. For any other code it returns the enum name when the
     * valueOf lookup finds one, and otherwise the code in decimal.
     */
    private static String verr(int dse) {
        return dse == DatastoreErrorCodes.NO_ERROR.getCode()
                ? ""
                : DatastoreErrorCodes.valueOf(dse) == null ? String.valueOf(dse) : DatastoreErrorCodes.valueOf(dse).toString();
    }
}
