/*
 * Base type for the agent, cluster and infobase authentication failures.
 */
package com.brimemex.utils.pusk.exceptions;

public class AuthenticationException extends UnknownException
{
    public AuthenticationException(String message) {
        super(message);
    }
}
