/*
 * Connection failure signalling that an item already exists; message-only constructor.
 */
package com.brimemex.utils.pusk.exceptions;

public class AlreadyExistException extends ConnectionException
{
    public AlreadyExistException(String message) {
        super(message);
    }
}
