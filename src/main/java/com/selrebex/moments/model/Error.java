/*
 * Wraps the message of a failed request; RestException and ResponseCallback carry it.
 */
package com.selrebex.moments.model;

public class Error {
    public String message;

    public Error(String message) {
        this.message = message;
    }
}
