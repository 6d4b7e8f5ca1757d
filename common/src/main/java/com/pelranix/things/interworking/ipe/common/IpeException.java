/*
 * Unchecked exception for IPE failures, offering the usual RuntimeException constructors, so
 * callers need not declare it.
 */
package com.pelranix.things.interworking.ipe.common;

public class IpeException extends RuntimeException {

    public IpeException() {
    }

    public IpeException(String message) {
        super(message);
    }

    public IpeException(String message, Throwable cause) {
        super(message, cause);
    }

    public IpeException(Throwable cause) {
        super(cause);
    }

    protected IpeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);

    }

}
