/*
 * Authentication failure specific to an infobase, under AuthenticationException.
 */
package com.brimemex.utils.pusk.exceptions;

public class InfoBaseAuthenticationException extends AuthenticationException
{
    public InfoBaseAuthenticationException(String message) {
        super(message);
    }
}
