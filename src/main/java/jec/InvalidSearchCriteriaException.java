package jec;

/**
 * A search criteria object was given an invalid regular expression or value.
 */
public class InvalidSearchCriteriaException extends ExchangeGeneralException {

    /**
     * Thrown by the EventSearchCriteria constructor, also for OREventSearchCriteria.
     */
    public InvalidSearchCriteriaException(String message) {
        super(message);
    }
}
