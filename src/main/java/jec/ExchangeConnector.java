/*
 * Gives one entry point for mail, calendar, contact, task and folder work on an Exchange mailbox
 * by handing each request to a per-area client. Nearly every operation builds a fresh EventClient,
 * WebdavEmailConnector, ContactClient, TaskClient or FolderClient from the connection fields of
 * ExchangeBaseConnector and the settings held here. It usually copies the FBA flag, NTLM flag, FBA
 * path and domain onto that client and then makes a single delegated call. No client is kept
 * between calls, so a setter affects only operations started after it. The eventHandlerType and
 * emailHandlerType switches and the connectionType argument (0 for SMTP) choose between
 * alternative paths. With handler type 2, addEvent sends the meeting requests first, then polls
 * the calendar until the event shows up and rewrites its scheduling fields.
 */
package jec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Pattern;

import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.Filter;
import jec.dto.GalFindParams;
import jec.dto.RecurrenceDTO;
import jec.dto.Sorter;
import jec.dto.UserAvailabilityData;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.framework.exchange.util.ExchangeUtil;
import org.apache.commons.httpclient.HttpException;
import jec.utils.AppLogger;
import jec.utils.RecipientUtils;
import jec.soap.FolderClient;
import jec.mail.meeting.EventClient;
import jec.webdav.contacts.ContactClient;
import jec.exchange.webdav.WebdavEmailConnector;
import jec.webdav.tasks.TaskClient;

/**
 * The connection fields read throughout (_url, _prefix, _mailbox, _username, _password, _useSSL,
 * _timeZone, _domain, _exchangeHost and the calendar, inbox, contacts and tasks folder names) are
 * not declared here and are inherited from ExchangeBaseConnector. The setters below overwrite
 * several of them.
 */
public class ExchangeConnector extends ExchangeBaseConnector implements ExchangeConnectorInterface {

	/**
	 * Both constructors write this value to the debug log, so the log shows which connector build
	 * handled a session.
	 */
	protected static final String _version = "1.64_30";

	/**
	 * Passed to the constructor of every EventClient, ContactClient and TaskClient. The contact,
	 * event, task and email delete paths also hand it over explicitly as the destination for
	 * deleted items.
	 */
	protected String _deletedFolderName = "Deleted Items";
	/**
	 * Used as the folder for sendEmail's client. It is also given to the EventClient on the
	 * non-SMTP response paths (accept, decline, tentative, removeFromCalendar).
	 */
	protected String _draftsFolderName = "drafts";
	/**
	 * Passed with _publicContactsFolderName whenever a contact is saved, when public contacts are
	 * listed, and when a public contact is fetched by unique id.
	 */
	protected String _publicFolderName = "public";
	/**
	 * Held in percent-encoded form (%20 for the space), whereas _deletedFolderName holds a literal
	 * space.
	 */
	protected String _publicContactsFolderName = "Public%20Contacts";
	/**
	 * This value and the step interval below reach only the EventClient built by deleteEvent. The
	 * defaults are 2 seconds in 50 ms steps.
	 */
	protected int _responseTimeWaitSec = 2;
	protected int _responseTimeWaitStepIntervalsMS = 50;
	/**
	 * Left null by default. While it is null, the event-writing methods do not call
	 * setAllDayEventTimeShift, so the EventClient keeps its own setting.
	 */
	protected String _allDayEventTimeShift = null;
	/**
	 * Given to each client through setFbaPath, or setOwaAuthPath for email, and to authenticate.
	 * The handler-type-2 email listing also receives it as an explicit argument.
	 */
	protected String _fbaPath = "/exchweb/bin/auth/owaauth.dll";
	protected boolean _useFba = false;
	/**
	 * Copied onto each email read client through setUnreadOnly, and passed as an argument to the
	 * handler-type-2 listing.
	 */
	protected boolean _getOnlyUnreadEmails = false;

	/**
	 * Handed to every EventClient constructor. In addEvent, the value 2 selects
	 * sendMeetingReqsAndUpdateEvent and any other value selects updateEventAndSendMeetingReqs.
	 */
	private int eventHandlerType = 1;
	/**
	 * Read only by getEmails(date, includes, excludes, maxItems), where 2 selects listEmails. It
	 * changes through setEmailHandlerType, and parseEmailDTOFromEmailMsgFile sets it to 2 as a
	 * side effect.
	 */
	private int emailHandlerType=1;
	/**
	 * When false, sendMeetingRequest and updateEventAndSendMeetingReqs skip sending.
	 * updateEventAndSendMeetingReqs still saves the event.
	 */
	protected boolean _sendMeetingReqs = true;
	/**
	 * When false, accept, decline, tentative and removeFromCalendar switch off the EventClient's
	 * response email. It is set through setSendMeetingResponseEmail.
	 */
	protected boolean _sendMeetingAcceptEmail = true;
	/**
	 * Null by default. It is passed unchanged to both SMTP meeting-request calls.
	 */
	private String fullTimezonStr4MeetingReq = null;
	/**
	 * This flag and smtpPort are used only on the connectionType 0 paths: accept via SMTP and both
	 * SMTP meeting-request sends. Those paths use _exchangeHost as the server.
	 */
	private boolean smtpMeetingReqSSL = false;
	private int smtpPort = 25;
	/**
	 * Copied onto email read clients as setLoadFullBody. createOrUpdateEmail, sendEmail,
	 * deleteEmail and the handler-type-2 listing do not receive it.
	 */
	private boolean fullEmailStr = false;
	/**
	 * Each delegating method reads this field rather than a value from the base class. Both
	 * constructors set it, and setUseNTLMAuthentication changes it later.
	 */
	protected boolean _useNtlm = false;

	/**
	 * Raw list handed to ContactClient.setUserDefinedFields by most contact lookups.
	 * getContactByUid, getContactByURL, getPublicContacts, updateContact and deleteContact do not
	 * pass it.
	 */
	private ArrayList userDefinedFields = null;
    /**
     * Sent to the contact, event and task delete clients as setForceBmoveWhenDelete, and to the
     * email delete client as setDeleteDirectly.
     */
    private boolean forceBmoveWhenDelete=false;

    public boolean isForceBmoveWhenDelete() {
        return forceBmoveWhenDelete;
    }

    public void setForceBmoveWhenDelete(boolean forceBmoveWhenDelete) {
        this.forceBmoveWhenDelete = forceBmoveWhenDelete;
    }

    /**
     * The list reference is stored as given, so later changes the caller makes to that list are
     * seen by contact lookups that run afterwards.
     */
    public void setUserDefinedFields(ArrayList userDefinedFields) {
		this.userDefinedFields = userDefinedFields;
	}

	/**
	 * Also keeps useNtlm in this class's own field, because every delegating method reads _useNtlm
	 * from here.
	 */
	public ExchangeConnector(String exchangeURL, String domain, String account, String  username, boolean useSSL, String password, boolean useNtlm) {
		super(exchangeURL, domain, account, username, useSSL, password, useNtlm);
		_useNtlm = useNtlm;
		AppLogger.getLogger().debug("JEC Version: " + _version);
	}

	/**
	 * Same as the constructor above, plus a time zone override passed to the base class.
	 * setTimeZoneOverride can replace that value later.
	 */
	public ExchangeConnector(String exchangeHost, String domain, String account, String  username, boolean useSSL, String password, boolean useNtlm, String timeZoneOverride) {
		super(exchangeHost, domain, account, username, useSSL, password, useNtlm, timeZoneOverride);
		_useNtlm = useNtlm;
		AppLogger.getLogger().debug("JEC Version: " + _version);
	}

	/**
	 * Defaults to connection type 1, so the response goes through EventClient.accept with the
	 * drafts folder set, not through SMTP.
	 */
	public void accept(ExchangeEmailDTO emailDto) throws ExchangeGeneralException {
		accept(emailDto,1);
	}

	/**
	 * Any connectionType other than 0 takes the non-SMTP branch. Only that branch tells the client
	 * which drafts folder to use.
	 */
	public void accept(ExchangeEmailDTO emailDto,int connectionType) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		// This only switches the response email off. When the setting is true, the client keeps
		// whatever default it was built with.
		if(!_sendMeetingAcceptEmail){
			eventClient.setSendResponseEmail(false);
		}
		
		// connection type 0 sends the response over SMTP
		if (connectionType == 0){
			// Sends through _exchangeHost on smtpPort, with SSL chosen by smtpMeetingReqSSL.
			eventClient.acceptViaSmtp(emailDto, _exchangeHost, smtpMeetingReqSSL, smtpPort);
		}else{
			eventClient.setDraftsFolderName(_draftsFolderName);
			eventClient.accept(emailDto);
		}
	}

	/**
	 * decline, tentative and removeFromCalendar share the same client setup. They differ only in
	 * the keyword passed to respond, and none of them has an SMTP variant.
	 */
	public void decline(ExchangeEmailDTO emailDto) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		
		if(!_sendMeetingAcceptEmail){
			eventClient.setSendResponseEmail(false);
		}
		
		eventClient.setDraftsFolderName(_draftsFolderName);
		// The keyword is passed to EventClient.respond exactly as written here, in lower case.
		eventClient.respond(emailDto, "decline");
	}

	public void tentative(ExchangeEmailDTO emailDto) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		
		if(!_sendMeetingAcceptEmail){
			eventClient.setSendResponseEmail(false);
		}
		
		eventClient.setDraftsFolderName(_draftsFolderName);
		eventClient.respond(emailDto, "tentative");
	}

	/**
	 * Goes through the same respond call as decline, using the keyword removefromcalendar.
	 */
	public void removeFromCalendar(ExchangeEmailDTO emailDto) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		
		if(!_sendMeetingAcceptEmail){
			eventClient.setSendResponseEmail(false);
		}
		
		eventClient.setDraftsFolderName(_draftsFolderName);
		eventClient.respond(emailDto, "removefromcalendar");
	}

	public ArrayList getEmails(Date date) throws ExchangeGeneralException {
		// Passes no include or exclude sets and maxItems 0. The email handler type still decides
		// which branch runs.
		return getEmails(date, null, null, 0);
	}
	
	public ArrayList getEmails(Date date,HashSet includes, HashSet excludes, int maxItems) throws ExchangeGeneralException {

		// The client is always built on _inboxFolderName, so setEmailFolderName moves this search
		// to a different folder.
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		
		// email handler type 2 lists the emails without the configured authentication settings
		if (emailHandlerType == 2) {
			// In this branch the date and the include and exclude sets are not passed on. Only
			// maxItems and the unread flag affect the result, and full bodies are not requested.
			return emailClient.listEmails(_exchangeHost, _domain, _fbaPath, maxItems, _getOnlyUnreadEmails);
		} else {
			emailClient.setUseFba(_useFba);
			emailClient.setUseNtlm(_useNtlm);
			emailClient.setOwaAuthPath(_fbaPath);
			emailClient.setDomain(_domain);
			emailClient.setLoadFullBody(fullEmailStr);
			emailClient.setUnreadOnly(_getOnlyUnreadEmails);
			
			// The date and both filter sets go straight to getEmailsByDate. Body loading and the
			// unread filter come from the connector's current settings.
			return emailClient.getEmailsByDate(date, includes, excludes, maxItems);
		}
	}
	
	public void createOrUpdateEmail(ExchangeEmailDTO emailDto) throws ExchangeGeneralException {
		// Works in _inboxFolderName. The body and unread flags are not set, because nothing is
		// read back.
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.createOrUpdateEmail(emailDto);
	}
	
	public void sentEmail(String uid) throws ExchangeGeneralException {
		// Sends an email already stored under the given uid. The client is built with only the
		// base connection values.
		new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL).sendEmail(uid);
	}
	
	/**
	 * The email is saved in the drafts folder and sent from there; the connector's email folder
	 * stays as it is.
	 */
	public void sendEmail(ExchangeEmailDTO emailDto) throws ExchangeGeneralException {
		// The client is rooted at _draftsFolderName rather than the inbox, so only this call uses
		// the drafts folder.
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _draftsFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		
		emailClient.saveEmail(emailDto);
	}

	
	public void addPublicContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException {
		// Same as addContact(contactDto, true).
		addContact(contactDto,true);
	}
	
	public void addContact(ExchangeContactDTO contactDto, boolean isPublic) throws ExchangeGeneralException {
		// Adding and updating run the same saveContact call. The public folder names are passed
		// even when isPublic is false.
		updateContact(contactDto, isPublic, _publicFolderName, _publicContactsFolderName);
	}
	

	public void addContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException {
		// Stores the contact in the mailbox's own contacts folder, because isPublic is false.
		addContact(contactDto,false);
	}

	public ArrayList getContacts() throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// The only contact listing that calls getContacts instead of listContacts. It takes no
		// paging, date or sorter arguments.
		return contactClient.getContacts();

	}

	public ArrayList getContacts(Date date) throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// Filters by date only. The -1 paging values and null sorter are the placeholders the
		// paged overloads replace with caller values.
		return contactClient.listContacts(date, -1, -1, null, false);

	}

	public ArrayList getContacts(int recordsFrom, int maxRecords) throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// A null date means no date restriction is passed. recordsFrom and maxRecords go through
		// unchanged.
		return contactClient.listContacts(null, recordsFrom, maxRecords, null, false);

	}

	public ArrayList getContacts(Date date, int recordsFrom, int maxRecords, Sorter sortCriteria) throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// Passes all four caller values. The trailing false matches every other listContacts call
		// here, while getContactsUIDs uses true with queryContacts.
		return contactClient.listContacts(date, recordsFrom, maxRecords, sortCriteria, false);

	}

	public String[] getContactsUIDs() throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// Queries with the same placeholders as the unfiltered listing but with the final flag set
		// to true. RecipientUtils then converts the returned list to a String array.
		return RecipientUtils.toStringArray(contactClient.queryContacts(null, -1, -1, null, true));

	}


	public ArrayList getContactsWithFilter(Filter filter, int recordsFrom, int maxRecords, Sorter sortCriteria) throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// The Filter, paging values and sorter go straight to findContacts. getContactByUid and
		// getContactsByUid build their own Filter on DAV:uid.
		return contactClient.findContacts(filter, recordsFrom, maxRecords, sortCriteria);

	}

	public ArrayList getContactsWithFilter(Filter filter) throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// Same filter search with -1 paging values and no sorter.
		return contactClient.findContacts(filter, -1, -1, null);

	}

	public ArrayList getContacts(Sorter sortCriteria) throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// Sorted listing with no date and -1 paging values.
		return contactClient.listContacts(null, -1, -1, sortCriteria, false);

	}

	public ArrayList getContacts(int recordsFrom, int maxRecords, Sorter sortCriteria) throws ExchangeGeneralException {

		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		return contactClient.listContacts(null, recordsFrom, maxRecords, sortCriteria, false);

	}
	
	public void updatePublicContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException {
		// The only difference from updateContact(contactDto) is the isPublic flag. Both pass this
		// connector's public folder names.
		updateContact(contactDto, true, _publicFolderName, _publicContactsFolderName);
	}

	public void updateContact(ExchangeContactDTO contactDto) throws ExchangeGeneralException {
		updateContact(contactDto, false,_publicFolderName, _publicContactsFolderName);
	}
	
	public void updateContact(ExchangeContactDTO contactDto, boolean isPublic, String publicFolderName, String publicContactsFolderName) throws ExchangeGeneralException {

		// This client gets no userDefinedFields, so saveContact runs without them whatever has
		// been set on the connector.
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		contactClient.saveContact(contactDto, isPublic, publicFolderName, publicContactsFolderName);

	}

	/**
	 * Neither a sorter nor a filter date is passed. getEvents(start, end) and getEvents(maxItems)
	 * both delegate here.
	 */
	public ArrayList getEvents(Date startDate, Date endDate,int maxItems)
		throws ExchangeGeneralException {

		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		return eventClient.getEvents(startDate, endDate,maxItems, null, null);
	}
	
	public ArrayList getEvents(Date startDate, Date endDate, Date filterDate)
			throws ExchangeGeneralException {

		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		// The item cap is fixed at 999999 in this overload and the two below. Only the sorter and
		// filter date vary between them.
		return eventClient.getEvents(startDate, endDate,999999, null, filterDate);
	
}

	public ArrayList getEvents(Date startDate, Date endDate, Sorter sortCriteria, Date filterDate)
	throws ExchangeGeneralException {

		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		return eventClient.getEvents(startDate, endDate,999999, sortCriteria, filterDate);
	
}


	public ArrayList getEvents(Date startDate, Date endDate, Sorter sortCriteria)
	throws ExchangeGeneralException {

		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		return eventClient.getEvents(startDate, endDate,999999, sortCriteria, null);
	
	}


	public ArrayList getRootFolders() throws ExchangeGeneralException {

		// FolderClient takes no folder name. It receives only the mailbox connection values and
		// the authentication settings.
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);

		return folderClient.getRootFolders();

	}

	public ArrayList getFolders(String path) throws ExchangeGeneralException {

		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);

		// The path goes to FolderClient.getFolders without change. getRootFolders needs no path.
		return folderClient.getFolders(path);

	}

	public ArrayList getEvents(Date startDate, Date endDate) throws ExchangeGeneralException {
		
		// Integer.MAX_VALUE is passed as maxItems, a higher cap than the 999999 used by the sorter
		// overloads.
		return getEvents(startDate, endDate, java.lang.Integer.MAX_VALUE);
	}
	
	public ArrayList getEvents(int maxItems) throws ExchangeGeneralException {
		
		// Null start and end dates are passed to EventClient.getEvents, so only maxItems is
		// supplied.
		return getEvents(null, null, maxItems);
	}

	public ArrayList getEvents(EventSearchCriteria criteria)
	throws ExchangeGeneralException {
		// Search with no date bounds. sendMeetingReqsAndUpdateEvent uses the bounded overload
		// below.
		return getEvents(null, null, criteria);
	}

	public ArrayList getEvents(java.util.Date startDate, java.util.Date endDate, EventSearchCriteria criteria)
	throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		// The date range and criteria go to searchEvents. Only this overload family uses
		// EventSearchCriteria.
		return eventClient.searchEvents(startDate, endDate, criteria);
	}

	public void addEvent(ExchangeEventDTO eventDTO) throws ExchangeGeneralException {
		// Defaults to connection type 1, the non-SMTP path.
		addEvent(eventDTO, 1);
	}
	
	public void addEvent(ExchangeEventDTO eventDTO,int connectionType) throws ExchangeGeneralException {

		// A DTO whose getTo() returns a list with at least one entry counts as a meeting. A null
		// or empty recipient list falls through to a plain save.
		if (eventDTO.getTo() != null && eventDTO.getTo().size() >= 1){
			
			// Handler type 2 does not use connectionType, because sendMeetingReqsAndUpdateEvent
			// always calls sendMeetingRequest with type 1. For example, addEvent(dto, 0) with
			// handler type 2 still takes the non-SMTP path.
			if (eventHandlerType == 2)	sendMeetingReqsAndUpdateEvent(eventDTO);
			else updateEventAndSendMeetingReqs(eventDTO,connectionType);

		}else{
			// no recipients: only the event itself is stored
			updateEvent(eventDTO);
		}
	}

	public void sendMeetingRequest(ExchangeEventDTO eventDTO) throws ExchangeGeneralException {
		// Defaults to connection type 1, so EventClient.sendMeetingRequest is used rather than
		// SMTP.
		sendMeetingRequest(eventDTO,1);
	}
	
	public void sendMeetingRequest(ExchangeEventDTO eventDTO,int connectionType) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		if (_allDayEventTimeShift != null) {
			eventClient.setAllDayEventTimeShift(_allDayEventTimeShift);
		}
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		AppLogger.getLogger().info("trying to send meeting requests");
		// When this is false, the method builds the client and logs the attempt but sends nothing.
		if (_sendMeetingReqs) {
					
			
			// connection type 0 sends the requests over SMTP
			if (connectionType == 0){
				// Passes the connector's _timeZone together with fullTimezonStr4MeetingReq. The
				// SMTP call in updateEventAndSendMeetingReqs passes a fixed GMT+00:00 instead.
				eventClient.sendMeetingRequestViaSmtp(_exchangeHost, smtpPort, _password, eventDTO, _timeZone, fullTimezonStr4MeetingReq, smtpMeetingReqSSL);
			}else{
				eventClient.sendMeetingRequest(eventDTO);
			}
			
		}
	}

	/**
	 * Only saves the event through saveEvent; it never sends meeting requests. addEvent ends here
	 * when there are no recipients.
	 */
	public void updateEvent(ExchangeEventDTO eventDTO) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		if (_allDayEventTimeShift != null) {
			eventClient.setAllDayEventTimeShift(_allDayEventTimeShift);
		}
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		eventClient.saveEvent(eventDTO);
	}

	/**
	 * Uses updateDescription instead of saveEvent. The all-day shift is still applied when it is
	 * configured.
	 */
	public void updateEventDescription(ExchangeEventDTO eventDTO) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		if (_allDayEventTimeShift != null) {
			eventClient.setAllDayEventTimeShift(_allDayEventTimeShift);
		}
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		eventClient.updateDescription(eventDTO);
	}
	
	/**
	 * Sends the meeting requests first, then polls the calendar (for up to a minute) until the
	 * resulting event appears, then overwrites its scheduling fields with the caller's values. This
	 * path is used by addEvent when the event handler type is 2.
	 */
	public void sendMeetingReqsAndUpdateEvent(ExchangeEventDTO eventDTO)
	throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		if (_allDayEventTimeShift != null) {
			eventClient.setAllDayEventTimeShift(_allDayEventTimeShift);
		}
		// send the meeting requests
		sendMeetingRequest(eventDTO);
		// find the event we created by searching it
		Date startDate = null;
		Date endDate = null;
		// Widens the search to whole days on a lenient Calendar. A start of 14:30 on the 10th
		// becomes 00:00 on the 10th. An end of 15:30 on the 11th, with HOUR_OF_DAY set to 24,
		// rolls to 00:00 on the 12th. If either date is missing, the exception is logged and both
		// bounds stay null, the same as an unbounded search.
		try {
			Calendar calStart = Calendar.getInstance();
			Calendar calEnd = Calendar.getInstance();
			calStart.setTime(eventDTO.getStartDate());
			calStart.set(Calendar.HOUR_OF_DAY, 0);
			calStart.set(Calendar.MINUTE, 0);
			calEnd.setTime(eventDTO.getEndDate());
			calEnd.set(Calendar.HOUR_OF_DAY, 24);
			calEnd.set(Calendar.MINUTE, 0);
			startDate = calStart.getTime();
			endDate = calEnd.getTime();
		} catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(), e);
		}
		EventSearchCriteria criteria = null;
		// The pattern is the quoted subject followed by ".*", so it matches any event whose subject
		// starts with this one, whatever its characters; the first hit is taken, so an older event
		// with the same subject can be picked instead.
		try {
			criteria = new EventSearchCriteria(Pattern.quote(String.valueOf(eventDTO.getSubject())) + ".*", ".*", ".*", -1, -1);
		} catch (InvalidSearchCriteriaException e1) {
			AppLogger.getLogger().error(e1.getMessage(), e1);
		}
		// The clock starts only after the requests have been sent, so the one-minute limit covers
		// the polling alone.
		Date timeOfRequest = new Date();
		ArrayList events = new ArrayList();
		// Each pass queries first and then sleeps 5000 ms, so even an immediate hit costs at least
		// five seconds. After a minute (twelve such waits) without a match, or when the thread is
		// interrupted, the call gives up with an ExchangeGeneralException.
		while (events.size() < 1) {
			if (new Date().getTime() - timeOfRequest.getTime() >= 12 * 5000L)
				throw new ExchangeGeneralException("sendMeetingReqsAndUpdateEvent: the event " + eventDTO.getSubject() + " did not appear in the calendar within a minute");
			// Each pass repeats the same bounded search, and its result replaces the previous
			// list.
			events = getEvents(startDate, endDate, criteria);
			try {
				Thread.sleep(5000L);
				AppLogger.getLogger().info("wating for exchange to respond : " + (new Date().getTime() - timeOfRequest.getTime()) + " ms");
			} catch (InterruptedException e) {
				// Restores the interrupt flag before throwing, so code further up still sees that
				// the thread was interrupted.
				Thread.currentThread().interrupt();
				throw new ExchangeGeneralException("sendMeetingReqsAndUpdateEvent: interrupted while waiting for the event", e);
			}
		}
		AppLogger.getLogger().info("Found event, updating...");
		// Takes the first match. On that event, only all-day, importance, priority, busy status,
		// start and end are overwritten with the caller's values. Every other field keeps what was
		// read back from the calendar before updateEvent saves it.
		ExchangeEventDTO eventDTOToUpdate = (ExchangeEventDTO) events.get(0);
		eventDTOToUpdate.setIsAllDayEvent(eventDTO.getIsAllDayEvent());
		eventDTOToUpdate.setImportance(eventDTO.getImportance());
		eventDTOToUpdate.setPriority(eventDTO.getPriority());
		eventDTOToUpdate.setBusyStatus(eventDTO.getBusyStatus());
		eventDTOToUpdate.setStartDate(eventDTO.getStartDate());
		eventDTOToUpdate.setEndDate(eventDTO.getEndDate());
		updateEvent(eventDTOToUpdate);
	}

	/**
	 * Saves the event before any request is sent, and the save happens even when _sendMeetingReqs
	 * is false. addEvent uses this order for every handler type except 2.
	 */
	public void updateEventAndSendMeetingReqs(ExchangeEventDTO eventDTO,int connectionType)
	throws ExchangeGeneralException {

		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		if (_allDayEventTimeShift != null) {
			eventClient.setAllDayEventTimeShift(_allDayEventTimeShift);
		}
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		eventClient.saveEvent(eventDTO);
		AppLogger.getLogger().info("trying to send meeting requests");
		if (_sendMeetingReqs) {
			if (connectionType == 0){
				// Unlike sendMeetingRequest, this SMTP call passes the fixed zone GMT+00:00 where
				// the connector's _timeZone would otherwise go.
				eventClient.sendMeetingRequestViaSmtp(_exchangeHost, smtpPort, _password, eventDTO, "GMT+00:00", fullTimezonStr4MeetingReq, smtpMeetingReqSSL);
			}else{
				eventClient.sendMeetingRequest(eventDTO);
			}
		}
	}

	/**
	 * The deleted-items folder reaches the client both through the constructor and through
	 * setDeletedFolderName. forceBmoveWhenDelete is passed along for the client to choose how to
	 * delete.
	 */
	public void deleteContact(String uid) throws ExchangeGeneralException {
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		contactClient.setDeletedFolderName(_deletedFolderName);
		contactClient.setForceBmoveWhenDelete(forceBmoveWhenDelete);
		contactClient.deleteContact(uid);

	}
	
	public void deleteEmail(String uid) throws ExchangeGeneralException {
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setDeletedItemsFolder(_deletedFolderName);
		// The same forceBmoveWhenDelete flag reaches email deletion under a different setter name,
		// setDeleteDirectly.
		emailClient.setDeleteDirectly(forceBmoveWhenDelete);
		emailClient.deleteEmail(uid);
	}

	/**
	 * The only operation that applies the response wait settings. A call of setResponseTimeWaitSec
	 * affects only deleteEvent.
	 */
	public void deleteEvent(String uid) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setResponseTimeWaitSec(_responseTimeWaitSec);
		eventClient.setResponseTimeWaitStepIntervalsMS(_responseTimeWaitStepIntervalsMS);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		eventClient.setDeletedFolderName(_deletedFolderName);
		eventClient.setForceBmoveWhenDelete(forceBmoveWhenDelete);
		eventClient.deleteEvent(uid);
	}

	/**
	 * Like every setter here, this takes effect from the next operation, because clients are built
	 * per call.
	 */
	public void setResponseTimeWaitSec(int responseTimeWaitSec) {
		this._responseTimeWaitSec = responseTimeWaitSec;
	}

	public void setResponseTimeWaitStepIntervalsMS(int responseTimeWaitStepIntervalsMS) {
		this._responseTimeWaitStepIntervalsMS = responseTimeWaitStepIntervalsMS;
	}

	/**
	 * Writes the inherited field that every EventClient constructor reads.
	 */
	public void setCalendarFolderName(String calendarFolderName) {
		this._calendarFolderName = calendarFolderName;
	}
	public void setContactsFolderName(String contactsFolderName) {
		this._contactsFolderName = contactsFolderName;
	}
	
	public void setPublicContactsFolderName(String publicContactsFolderName) {
		this._publicContactsFolderName = publicContactsFolderName;
	}
	
	/**
	 * Renames the inbox field used by most email calls and passed to every EventClient. sendEmail
	 * and the folder-path getEmails overload do not use it.
	 */
	public void setEmailFolderName(String emailFolderName) {
		this._inboxFolderName = emailFolderName;
	}
	
	public String getEmailFolderName(){
		return _inboxFolderName;
	}

	/**
	 * Affects every client built afterwards, as well as the explicit deleted-folder settings on
	 * the delete paths.
	 */
	public void setDeletedFolderName(String deletedFolderName) {
		this._deletedFolderName = deletedFolderName;
	}
	
	public void setTasksFolderName(String tasksFolderName){
		this._tasksFolderName = tasksFolderName;
	}

	/**
	 * Opens the mailbox root with the current credentials to check that
	 * they are accepted.
	 */
	public void authenticate()throws ExchangeGeneralException, AuthenticationException, ConnectException, HttpException{

		// The returned resource is discarded. The call succeeds when none of the declared
		// exceptions is thrown.
		ExchangeUtil.getWebdavResource(_url, _prefix, _mailbox, "", _username, _password, _useSSL,_useFba,_useNtlm,_fbaPath,_domain);
	}
	
	public ArrayList getTasks() throws ExchangeGeneralException { 
		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		// Null filter and null date with -1 paging values and no sorter.
		return taskClient.getTasks(null, null, -1, -1, null);
	}
	
	public ArrayList getTasks(Date lastSync) throws ExchangeGeneralException { 
		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		// Only the lastSync date is passed as a restriction. Filter, paging and sorter are left at
		// their placeholders.
		return taskClient.getTasks(null,lastSync, -1, -1, null);
	}
	
	public ArrayList getTasks(Filter filter, int recordsFrom, int maxRecords, Sorter sortCriteria) throws ExchangeGeneralException {

		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		// The Filter replaces the date position, which stays null. The other overloads do the
		// reverse.
		return taskClient.getTasks(filter, null, recordsFrom, maxRecords, sortCriteria);

	}
	
	public ArrayList getTasks(Date lastSync, int recordsFrom, int maxRecords, Sorter sortCriteria) throws ExchangeGeneralException {
		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		return taskClient.getTasks(null, lastSync, recordsFrom, maxRecords, sortCriteria);
	}
	
	/**
	 * Looks the task up with a DAV:uid filter and returns the first match. A null or empty result
	 * raises ItemNotFoundException instead of returning null.
	 */
	public ExchangeTaskDTO getTaskByUid(String uid) throws ExchangeGeneralException{
		ExchangeTaskDTO task = null;
		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		ArrayList tasks = taskClient.getTasks(new Filter("DAV:uid", uid), null, -1, -1, null);
		if (null != tasks && tasks.size() > 0) task = (ExchangeTaskDTO)tasks.get(0);
		else throw new ItemNotFoundException("Task not found");
		return task;
	}
	
	/**
	 * addTask and updateTask make the same saveTask call on identically configured clients.
	 */
	public void addTask(ExchangeTaskDTO taskDto) throws ExchangeGeneralException {
			TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
			taskClient.setUseFba(_useFba);
			taskClient.setUseNtlm(_useNtlm);
			taskClient.setFbaPath(_fbaPath);
			taskClient.setDomain(_domain);
			taskClient.saveTask(taskDto);
	}
	
	public void deleteTask(String uid) throws ExchangeGeneralException {
		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		// Deleting a task applies the same two delete settings as deleting a contact or an event.
		taskClient.setForceBmoveWhenDelete(forceBmoveWhenDelete);
		taskClient.setDeletedFolderName(_deletedFolderName);
		taskClient.deleteTask(uid);
	}
	
	public void updateTask(ExchangeTaskDTO task) throws ExchangeGeneralException {

		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		taskClient.saveTask(task);

	}
	
	public ArrayList getPublicContacts() throws ExchangeGeneralException {

		// No userDefinedFields are set. The public folder names choose where the contacts are read
		// from.
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		return contactClient.getPublicContacts(_publicFolderName, _publicContactsFolderName);

	}

	public ExchangeEventDTO getEventByUniqueIdForURL(String eventUniqueIdForURL) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		return eventClient.getEventByUniqueIdForURL(eventUniqueIdForURL);
	}
	
	public ExchangeEventDTO getEventByUid(String uid) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		return eventClient.getEventByUid(uid);
	}

	/**
	 * The folder location is given as an absolute URI, unlike moveItem, which takes a relative
	 * destination.
	 */
	public void createFolder(String absoluteUri, int type) throws ExchangeGeneralException {
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		folderClient.createFolder(absoluteUri, type);
	}

	public void setFbaPath(String fbaPath) {
		this._fbaPath = fbaPath;
	}
	
	public void setDomain(String domain){
		this._domain = domain;
	}

	/**
	 * Read by every client built afterwards, and by authenticate.
	 */
	public void setUseFba(boolean FBA) {
		this._useFba = FBA;
	}
	
	public boolean isGetOnlyUnreadEmails() {
		return _getOnlyUnreadEmails;
	}

	/**
	 * Applies to the email read methods built after the change, including the handler-type-2
	 * listing.
	 */
	public void setGetOnlyUnreadEmails(boolean emailsUnreadOnly) {
		this._getOnlyUnreadEmails = emailsUnreadOnly;
	}

	/**
	 * Used only by the SMTP paths. The default is 25.
	 */
	public void setSMTPPort(int smtpPort){
		this.smtpPort = smtpPort;
	}
	
	public UserAvailabilityData getUserAvailabilityData(Date startDate, Date endDate, int interval, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		// The start and end range, interval and attendee go to EventClient without being checked
		// here.
		return eventClient.getUserAvailabilityData(startDate, endDate, interval, attendee);
	}

	public int getEventHandlerType() {
		return this.eventHandlerType;
	}

	/**
	 * Affects every EventClient built afterwards. In addEvent, the value 2 switches to the
	 * send-then-poll flow.
	 */
	public void setEventHandlerType(int eventHandlerType) {
		this.eventHandlerType = eventHandlerType;
	}

	public boolean isSendMeetingReqs() {
		return this._sendMeetingReqs;
	}

	/**
	 * When false, both meeting-request paths skip sending, but updateEventAndSendMeetingReqs still
	 * saves the event.
	 */
	public void setSendMeetingReqs(boolean sendMeetingReqs) {
		this._sendMeetingReqs = sendMeetingReqs;
	}

	public void setGetFullEmailStr(boolean getFullEmailStr) {
		this.fullEmailStr = getFullEmailStr;
	}

	public boolean isGetFullEmailStr(){
		return this.fullEmailStr;
	}
	
	public boolean isSendMeetingAcceptEmail() {
		return this._sendMeetingAcceptEmail;
	}

	/**
	 * Sets the field that accept, decline, tentative and removeFromCalendar check before disabling
	 * the response email.
	 */
	public void setSendMeetingResponseEmail(boolean enable) {
		this._sendMeetingAcceptEmail = enable;
	}

	/**
	 * Used only by the two SMTP meeting-request calls.
	 */
	public void setFullTimezonStr4MeetingReq(String FullTimezonStr4MeetingReq) {
		this.fullTimezonStr4MeetingReq = FullTimezonStr4MeetingReq;
	}

	public String getFullTimezonStr4MeetingReq() {
		return this.fullTimezonStr4MeetingReq;
	}
	
	public String getDraftsFolderName(){
		return this._draftsFolderName;
	}
	
	public void setDraftsFolderName(String draftsFolderName) {
		this._draftsFolderName = draftsFolderName;
	}
	
	/**
	 * Changes the NTLM flag that every later client and authenticate receive.
	 */
	public void setUseNTLMAuthentication(boolean enable){
		this._useNtlm = enable;
	}
	
	/**
	 * Only the value 2 changes behaviour. It selects listEmails in getEmails(date, includes,
	 * excludes, maxItems).
	 */
	public void setEmailHandlerType(int emailHandlerType) {
		this.emailHandlerType = emailHandlerType;
	}
	
	public ExchangeEmailDTO parseEmailDTOFromEmailMsgFile(String fileName) throws ExchangeGeneralException {
		// This assignment stays in effect. Later calls to getEmails(date, includes, excludes,
		// maxItems) on this connector take the listEmails branch until setEmailHandlerType changes
		// it.
		this.emailHandlerType = 2;
		// The no-argument client gets no connection or authentication settings. It only loads the
		// named message file.
		WebdavEmailConnector emailClient = new WebdavEmailConnector();
		return emailClient.loadEmail(fileName);
	}
	
	public boolean isSmtpMeetingReqSSL() {
		return smtpMeetingReqSSL;
	}

	public void setSmtpMeetingReqSSL(boolean smtpMeetingReqSSL) {
		this.smtpMeetingReqSSL = smtpMeetingReqSSL;
	}
	
	/**
	 * Attachments are looked up by the item uid through FolderClient. getAttachmentsInfo has the
	 * same setup but calls getAttachmentsInfo.
	 */
	public AttachmentDTO[] getAttachments(String eventUID) throws ExchangeGeneralException {
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		return folderClient.getAttachments(eventUID);
	}
	
	public AttachmentInfoDTO[] getAttachmentsInfo(String eventUID) throws ExchangeGeneralException {
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		return folderClient.getAttachmentsInfo(eventUID);
	}
	
	public ArrayList getEmailByUid(String eventUID) throws ExchangeGeneralException {
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setLoadFullBody(fullEmailStr);
		emailClient.setUnreadOnly(_getOnlyUnreadEmails);
		// Returns a list, so one uid can yield several emails. The body and unread flags apply as
		// in the other reads.
		return emailClient.getEmailsByUid(eventUID);
	
	}

	public ArrayList getEmails(Date fromDate, Date toDate, int firstCount, int lastCount) throws ExchangeGeneralException {
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setLoadFullBody(fullEmailStr);
		emailClient.setUnreadOnly(_getOnlyUnreadEmails);
		// The date range and the firstCount and lastCount values go to getEmailsInRange without
		// change.
		return emailClient.getEmailsInRange(fromDate, toDate, firstCount, lastCount);
	}

	public void updateEventAsRecurrent(String eventUID, RecurrenceDTO recurrence) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		if (_allDayEventTimeShift != null) {
			eventClient.setAllDayEventTimeShift(_allDayEventTimeShift);
		}
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		// Only the event uid and the RecurrenceDTO are passed. The all-day shift is applied when
		// it is configured.
		eventClient.updateAsRecurrent(eventUID, recurrence);
	
	}
	
	public ExchangeContactDTO getContactByUniqueIdForURL(String contactUniqueIdForURL, boolean isPublic) throws ExchangeGeneralException {
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// The public case passes this connector's public folder names. The private case passes
		// null for both.
		if (isPublic)
			return contactClient.getContactByUniqueIdForURL(contactUniqueIdForURL,_publicFolderName, _publicContactsFolderName);
		return contactClient.getContactByUniqueIdForURL(contactUniqueIdForURL, null, null);
}
	
	public ArrayList getEmails(Date fromDate, Date toDate, HashSet senderInclusionList, HashSet senderExclusionList, String subjectSubstring, int emailFolderType, int firstCount, int lastCount, Sorter sorter) throws ExchangeGeneralException {
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setLoadFullBody(fullEmailStr);
		emailClient.setUnreadOnly(_getOnlyUnreadEmails);
		// Identical to the next overload with a null filterDate.
		return emailClient.searchEmails(fromDate, toDate, senderInclusionList, senderExclusionList, subjectSubstring, emailFolderType, firstCount, lastCount, sorter,null);
	}

	public ArrayList getEmails(Date fromDate, Date toDate, HashSet senderInclusionList, HashSet senderExclusionList, String subjectSubstring, int emailFolderType, int firstCount, int lastCount, Sorter sorter,Date filterDate) throws ExchangeGeneralException {
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setLoadFullBody(fullEmailStr);
		emailClient.setUnreadOnly(_getOnlyUnreadEmails);
		return emailClient.searchEmails(fromDate, toDate, senderInclusionList, senderExclusionList, subjectSubstring, emailFolderType, firstCount, lastCount, sorter,filterDate);
	}
	
	/**
	 * @see jec.ExchangeConnectorInterface#getEmails(java.util.Date, java.util.Date, java.util.HashSet, java.util.HashSet, java.lang.String, java.lang.String, int, int, int, jec.dto.Sorter, java.util.Date)
	 */
	public ArrayList getEmails(Date fromDate, Date toDate, HashSet senderInclusionList, HashSet senderExclusionList, String subjectSubstring, 
			String folderPath, int emailFolderType, int firstCount, int lastCount, Sorter sorter, Date filterDate) throws ExchangeGeneralException {
		// For this client only, folderPath takes the place of _inboxFolderName. The connector's
		// email folder setting is left unchanged.
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, folderPath, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setLoadFullBody(fullEmailStr);
		emailClient.setUnreadOnly(_getOnlyUnreadEmails);
		return emailClient.searchEmailsInFolder(fromDate, toDate, senderInclusionList, senderExclusionList, subjectSubstring, null, emailFolderType, firstCount, lastCount, sorter,filterDate);
	}
	
	public ExchangeTaskDTO getTaskByUniqueIdForURL(String uniqueIdForURL) throws ExchangeGeneralException {
		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		// Looks the task up by its URL form of the unique id. getTaskByUid searches by a DAV:uid
		// filter instead.
		return taskClient.getTaskByUniqueIdForURL(uniqueIdForURL);
	}
	
	public void setOptions(String optionsXml) throws ExchangeGeneralException{
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		// The options XML goes to FolderClient without change. setSignature and setAutoOOFReply
		// follow the same pattern.
		folderClient.setOptions(optionsXml);
	}
	
	public void setSignature(String signature) throws ExchangeGeneralException{
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		folderClient.setSignature(signature);
	}
	
	public void setAutoOOFReply(String message) throws ExchangeGeneralException{
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		folderClient.setAutoOOFReply(message);
	}

	public ArrayList getDistributionList(String listName) throws ExchangeGeneralException{
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// The contact client is built with the connector's user-defined fields, like the other
		// list lookups.
		return contactClient.getDistributionList(listName);
	}
	
	public String moveItem(String itemUrl,String folderRelativePath) throws ExchangeGeneralException{
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		// Returns the string FolderClient reports for the move. moveItemUsingDestinationURL takes
		// a full destination URL instead of a relative folder path.
		return folderClient.moveItem(itemUrl, folderRelativePath);
	}
	
	public String moveItemUsingDestinationURL(String itemUrl, String newItemUrl) throws ExchangeGeneralException{
	    FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		
		return folderClient.moveItemToUrl(itemUrl, newItemUrl);
	}
	
	public ArrayList getEmails() throws ExchangeGeneralException {
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date fromDate = null;
	    try {
		fromDate = sdf.parse("1970-03-05 00:00:00");
	    } catch (ParseException ex) {
		ex.printStackTrace();
	    }
	    // The result equals getEmails(null, null, null, 0), so the email handler type still
	    // chooses the branch.
	    return getEmails(null, null, null, 0);
	}


	public ExchangeEmailDTO getEmailByURL(String itemUri) throws ExchangeGeneralException {
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setLoadFullBody(fullEmailStr);
		emailClient.setUnreadOnly(_getOnlyUnreadEmails);
		
		// Fetches the email at the given URI and applies the connector's body and unread settings.
		return emailClient.getEmailByUrl(itemUri);
	}
	
	public ExchangeEmailDTO getEmailByUniqueIdForURL(String emailUniqueIdForURL) throws ExchangeGeneralException{
		WebdavEmailConnector emailClient = new WebdavEmailConnector(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL);
		emailClient.setUseFba(_useFba);
		emailClient.setUseNtlm(_useNtlm);
		emailClient.setOwaAuthPath(_fbaPath);
		emailClient.setDomain(_domain);
		emailClient.setLoadFullBody(fullEmailStr);
		emailClient.setUnreadOnly(_getOnlyUnreadEmails);
		
		// Loads the email by its URL form of the unique id, as the event and task lookups of that
		// kind do.
		return emailClient.loadEmailByUniqueId(emailUniqueIdForURL);
		
	}
	
	public ArrayList galFind(String params) throws ExchangeGeneralException{
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// The parameter string goes to ContactClient.galFind without change. The GalFindParams
		// overload builds this string.
		return contactClient.galFind(params);
	}
	
	/**
	 * Converts the params object to its string form and delegates, so params must not be null.
	 */
	public ArrayList galFind(GalFindParams params) throws ExchangeGeneralException{
		return galFind(params.generateParams());
	}
	
	public ArrayList getRecurrentEventsByUid(String uid) throws ExchangeGeneralException{
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		// Returns a list for a single uid, so the caller gets every event the client finds for
		// that recurrence.
		return eventClient.getRecurrentEventsByUid(uid);
	}

	/**
	 * Replaces the _timeZone that later EventClient and TaskClient constructors receive, along
	 * with the zone sendMeetingRequest passes over SMTP.
	 */
	public void setTimeZoneOverride(String timeZoneOverride) {
		this._timeZone = timeZoneOverride;
	}

	public ExchangeContactDTO getContactByUid(String uid) throws ExchangeGeneralException {
		ExchangeContactDTO contact = null;
		// No userDefinedFields are set here. getContactsByUid sets them, even though both run the
		// same DAV:uid filter.
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		ArrayList contacts = contactClient.findContacts(new Filter("DAV:uid", uid), -1, -1, null);
		// Returns the first match. A null or empty result throws ItemNotFoundException.
		if (null != contacts && contacts.size() > 0) contact = (ExchangeContactDTO)contacts.get(0);
		else throw new ItemNotFoundException("Contact not found");
		return contact;
	}
	
	public ArrayList getContactsByUid(String uid) throws ExchangeGeneralException {
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUserDefinedFields(userDefinedFields);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		// Returns every match for the uid, and an empty list rather than an exception when nothing
		// matches.
		return contactClient.findContacts(new Filter("DAV:uid", uid), -1, -1, null);
	}

	public ExchangeContactDTO getContactByURL(String url) throws ExchangeGeneralException {
		ContactClient contactClient = new ContactClient(_url, _prefix, _mailbox, _contactsFolderName, _deletedFolderName, _username, _password, _useSSL);
		contactClient.setUseFba(_useFba);
		contactClient.setUseNtlm(_useNtlm);
		contactClient.setFbaPath(_fbaPath);
		contactClient.setDomain(_domain);
		return contactClient.getContactByUrl(url);
	}
	
	public ExchangeEventDTO getEventByURL(String uri) throws ExchangeGeneralException {
		EventClient eventClient = new EventClient(_url, _prefix, _mailbox, _calendarFolderName, _inboxFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL, eventHandlerType);
		eventClient.setUseFba(_useFba);
		eventClient.setUseNtlm(_useNtlm);
		eventClient.setFbaPath(_fbaPath);
		eventClient.setDomain(_domain);
		return eventClient.getEventByUrl(uri);
	}
	
	public ExchangeTaskDTO getTaskByURL(String url) throws ExchangeGeneralException {
		TaskClient taskClient = new TaskClient(_url, _prefix, _mailbox, _tasksFolderName, _deletedFolderName, _username, _password, _timeZone, _useSSL);
		taskClient.setUseFba(_useFba);
		taskClient.setUseNtlm(_useNtlm);
		taskClient.setFbaPath(_fbaPath);
		taskClient.setDomain(_domain);
		return taskClient.getTaskByUrl(url);
	}
	
	public void deleteAttachment(String attachUrl) throws ExchangeGeneralException {
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		// Deleting an attachment and deletePermanentlyItem make the same deletePermanently call.
		// They differ only in the name of the URL they are given.
		folderClient.deletePermanently(attachUrl);
	}
	
	public void deletePermanentlyItem(String itemUrl) throws ExchangeGeneralException {
		FolderClient folderClient = new FolderClient(_url, _prefix, _mailbox, _username, _password, _useSSL);
		folderClient.setUseFba(_useFba);
		folderClient.setUseNtlm(_useNtlm);
		folderClient.setFbaPath(_fbaPath);
		folderClient.setDomain(_domain);
		folderClient.deletePermanently(itemUrl);
	}
}
