package jec;

/**
 * Checked exception thrown by the library for any failure talking to the server.
 */
public class ExchangeGeneralException extends Exception {

    public ExchangeGeneralException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure for getCause() and stack traces.
     */
    public ExchangeGeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
