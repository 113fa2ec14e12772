package jec.dto;

import java.io.Serializable;

/**
 * A user's free/busy over a time window: one digit per interval (0 free, 1 tentative, 2 busy,
 * 3 out of office).
 */
public class UserAvailabilityData implements Serializable {
    /**
     * e.g. "0022" over four intervals: free, free, busy, busy.
     */
    private String schedulingDataStr;

    public String getSchedulingDataStr() {
        return schedulingDataStr;
    }

    public void setSchedulingDataStr(String schedulingDataStr) {
        this.schedulingDataStr = schedulingDataStr;
    }
}
