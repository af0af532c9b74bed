/*
 * Checked failure raised by script handling; carries only a message.
 */
package com.brimemex.utils.pusk.exceptions;

public class ScriptException extends UnknownException
{
    public ScriptException(String message) {
        super(message);
    }
}
