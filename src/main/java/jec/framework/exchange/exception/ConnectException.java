package jec.framework.exchange.exception;

import jec.ExchangeGeneralException;

/**
 * The server could not be reached.
 */
public class ConnectException extends ExchangeGeneralException {

    /**
     * Messages carry the URL and the I/O error text.
     */
    public ConnectException(String message) {
        super(message);
    }
}
