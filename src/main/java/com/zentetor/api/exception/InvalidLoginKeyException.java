/*
 * Thrown by ServiceIntercepter for server Code -2, and handlers for ServiceException catch it too,
 * since it is a subtype.
 */
package com.zentetor.api.exception;

public class InvalidLoginKeyException extends ServiceException {
    public InvalidLoginKeyException() {
        super();
    }

    public InvalidLoginKeyException(String message) {
        super(message);
    }

    public InvalidLoginKeyException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidLoginKeyException(Throwable cause) {
        super(cause);
    }
}
