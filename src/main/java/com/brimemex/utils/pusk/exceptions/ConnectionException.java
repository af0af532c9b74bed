/*
 * Base type for connection failures such as already-exists and not-found.
 */
package com.brimemex.utils.pusk.exceptions;

public class ConnectionException extends UnknownException
{
    public ConnectionException(String message) {
        super(message);
    }
}
