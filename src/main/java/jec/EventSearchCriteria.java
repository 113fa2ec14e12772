package jec;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jec.dto.ExchangeEventDTO;

/**
 * Filters events on subject, location and description (Java regular expressions that must match
 * the whole text; null = no filter, a null event field counts as "") and on importance and
 * priority (-1 = no filter). An event matches when all the criteria that are set match.
 */
public class EventSearchCriteria {
    /**
     * Index 0 subject, 1 location, 2 description, in the order of texts in matches; a null slot
     * means that criterion is not set.
     */
    private Pattern[] patterns = new Pattern[3];
    private int importance;
    private int priority;

    public EventSearchCriteria(String subjectRegex, String locationRegex, String descriptionRegex, int importance, int priority) throws InvalidSearchCriteriaException {
        // -1 is the no-filter value tested in matches; anything below it is rejected here.
        if (importance < -1 || priority < -1) {
            throw new InvalidSearchCriteriaException("importance and priority must be -1 (no filter) or more: " + importance + ", " + priority);
        }
        String[] regex = {subjectRegex, locationRegex, descriptionRegex};
        try {
            for (int i = 0; i < regex.length; i++) {
                // DOTALL so that ".*" also matches a description of several lines.
                if (regex[i] != null) patterns[i] = Pattern.compile(regex[i], Pattern.DOTALL);
            }
        } catch (PatternSyntaxException e) {
            throw new InvalidSearchCriteriaException("invalid regular expression: " + e.getMessage());
        }
        this.importance = importance;
        this.priority = priority;
    }

    public boolean matches(ExchangeEventDTO event) {
        return matches(event, false);
    }

    /**
     * any = false: every criterion that is set must match; any = true: one is enough.
     * With no criterion set every event matches.
     */
    protected boolean matches(ExchangeEventDTO event, boolean any) {
        String[] texts = {event.getSubject(), event.getLocation(), event.getDescription()};
        int set = 0;
        int hits = 0;
        for (int i = 0; i < patterns.length; i++) {
            if (patterns[i] != null) {
                set++;
                // matches() needs the whole text to match, so "Lunch" misses "Team Lunch" while
                // ".*Lunch.*" hits it.
                if (patterns[i].matcher(texts[i] == null ? "" : texts[i]).matches()) hits++;
            }
        }
        if (importance != -1) {
            set++;
            if (event.getImportance() == importance) hits++;
        }
        if (priority != -1) {
            set++;
            if (event.getPriority() == priority) hits++;
        }
        return any ? (set == 0 || hits > 0) : hits == set;
    }
}
