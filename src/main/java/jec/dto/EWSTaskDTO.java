/*
 * Holds the fields of a task for creating or updating it, with the item id and change key
 * inherited from EWSDTO. Dates are java.util.Date objects stored by reference, and the other
 * fields are plain strings passed on as given.
 */
package jec.dto;

import java.util.Date;

/**
 * A task for EwsRequestBuilder.buildCreateTask / buildUpdateTask. importance: Low/Normal/High;
 * status: NotStarted, InProgress, Completed, WaitingOnOthers or Deferred (null = NotStarted on create).
 */
public class EWSTaskDTO extends EWSDTO {
    private String subject;
    private String body;
    private String importance;
    /**
     * Start, due and reminder times are three independent Dates; no order between them is enforced
     * here.
     */
    private Date startDate;
    private Date dueDate;
    private Date reminderDueBy;
    /**
     * A String, so neither a number format nor a 0..100 range is checked here.
     */
    private String percentComplete;
    /**
     * Starts null; on create the builder then uses NotStarted.
     */
    private String status;

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public String getImportance() { return importance; }
    public void setImportance(String importance) { this.importance = importance; }

    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }

    public Date getDueDate() { return dueDate; }
    public void setDueDate(Date dueDate) { this.dueDate = dueDate; }

    public Date getReminderDueBy() { return reminderDueBy; }
    public void setReminderDueBy(Date reminderDueBy) { this.reminderDueBy = reminderDueBy; }

    public String getPercentComplete() { return percentComplete; }
    public void setPercentComplete(String percentComplete) { this.percentComplete = percentComplete; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
}
