package jec;

import jec.dto.ExchangeEventDTO;

/**
 * Same criteria as EventSearchCriteria, but an event matches when any one of the criteria that
 * are set matches.
 */
public class OREventSearchCriteria extends EventSearchCriteria {

    public OREventSearchCriteria(String subjectRegex, String locationRegex, String descriptionRegex, int importance, int priority) throws InvalidSearchCriteriaException {
        super(subjectRegex, locationRegex, descriptionRegex, importance, priority);
    }

    public boolean matches(ExchangeEventDTO event) {
        // any = true: one matching criterion is enough; with none set every event still matches.
        return matches(event, true);
    }
}
