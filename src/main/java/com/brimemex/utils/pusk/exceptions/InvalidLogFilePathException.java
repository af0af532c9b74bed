/*
 * Checked failure for an unusable log file path; carries only a message.
 */
package com.brimemex.utils.pusk.exceptions;

public class InvalidLogFilePathException extends UnknownException
{
    public InvalidLogFilePathException(String message) {
        super(message);
    }
}
