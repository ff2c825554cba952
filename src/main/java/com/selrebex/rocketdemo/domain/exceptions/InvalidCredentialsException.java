/*
 * Checked exception that carries only a message.
 */
package com.selrebex.rocketdemo.domain.exceptions;

@SuppressWarnings("serial")
public class InvalidCredentialsException extends Exception {

    public InvalidCredentialsException(String message) {
        super(message);
    }
}
