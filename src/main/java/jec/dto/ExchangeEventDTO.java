/*
 * Holds one calendar event as plain fields for subject, times, reminders, recurrence flags and
 * attendees, plus a few methods that turn values into text. getFormattedStartDate and
 * getFormattedEndDate choose between an all-day rendering from ExchangeUtil and a plain formatted
 * date. The all-day rendering uses allDayEventTimeShiftGMTString when it is set and timezone
 * otherwise. Attendees live in one AttendeeList, which getToEmailAsStr and getCcEmailAsStr filter
 * by attendee type into joined address strings. The no-shift start and end dates fall back to the
 * ordinary dates on first read and keep that value afterwards.
 */
package jec.dto;

import java.util.Date;
import java.util.Vector;

import jec.framework.exchange.util.ExchangeUtil;
import jec.utils.AppLogger;

/**
 * A DTO object for an exchange event.
 * 
 */
public class ExchangeEventDTO extends ExchangeDTO {
    /**
     * Busy-status strings; busyStatus starts as the "Busy" value, and setBusyStatus stores any
     * string without checking it against these.
     */
    public static final String _calendarBusyStatus_BUSY="Busy";
    public static final String _calendarBusyStatus_FREE="Free";
    public static final String _calendarBusyStatus_TENTATIVE="Tentative";
    public static final String _calendarBusyStatus_OUT_OF_OFFICE="OOF";
    
    /**
     * Codes for instanceType; that field has no initializer, so a new event reads 0, the
     * single-instance code, until setInstanceType is called.
     */
    public static final int EVENT_INSTANCE_TYPE_SINGLE = 0;
    public static final int EVENT_INSTANCE_TYPE_MASTER_RECURRING =  1;
    public static final int EVENT_INSTANCE_TYPE_INSTANCE_RECURRING = 2;
    public static final int EVENT_INSTANCE_TYPE_EXCEPTION_RECURRING = 3;
    
	/**
	 * The valid range enforced by setImportance is 0 through 2 inclusive.
	 */
	public static final int IMPORTANCE_LOW=0;
	public static final int IMPORTANCE_NORMAL=1;
	public static final int IMPORTANCE_HIGH=2;
	
	private String id = null;

	private boolean allDay = false;
	private boolean isRecurrent = false;
	
	private String description=null;
	private String location=null;
	private String subject=null;
	private boolean reminderIsSet=false;
	/**
	 * Lead time in minutes, 15 unless set; it is kept apart from reminderIsSet, and setting one
	 * does not change the other.
	 */
	private int reminderMinutesBeforeStart=15; 
	private Date startDate = null;
	private Date endDate = null;
	private Date lastModifiedDate=null;
    private boolean recurrenceExceptionConf=false;
    private boolean allDayEventManualConf=false;
    /**
     * A null here means the getter falls back to startDate or endDate on first read, as traced in
     * getStartDateNoTzShift and getEndDateNoTzShift.
     */
    private Date startDateNoTzShift=null; 
    private Date endDateNoTzShift=null;
    private String busyStatus = _calendarBusyStatus_BUSY;
    private int importance = IMPORTANCE_NORMAL;
	/**
	 * Free int defaulting to 5; setPriority stores any value, unlike setImportance, which
	 * range-checks.
	 */
	private int priority=5;
	private String timezone;
	private String organizer;
    /**
     * When non-null, this string is passed to ExchangeUtil instead of timezone in both all-day
     * formatting branches.
     */
    private String allDayEventTimeShiftGMTString=null;
    private ExchangeEventAttendeeDTO from=null;
    /**
     * Starts as an empty list so addTo works on a new event without first calling setTo.
     */
    private AttendeeList to= new AttendeeList();
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which fits in int before widening to long; an all-day
     * event shorter than this counts as a one-day event when formatting.
     */
    private static long oneDayMillis=24*3600*1000;
    private String sensitivity = "Normal";
	private Vector categories=null;
    private String rrule=null;
	private boolean recurrenceMasterRecord=false;
	private int instanceType;

    
	/**
     * @return the recurrenceExceptionConf
     */
    public boolean isRecurrenceExceptionConf() {
        return recurrenceExceptionConf;
    }

    /**
     * @param recurrenceExceptionConf the recurrenceExceptionConf to set
     */
    public void setRecurrenceExceptionConf(boolean recurrenceExceptionConf) {
        this.recurrenceExceptionConf = recurrenceExceptionConf;
    }

    /**
     * @return the allDayEventManualConf
     */
    public boolean isAllDayEventManualConf() {
        return allDayEventManualConf;
    }

    /**
     * @param allDayEventManualConf the allDayEventManualConf to set
     */
    public void setAllDayEventManualConf(boolean allDayEventManualConf) {
        this.allDayEventManualConf = allDayEventManualConf;
    }

    public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	/***
	 * Gets the event type of the object: Single, Reccurring, Exception, master
	 */
    public int getInstanceType() {
        return instanceType;
    }
    
    /**
     * Sets the event type of the object: Single, Reccurring, Exception, master
     */
    public void setInstanceType(int instanceType) {
        this.instanceType = instanceType;
    }

    /**
	 * @return the categories
	 */
	public Vector getCategories() {
		return categories;
	}



	/**
	 * @param categories the categories to set
	 */
	public void setCategories(Vector categories) {
		this.categories = categories;
	}
	
	/**
	 * Returns true when any element equals category, false for a null or empty list; the loop
	 * scans the whole list rather than stopping at the first match.
	 */
	public boolean containsCategory(String category){
		boolean result = false;
		if(categories!=null && categories.size()>0){
			for(int index=0;index<categories.size();index++){
				// Each category is cast to String, so a non-String element throws
				// ClassCastException; a null category never matches.
				if(((String)categories.get(index)).equals(category))result =true;
			}
		}
		return result;
	}

	/**
	 * Returns "" when startDate is null. Example: allDay with start 00:00 and end 23:00 the same
	 * day gives 23 hours, under 86,400,000 ms, so the all-day branch runs; start and end exactly
	 * 24 hours apart are not under the limit, so formatDate is used even though allDay is true.
	 */
	public String getFormattedStartDate(){
		String result = "";
		
		if(startDate == null){
			return result;
		}
		
		if(allDay && (endDate==null || (this.endDate.getTime()-this.startDate.getTime()) <oneDayMillis)){
		    if(allDayEventTimeShiftGMTString != null) result = ExchangeUtil.allDayStart(this.startDate, allDayEventTimeShiftGMTString);
		    else result = ExchangeUtil.allDayStart(this.startDate, this.timezone);
			
		}else{
			result = ExchangeUtil.formatDate(this.startDate);
		}
		return result;
	}
	
	/**
	 * Uses the same branch test as getFormattedStartDate, but the all-day case builds the end from
	 * a fresh copy of startDate, so startDate must be set whenever allDay is true; the other
	 * branch formats endDate itself.
	 */
	public String getFormattedEndDate(){
		String result = "";
		if(allDay && (this.endDate==null || (this.endDate.getTime()-this.startDate.getTime()) <oneDayMillis)){
          
            // the all-day end is derived from the start date
            if(allDayEventTimeShiftGMTString != null) result = ExchangeUtil.allDayEnd(new Date(this.startDate.getTime()), allDayEventTimeShiftGMTString);
            else result = ExchangeUtil.allDayEnd(new Date(this.startDate.getTime()), this.timezone);

        }else{
            result = ExchangeUtil.formatDate(this.endDate);
        }
		return result;
	}

    /**
     * Renders allDay as the text "1" or "0".
     */
    public String getFormattedAllDayEvent(){
		String result="0";
	    
	    if(allDay){
			result ="1";
		}
		
	    return result;
		
	}
	
	public boolean getIsAllDayEvent(){
		return allDay;
	}
	
	public void setIsAllDayEvent(boolean isAllDayEvent){
		allDay = isAllDayEvent;
	}
	
	
	public String getDescription() {
		return description;
	}



	public void setDescription(String description) {
		this.description = description;
	}



	public String getId() {
		return id;
	}

	/**
	 * Returns the same id field as getId.
	 */
	public String getUid(){
	    return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}



	public String getLocation() {
		return location;
	}



	public void setLocation(String location) {
		this.location = location;
	}



	public Date getEndDate() {
		return endDate;
	}



	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}



	public Date getStartDate() {
		return startDate;
	}



	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getSubject() {
		return subject;
	}



	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBusyStatus() {
		return busyStatus;
	}

	public void setBusyStatus(String busyStatus) {
		this.busyStatus = busyStatus;
	}


	public boolean getIsRecurrent() {
		return isRecurrent;
	}


	public void setIsRecurrent(boolean isRecurrent) {
		this.isRecurrent = isRecurrent;
	}
    
	/**
	 * Reports the superclass's unique URL id rather than the id field.
	 */
	@Override
    public String toString() {
        return ("id: "+getUniqueIdForUrl() + " subject: "+getSubject() + " startDate: "+getStartDate()+" endDate: "+getEndDate());
    }

	/**
	 * @return the importance
	 */
	public int getImportance() {
		return importance;
	}

	/**
	 * @param importance the importance to set
	 */
	public void setImportance(int importance) {
		// Example: 5 is outside 0..2, so an error is logged and importance becomes 1; 2 is stored
		// as given.
		if(importance<=IMPORTANCE_HIGH && importance>=IMPORTANCE_LOW){
			this.importance = importance;
		}else{
			AppLogger.getLogger().error("importance field is not valid setting default (1).");
			this.importance = IMPORTANCE_NORMAL;
		}
	}
    
    /**
     * Sets the timezone.
     */
    public void setTimezone(String timezone){
        this.timezone = timezone;
    }
    
    public void setAllDayEventTimeShiftGMTString(String allDayEventTimeShiftGMTString){
        this.allDayEventTimeShiftGMTString=allDayEventTimeShiftGMTString;
    }
    
    /**
     * @return the from
     */
    public ExchangeEventAttendeeDTO getFrom() {
        return from;
    }

    /**
     * @param from the from to set
     */
    public void setFrom(ExchangeEventAttendeeDTO from) {
        this.from = from;
    }

    /**
     * @return the to
     */
    public AttendeeList getTo() {
        // Returns the held list itself, not a copy, so the caller's changes show up in this event
        // and in the joined email strings.
        return to;
    }

    /**
     * @param to the to to set
     */
    public void setTo(AttendeeList to) {
        this.to = to;
    }

    /**
     * @param dto
     */
    public void addTo(ExchangeEventAttendeeDTO dto) {
       // Appends to whichever list is current, including one handed in through setTo.
       this.to.add(dto);
        
    }

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Joins the addresses of required-type attendees in list order, with " ," between them:
	 * addresses a and b give "a ,b". Organizer, optional and resource entries are skipped, and the
	 * result is "" when none match. Each element is cast to ExchangeEventAttendeeDTO.
	 */
	public String getToEmailAsStr() {
	    
	    StringBuffer sb = new StringBuffer();
	    for(int i=0;i<to.size();i++){
            if(((ExchangeEventAttendeeDTO)to.get(i)).getType()==ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED){
                if(sb.length()!=0){ sb.append(" "); sb.append(",");  sb.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());}
                else sb.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());
            }
        }
	    
	    return sb.toString();
	}
	
	/**
	 * The same join as getToEmailAsStr, but it keeps only optional-type attendees.
	 */
	public String getCcEmailAsStr() {
	    StringBuffer sb = new StringBuffer();
	    for(int i=0;i<to.size();i++){
            if(((ExchangeEventAttendeeDTO)to.get(i)).getType()==ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL){
                if(sb.length()!=0){ sb.append(" "); sb.append(",");  sb.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());}
                else sb.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());
            }
        }
	    return sb.toString();
	}


    /**
     * @param endDateNoTzShift the endDateNoTzShift to set
     */
    public void setEndDateNoTzShift(Date endDateNoTzShift) {
        this.endDateNoTzShift = endDateNoTzShift;
    }

    /**
     * @param startDateNoTzShift the startDateNoTzShift to set
     */
    public void setStartDateNoTzShift(Date startDateNoTzShift) {
        this.startDateNoTzShift = startDateNoTzShift;
    }

    /**
     * @return the endDateNoTzShift
     */
    public Date getEndDateNoTzShift() {
        // The first read with no value stores the current endDate object in this field, so a later
        // setEndDate does not change what this returns; set endDate before the first read.
        if(this.endDateNoTzShift==null)this.endDateNoTzShift=this.endDate;
        return endDateNoTzShift;
    }

    /**
     * @return the startDateNoTzShift
     */
    public Date getStartDateNoTzShift() {
        // Uses the same lazy fallback and caching as getEndDateNoTzShift, based on startDate.
        if(this.startDateNoTzShift==null)this.startDateNoTzShift=this.startDate;
        return startDateNoTzShift;
    }

	/**
	 * @return the organizer
	 */
	public String getOrganizer() {
		return organizer;
	}

	/**
	 * @param organizer the organizer to set
	 */
	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	/**
	 * @return the timezone
	 */
	public String getTimezone() {
		return timezone;
	}

	public boolean isReminderIsSet() {
		return reminderIsSet;
	}

	public int getReminderMinutesBeforeStart() {
		return reminderMinutesBeforeStart;
	}

	public void setReminderIsSet(boolean reminderIsSet) {
		this.reminderIsSet = reminderIsSet;
	}

	public void setReminderMinutesBeforeStart(int reminderMinutesBeforeStart) {
		this.reminderMinutesBeforeStart = reminderMinutesBeforeStart;
	}

	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	public String getRrule() {
		return rrule;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}


	public boolean isRecurrenceMasterRecord() {
		return recurrenceMasterRecord;
	}

	public void setRecurrenceMasterRecord(boolean recurrenceMasterRecord) {
		this.recurrenceMasterRecord = recurrenceMasterRecord;
	}

	

}
