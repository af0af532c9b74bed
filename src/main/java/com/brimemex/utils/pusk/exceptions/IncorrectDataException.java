/*
 * Checked failure for rejected input data, carrying only a message.
 */
package com.brimemex.utils.pusk.exceptions;

public class IncorrectDataException extends UnknownException
{
    public IncorrectDataException(String message) {
        super(message);
    }
}
