package jec;

/**
 * The requested item does not exist on the server.
 */
public class ItemNotFoundException extends ExchangeGeneralException {

    /**
     * Catch this before its superclass ExchangeGeneralException to tell it apart.
     */
    public ItemNotFoundException(String message) {
        super(message);
    }
}
