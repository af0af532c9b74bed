/*
 * Authentication failure specific to a cluster, under AuthenticationException.
 */
package com.brimemex.utils.pusk.exceptions;

public class ClusterAuthenticationException extends AuthenticationException
{
    public ClusterAuthenticationException(String message) {
        super(message);
    }
}
