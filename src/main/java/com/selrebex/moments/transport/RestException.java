/*
 * Carries the status code and Error of a failed request. For example, 404 with message "missing"
 * gives the message "404: missing", and a null error gives "404: ".
 */
package com.selrebex.moments.transport;

import com.selrebex.moments.model.Error;

/**
 * A failed request, thrown from inside a response callback, so unchecked.
 */
public class RestException extends RuntimeException {
    public final int statusCode;
    public final Error error;

    public RestException(int statusCode, Error error) {
        super(statusCode + ": " + (error != null ? error.message : ""));
        this.statusCode = statusCode;
        this.error = error;
    }
}
