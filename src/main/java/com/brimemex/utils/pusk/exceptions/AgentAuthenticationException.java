/*
 * Checked failure for agent authentication, a kind of AuthenticationException.
 */
package com.brimemex.utils.pusk.exceptions;

public class AgentAuthenticationException extends AuthenticationException {

    public AgentAuthenticationException(String message) {
        super(message);
    }

}
