/*
 * Connection failure for a connection that cannot be found.
 */
package com.brimemex.utils.pusk.exceptions;

public class NotFoundConnectionException extends ConnectionException
{
    public NotFoundConnectionException(String message) {
        super(message);
    }
}
