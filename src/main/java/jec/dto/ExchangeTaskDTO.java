/*
 * Holds one task as plain fields: subject, sender, dates, progress, priority, status, categories,
 * assignees and reminder. The constructor gives each new task a time-based value through the
 * superclass's setUniqueIdForUrl. Every other member only stores or returns a field, with no
 * checks or conversions.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A DTO object for an exchange task.
 * 
 */

public class ExchangeTaskDTO extends ExchangeDTO implements Serializable{
	
    /**
     * Priority labels are strings; setPriority accepts any string, not only these three.
     */
    public static final String PRIORITY_LOW="Low";
    public static final String PRIORITY_NORMAL="Normal";
    public static final String PRIORITY_HIGH="High";
    
    /**
     * Sensitivity codes; the field holds -1, which matches neither code, until setSensitivity is
     * called.
     */
    public static final int SENSITIVITY_PUBLIC=0;
    public static final int SENSITIVITY_PRIVATE=2;
    
	private String subject;
    private String from;
    private String description;
    private boolean completed;
    private String uid;
    private Date creationDate;
    private Date lastModifiedDate;
    private Date dueDate;
    private Date startDate;
    /**
     * The percentage is kept as text rather than as a number, so callers parse it themselves.
     */
    private String percentComplete;
    private String priority;
    private String status;
	private Vector categories=null;
    /**
     * Stored as given; getAssignEmails returns the same array, so changes made through it affect
     * this task.
     */
    private String[] assignEmails=null;
    /**
     * False unless setSendTask(true) is called.
     */
    private boolean sendTask = false;
    
    /**
     * The reminder flag and reminderDate are set separately, and setting one leaves the other
     * unchanged.
     */
    private boolean reminder=false;
    private Date reminderDate=null;
    private String importance;
    private int sensitivity = -1;

    
    
    public String getContentClass() {
		return contentClass;
	}

	public void setContentClass(String contentClass) {
		this.contentClass = contentClass;
	}

	/**
	 * Declared after its accessors; it is null until setContentClass is called.
	 */
	private String contentClass;

    
	public int getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(int sensitivity) {
		this.sensitivity = sensitivity;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public Date getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}

	public boolean isReminder() {
		return reminder;
	}

	public void setReminder(boolean reminder) {
		this.reminder = reminder;
	}

	public ExchangeTaskDTO(){
	    // Seeds the URL id with the current time in milliseconds, or one more than the last such id
	    // when tasks are built within the same millisecond, so each gets its own id.
	    setUniqueIdForUrl(""+lastTimeId.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis())));
	}
	
    public Vector getCategories() {
		return categories;
	}

	public void setCategories(Vector categories) {
		this.categories = categories;
	}

	public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setIsCompleted(boolean completed) {
        this.completed = completed;
    }
    
    
    public String getSubject() {
        return subject;
    }

    public String getFrom() {
        return from;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getUid() {
        return uid;
    }

    public void setCreationDate(Date date) {
        creationDate = date;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setLastModifiedDate(Date date) {
        lastModifiedDate =date;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }
    

    public void setStartDate(Date date) {
        startDate = date;
    }

    public void setPercentComplete(String percentComplete) {
        this.percentComplete = percentComplete;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getPercentComplete() {
        return percentComplete;
    }

    public String getPriority() {
        return priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String[] getAssignEmails() {
        return assignEmails;
    }

    public void setAssignEmails(String[] assignEmails) {
        this.assignEmails = assignEmails;
    }

    public boolean isSendTask() {
        return sendTask;
    }

    public void setSendTask(boolean sendTask) {
        this.sendTask = sendTask;
    }
}
