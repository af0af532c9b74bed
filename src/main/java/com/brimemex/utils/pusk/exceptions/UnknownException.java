/*
 * Root checked exception of this hierarchy; every other exception type here extends it.
 */
package com.brimemex.utils.pusk.exceptions;

public class UnknownException extends Exception
{
    public UnknownException(String message) {
        super(message);
    }
}
