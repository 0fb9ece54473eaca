/*
 * Checked exception that carries a user-facing message and cause, plus a separate developer
 * message read through getDeveloperMessage.
 */
package com.melnovio.common;

public class InternalDevException extends Exception {
    private final String developMessage;

    public InternalDevException(String displayMessage, Throwable cause, String developMessage) {
        super(displayMessage, cause);
        this.developMessage = developMessage;
    }

    public String getDeveloperMessage() {
        return developMessage;
    }
}
