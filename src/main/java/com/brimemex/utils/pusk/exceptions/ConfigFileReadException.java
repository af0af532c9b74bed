/*
 * Checked failure for reading the configuration file; carries only a message.
 */
package com.brimemex.utils.pusk.exceptions;

public class ConfigFileReadException extends UnknownException
{
    public ConfigFileReadException(String message) {
        super(message);
    }
}
