package jec;

/**
 * An unexpected local failure, e.g. an attachment file that cannot be read.
 */
public class InternalException extends ExchangeGeneralException {

    /**
     * A subclass of ExchangeGeneralException, so catching that also catches this.
     */
    public InternalException(String message) {
        super(message);
    }
}
