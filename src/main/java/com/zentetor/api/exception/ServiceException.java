package com.zentetor.api.exception;

import java.io.IOException;

/**
 * Thrown by ServiceIntercepter when the server answers with an error code. It is an IOException so
 * that OkHttp hands it to the callback's onFailure.
 */
public class ServiceException extends IOException {
    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
