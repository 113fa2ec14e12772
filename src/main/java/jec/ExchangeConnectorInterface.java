/*
 * Declares the mailbox operations a connector offers: sign-in setup, email, contacts, calendar
 * events, tasks, folders and attachments. Each method that reads or writes mailbox items declares
 * the checked ExchangeGeneralException. A caller that catches it also catches its subclasses
 * InternalException, InvalidSearchCriteriaException and ItemNotFoundException. The setters only
 * take configuration such as the domain, authentication mode, folder names and flags, and declare
 * no exception. Collections are raw ArrayList and HashSet, so the signatures do not fix their
 * element types.
 */
package jec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import jec.dto.AttachmentDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.RecurrenceDTO;
import jec.dto.Sorter;
import jec.dto.UserAvailabilityData;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import org.apache.commons.httpclient.HttpException;

/**
 * The mailbox operations of a connector, as the example program uses them.
 */
public interface ExchangeConnectorInterface {

	/**
	 * Sign-in failures get their own exception types besides ExchangeGeneralException;
	 * HttpException is the Apache Commons HttpClient one.
	 */
	void authenticate() throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException;
	void setDomain(String domain);
	void setUseFba(boolean FBA);
	void setUseNTLMAuthentication(boolean enable);
	/**
	 * A raw ArrayList; this signature does not fix the type of its elements.
	 */
	void setUserDefinedFields(ArrayList userDefinedFields);

	ArrayList getEmails(Date date) throws ExchangeGeneralException;
	ArrayList getEmails(Date date, HashSet includes, HashSet excludes, int maxItems) throws ExchangeGeneralException;
	ArrayList getEmails(Date fromDate, Date toDate, int firstCount, int lastCount) throws ExchangeGeneralException;
	/**
	 * The overloads widen step by step: a single date; then a range with first and last counts;
	 * then sender include and exclude sets, a subject substring, a folder type and a Sorter. The
	 * longest one adds a folder path and a filter date.
	 */
	ArrayList getEmails(Date fromDate, Date toDate, HashSet senderInclusionList, HashSet senderExclusionList, String subjectSubstring, int emailFolderType, int firstCount, int lastCount, Sorter sorter) throws ExchangeGeneralException;
	ArrayList getEmails(Date fromDate, Date toDate, HashSet senderInclusionList, HashSet senderExclusionList, String subjectSubstring,
			String folderPath, int emailFolderType, int firstCount, int lastCount, Sorter sorter, Date filterDate) throws ExchangeGeneralException;
	/**
	 * Returns a list even though a single uid is passed in.
	 */
	ArrayList getEmailByUid(String eventUID) throws ExchangeGeneralException;
	void createOrUpdateEmail(ExchangeEmailDTO emailDto) throws ExchangeGeneralException;
	void sentEmail(String uid) throws ExchangeGeneralException;
	void sendEmail(ExchangeEmailDTO emailDto) throws ExchangeGeneralException;
	void deleteEmail(String uid) throws ExchangeGeneralException;
	void setEmailFolderName(String emailFolderName);
	String getEmailFolderName();
	void setDeletedFolderName(String deletedFolderName);
	void setDraftsFolderName(String draftsFolderName);
	void setGetFullEmailStr(boolean getFullEmailStr);

	ArrayList getContacts() throws ExchangeGeneralException;
	ArrayList getContactsByUid(String uid) throws ExchangeGeneralException;
	/**
	 * isPublic chooses between the mailbox's contacts and the public ones, matching the separate
	 * getPublicContacts, addPublicContact and updatePublicContact methods.
	 */
	ExchangeContactDTO getContactByUniqueIdForURL(String contactUniqueIdForURL, boolean isPublic) throws ExchangeGeneralException;
	ArrayList getPublicContacts() throws ExchangeGeneralException;
	void addContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException;
	void addPublicContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException;
	void updateContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException;
	void updatePublicContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException;
	void deleteContact(String uid) throws ExchangeGeneralException;
	void setContactsFolderName(String contactsFolderName);

	ArrayList getEvents(Date startDate, Date endDate) throws ExchangeGeneralException;
	ArrayList getEvents(Date startDate, Date endDate, int maxItems) throws ExchangeGeneralException;
	/**
	 * An EventSearchCriteria matches an event when every criterion that is set matches; an
	 * OREventSearchCriteria matches when any one of them does.
	 */
	ArrayList getEvents(Date startDate, Date endDate, EventSearchCriteria criteria) throws ExchangeGeneralException;
	ExchangeEventDTO getEventByUid(String uid) throws ExchangeGeneralException;
	ExchangeEventDTO getEventByUniqueIdForURL(String eventUniqueIdForURL) throws ExchangeGeneralException;
	void addEvent(ExchangeEventDTO eventDTO) throws ExchangeGeneralException;
	void updateEvent(ExchangeEventDTO eventDTO) throws ExchangeGeneralException;
	/**
	 * Takes the event's uid and a RecurrenceDTO instead of a whole event DTO.
	 */
	void updateEventAsRecurrent(String eventUID, RecurrenceDTO recurrence) throws ExchangeGeneralException;
	void deleteEvent(String uid) throws ExchangeGeneralException;
	void sendMeetingRequest(ExchangeEventDTO eventDTO) throws ExchangeGeneralException;
	void accept(ExchangeEmailDTO emailDto) throws ExchangeGeneralException;
	void setSendMeetingReqs(boolean sendMeetingReqs);
	void setCalendarFolderName(String calendarFolderName);
	/**
	 * The returned UserAvailabilityData holds one digit per interval of the window.
	 */
	UserAvailabilityData getUserAvailabilityData(Date startDate, Date endDate, int interval, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException;

	ArrayList getTasks() throws ExchangeGeneralException;
	void addTask(ExchangeTaskDTO taskDto) throws ExchangeGeneralException;
	void updateTask(ExchangeTaskDTO task) throws ExchangeGeneralException;
	void deleteTask(String uid) throws ExchangeGeneralException;

	ArrayList getRootFolders() throws ExchangeGeneralException;
	ArrayList getFolders(String path) throws ExchangeGeneralException;
	void createFolder(String absoluteUri, int type) throws ExchangeGeneralException;
	/**
	 * Returns an AttachmentDTO array, where the other reads return an ArrayList.
	 */
	AttachmentDTO[] getAttachments(String eventUID) throws ExchangeGeneralException;
}
