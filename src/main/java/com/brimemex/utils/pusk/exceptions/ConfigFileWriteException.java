/*
 * Checked failure for writing the configuration file; carries only a message.
 */
package com.brimemex.utils.pusk.exceptions;

public class ConfigFileWriteException extends UnknownException
{
    public ConfigFileWriteException(String message) {
        super(message);
    }
}
