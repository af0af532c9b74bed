/*
 * Checked failure raised when an agent operation fails; extends UnknownException.
 */
package com.brimemex.utils.pusk.exceptions;

public class AgentOperationException extends UnknownException
{
    public AgentOperationException(String message) {
        super(message);
    }
}
