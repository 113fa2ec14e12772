/*
 * Keeps event attendees in a list that remembers whether a required or an optional attendee was
 * added, so hasRequired and hasOptional need no scan.
 */
package jec.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class AttendeeList extends ArrayList implements Serializable {
    private boolean requiredSeen = false;
    private boolean optionalSeen = false;
	
    public boolean hasRequired() {
        return requiredSeen;
    }
    public boolean hasOptional() {
        return optionalSeen;
    }
    
    /**
     * Only add(Object) sets the flags, and nothing clears them; a non-attendee argument throws
     * ClassCastException before anything is stored.
     */
    @Override
    public boolean add(Object obj) {
        // attendee type 1 = required, 3 = optional
        if (((ExchangeEventAttendeeDTO)obj).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED) {
            requiredSeen = true;
        }
        if (((ExchangeEventAttendeeDTO)obj).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL) {
            optionalSeen = true;
        }
        return super.add(obj);
    }
}
