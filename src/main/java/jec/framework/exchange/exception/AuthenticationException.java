package jec.framework.exchange.exception;

import jec.ExchangeGeneralException;

/**
 * The server refused the credentials (HTTP 401/440 or a failed form sign-in).
 */
public class AuthenticationException extends ExchangeGeneralException {

    /**
     * Messages name the user and the URL or sign-in path.
     */
    public AuthenticationException(String message) {
        super(message);
    }
}
