/*
 * Checked exception that carries only a message.
 */
package com.selrebex.rocketdemo.domain.exceptions;

@SuppressWarnings("serial")
public class ServerConnectionException extends Exception {

    public ServerConnectionException(String message) {
        super(message);
    }
}
