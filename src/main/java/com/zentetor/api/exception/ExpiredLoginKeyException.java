/*
 * Thrown by ServiceIntercepter for server Code -3, and handlers for ServiceException catch it too,
 * since it is a subtype.
 */
package com.zentetor.api.exception;

public class ExpiredLoginKeyException extends ServiceException {
    public ExpiredLoginKeyException() {
        super();
    }

    public ExpiredLoginKeyException(String message) {
        super(message);
    }

    public ExpiredLoginKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExpiredLoginKeyException(Throwable cause) {
        super(cause);
    }
}
