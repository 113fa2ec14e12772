package jec.dto;

import java.io.Serializable;

public class RecurrenceDTO implements Serializable{
  
	/**
	 * These are instance fields, not static constants, so they need an instance and can be
	 * reassigned.
	 */
	public int RECURTYPE_SINGLE=0; 
	public int RECURTYPE_DAILY=1; 
	public int RECURTYPE_WEEKLY=2; 
	public int RECURTYPE_MONTHLY=3;
	public int RECURTYPE_YEARLY=4;
	
	/**
	 * The default is a weekday daily rule starting weeks on Monday.
	 */
	private String rrule="FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR;WKST=MO";
	private int timezoneId=10;
	private int recurtype=RECURTYPE_DAILY;
	/**
	 * The default end date is far in the future, so the pattern never ends unless this is set.
	 */
	private String patternEnd="9999-12-31T05:00:00.000Z";

	/**
	 * @return the rrule
	 */
	public String getRrule() {
		return rrule;
	}

	/**
	 * @param rrule the rrule to set
	 */
	public void setRrule(String rrule) {
		this.rrule = rrule;
	}

	/**
	 * @return the timezoneId
	 */
	public int getTimezoneId() {
		return timezoneId;
	}

	/**
	 * @param timezoneId the timezoneId to set
	 */
	public void setTimezoneId(int timezoneId) {
		this.timezoneId = timezoneId;
	}

	/**
	 * @return the recurtype
	 */
	public int getRecurtype() {
		return recurtype;
	}

	/**
	 * @param recurtype the recurtype to set
	 */
	public void setRecurtype(int recurtype) {
		this.recurtype = recurtype;
	}



	/**
	 * @return the patternEnd
	 */
	public String getPatternEnd() {
		return patternEnd;
	}

	/**
	 * @param patternEnd the patternEnd to set
	 */
	public void setPatternEnd(String patternEnd) {
		this.patternEnd = patternEnd;
	}
	

}
