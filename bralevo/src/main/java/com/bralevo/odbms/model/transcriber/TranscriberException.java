package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.common.CodedRuntimeException;
import com.bralevo.odbms.common.ExceptionCommon;

import java.io.Serializable;

/**
 * Runtime exception identified by a code string, thrown when a value cannot be
 * converted to or from its stored form. Only this package creates instances.
 */
public final class TranscriberException extends CodedRuntimeException implements Serializable {

    static {
        ExceptionCommon.addExceptionResource(TranscriberException.class, "exceptions");
    }

    TranscriberException(final String code, final Object[] args) {
        super(code, args);
    }
}
