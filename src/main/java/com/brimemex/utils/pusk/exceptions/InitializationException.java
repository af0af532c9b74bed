/*
 * Checked failure raised during initialization; carries only a message.
 */
package com.brimemex.utils.pusk.exceptions;

public class InitializationException extends UnknownException {

    public InitializationException(String message) {
        super(message);
    }
}
