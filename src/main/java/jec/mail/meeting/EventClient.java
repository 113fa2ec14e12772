package jec.mail.meeting;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import jec.EventSearchCriteria;
import jec.ExchangeGeneralException;
import jec.ItemNotFoundException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.RecurrenceDTO;
import jec.dto.Sorter;
import jec.dto.UserAvailabilityData;
import jec.framework.exchange.methods.BDeleteMethod;
import jec.framework.exchange.methods.BMoveMethod;
import jec.framework.exchange.methods.BSubmitMethod;
import jec.framework.exchange.util.ExchangeUtil;
import jec.framework.exchange.util.XmlUtils;
import jec.framework.exchange.webdav.ExchangeMeetingRequestMethod;
import jec.framework.exchange.webdav.PropPatchMethod;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.RecipientUtils;

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * <p>Description: methods that manage exchange calendar events and meeting requests </p>
 * Every public call opens its own WebDAV resource from these fields, so the setters apply from the
 * next call onward.
 */
public class EventClient
{
    private static final String CALENDAR_NS = "urn:schemas:calendar:";
    private static final String HTTPMAIL_NS = "urn:schemas:httpmail:";
    private static final String MAILHEADER_NS = "urn:schemas:mailheader:";
    private static final String EXCHANGE_NS = "http://schemas.microsoft.com/exchange/";
    private static final String MAPI_NS = "http://schemas.microsoft.com/mapi/";
    private static final long ONE_DAY_MS = 24L * 3600 * 1000;

    // index = the DTO's importance (0 low, 1 normal, 2 high); the words are what mailheader:importance takes
    private static final String[] IMPORTANCES = {"low", "normal", "high"};
    // index = the server's sensitivity number
    private static final String[] SENSITIVITIES = {"Normal", "Personal", "Private", "Confidential"};
    private static final String[] BUSY_STATUSES = {ExchangeEventDTO._calendarBusyStatus_BUSY, ExchangeEventDTO._calendarBusyStatus_FREE,
            ExchangeEventDTO._calendarBusyStatus_TENTATIVE, ExchangeEventDTO._calendarBusyStatus_OUT_OF_OFFICE};

    private String serviceName = "ExchangeEventsHandler";
    private String baseUrl;
    private String prefix;
    private String mailbox;
    private String calendarFolder;
    private String inboxFolder;
    private String deletedFolder;
    private String draftsFolder = "Drafts";
    private String username;
    private String password;
    private String timeZone;
    private boolean useSsl;
    /**
     * 2 = ExchangeConnector.addEvent sends the request first and then waits for the event to show
     * up in the calendar, so sendMeetingRequest stores the event itself.
     */
    private int eventHandlerType;

    private boolean useFba = false;
    private boolean useNtlm = false;
    private String fbaPath = "/exchweb/bin/auth/owaauth.dll";
    private String domain = null;

    private boolean sendResponseEmail = true;
    /**
     * A GMT shift string ("GMT+02:00") used for the midnight of all-day events instead of the time
     * zone; null keeps the time zone.
     */
    private String allDayEventTimeShift = null;
    private int responseTimeWaitSec = 2;
    private int responseTimeWaitStepIntervalsMS = 50;
    /**
     * true: a delete always moves the event to the deleted folder and never falls back to a
     * direct delete.
     */
    private boolean forceBmoveWhenDelete = false;

    public EventClient(String url, String prefix, String mailbox, String calendarFolderName, String inboxFolderName,
                       String deletedFolderName, String username, String password, String timeZone, boolean useSSL, int eventHandlerType)
    {
        this.baseUrl = url;
        this.prefix = prefix;
        this.mailbox = mailbox;
        this.calendarFolder = calendarFolderName;
        this.inboxFolder = inboxFolderName;
        this.deletedFolder = deletedFolderName;
        this.username = username;
        this.password = password;
        this.timeZone = timeZone;
        this.useSsl = useSSL;
        this.eventHandlerType = eventHandlerType;
        AppLogger.getLogger().debug("EventClient: " + baseUrl + " prefix: " + prefix + " mailbox: " + mailbox + " calendar: " + calendarFolder
                + " inbox: " + inboxFolder + " user: " + username + " timeZone: " + timeZone + " ssl: " + useSSL + " handler: " + eventHandlerType);
    }

    public void setUseFba(boolean useFba)
    {
        this.useFba = useFba;
    }

    public void setUseNtlm(boolean useNtlm)
    {
        this.useNtlm = useNtlm;
    }

    public void setFbaPath(String fbaPath)
    {
        this.fbaPath = fbaPath;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public void setSendResponseEmail(boolean sendResponseEmail)
    {
        this.sendResponseEmail = sendResponseEmail;
    }

    public void setDraftsFolderName(String draftsFolderName)
    {
        this.draftsFolder = draftsFolderName;
    }

    public void setAllDayEventTimeShift(String allDayEventTimeShift)
    {
        this.allDayEventTimeShift = allDayEventTimeShift;
    }

    public void setResponseTimeWaitSec(int responseTimeWaitSec)
    {
        this.responseTimeWaitSec = responseTimeWaitSec;
    }

    public void setResponseTimeWaitStepIntervalsMS(int responseTimeWaitStepIntervalsMS)
    {
        this.responseTimeWaitStepIntervalsMS = responseTimeWaitStepIntervalsMS;
    }

    public void setDeletedFolderName(String deletedFolderName)
    {
        this.deletedFolder = deletedFolderName;
    }

    public void setForceBmoveWhenDelete(boolean forceBmoveWhenDelete)
    {
        this.forceBmoveWhenDelete = forceBmoveWhenDelete;
    }

    /**
     * Events of the calendar folder that overlap the window from start to end (a null date leaves
     * that side open, both null = no window), changed after filterDate when it is given, in the
     * sorter's order (by start date without one), at most maxItems of them (0 or less = no cap).
     */
    public ArrayList getEvents(Date start, Date end, int maxItems, Sorter sorter, Date filterDate) throws ExchangeGeneralException
    {
        String where = "\"DAV:contentclass\" = 'urn:content-classes:appointment'";
        // An event overlaps the window when it ends after the window starts and starts before the
        // window ends. The comparisons are escaped because the SQL travels inside XML.
        if (start != null)
            where += " AND \"urn:schemas:calendar:dtend\" &gt; " + castDate(start);
        if (end != null)
            where += " AND \"urn:schemas:calendar:dtstart\" &lt; " + castDate(end);
        if (filterDate != null)
            where += " AND \"DAV:getlastmodified\" &gt; " + castDate(filterDate);
        String order = "ORDER BY \"urn:schemas:calendar:dtstart\" ASC";
        if (sorter != null && sorter.getSorterStr() != null)
            order = sorter.getSorterStr();
        return searchCalendar("getEvents", where, order, maxItems);
    }

    /**
     * The events of the window (see getEvents, no cap) that match the criteria; null criteria
     * keep them all.
     */
    public ArrayList searchEvents(Date start, Date end, EventSearchCriteria criteria) throws ExchangeGeneralException
    {
        ArrayList events = getEvents(start, end, 0, null, null);
        if (criteria == null)
            return events;
        ArrayList matching = new ArrayList();
        for (int i = 0; i < events.size(); i++)
        {
            if (criteria.matches((ExchangeEventDTO) events.get(i)))
                matching.add(events.get(i));
        }
        AppLogger.getLogger().debug("searchEvents: " + matching.size() + " of " + events.size() + " events match");
        return matching;
    }

    /**
     * Creates or updates one event with a single PROPPATCH on its item URL (the DTO's URL, or the
     * calendar folder plus its uniqueIdForUrl). A new event gets the appointment content class and,
     * when the DTO has none, a new calendar uid, which is set on the DTO. Null values, including
     * null dates, are left as they are on the server.
     */
    public void saveEvent(ExchangeEventDTO event) throws ExchangeGeneralException
    {
        String methodName = "saveEvent";
        try
        {
            WebdavResource wdr = openFolder(calendarFolder);
            HttpClient client = wdr.retrieveSessionInstance();
            String eventUrl = eventUrl(event);

            Vector names = new Vector();
            names.add(CALENDAR_NS + "uid");
            // a missing item answers with no properties at all; the calendar namespace gets prefix d
            HashMap existing = ExchangeUtil.getProperties(client, eventUrl, names);
            boolean create = existing.isEmpty();
            if (event.getUid() == null)
                event.setId(create ? newUid() : ExchangeUtil.getStringValue(existing, "d:uid"));
            AppLogger.getLogger().debug((create ? "adding event: " : "updating event: ") + eventUrl);

            PropPatchMethod patch = new PropPatchMethod(eventUrl);
            if (create)
            {
                patch.addProperty("contentclass", "urn:content-classes:appointment", "D", "DAV:");
                patch.addProperty("outlookmessageclass", "IPM.Appointment", "ex", EXCHANGE_NS);
                patch.addProperty("instancetype", "" + ExchangeEventDTO.EVENT_INSTANCE_TYPE_SINGLE, "cal", CALENDAR_NS);
            }
            addEventProperties(patch, event);
            ExchangeUtil.handleStatusCode(client.executeMethod(patch), methodName);

            event.setUrl(ExchangeUtil.decodeSafely(eventUrl));
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
    }

    /**
     * Writes only the description of an existing event.
     */
    public void updateDescription(ExchangeEventDTO event) throws ExchangeGeneralException
    {
        String methodName = "updateDescription";
        try
        {
            WebdavResource wdr = openFolder(calendarFolder);
            HttpClient client = wdr.retrieveSessionInstance();
            String eventUrl = eventUrl(event);
            requireItem(client, eventUrl);

            PropPatchMethod patch = new PropPatchMethod(eventUrl);
            patch.addProperty("textdescription", RecipientUtils.encodeValue(event.getDescription()), "m", HTTPMAIL_NS);
            ExchangeUtil.handleStatusCode(client.executeMethod(patch), methodName);
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
    }

    /**
     * Moves the event to the deleted folder with a BMOVE whose reply is awaited for up to
     * responseTimeWaitSec seconds, checked every responseTimeWaitStepIntervalsMS ms. As in
     * WebdavEmailConnector.deleteEmail, the event is deleted directly instead when the user does not
     * own the mailbox, or when the move is refused with 401; forceBmoveWhenDelete turns both off.
     * A reply that does not come in time is only logged, since the move may still take effect.
     */
    public void deleteEvent(String uniqueIdForUrl) throws ExchangeGeneralException
    {
        String methodName = "deleteEvent";
        try
        {
            WebdavResource wdr = openFolder(calendarFolder);
            HttpClient client = wdr.retrieveSessionInstance();
            String eventUrl = itemUrl(calendarFolder, uniqueIdForUrl);
            int status;
            if (!username.equals(mailbox) && !forceBmoveWhenDelete)
            {
                AppLogger.getLogger().info("user and mailbox differ, deleting the event instead of moving it to " + deletedFolder);
                BDeleteMethod delete = new BDeleteMethod(eventUrl);
                client.executeMethod(delete);
                status = delete.getStatusCode();
            }
            else
            {
                BMoveMethod move = new BMoveMethod(folderUrl(calendarFolder), eventUrl, folderUrl(deletedFolder) + "/");
                move.setTimeout(responseTimeWaitStepIntervalsMS);
                move.setRetryCount(responseTimeWaitSec);
                client.executeMethod(move);
                status = move.getStatusCode();
                if (status == 401 && !forceBmoveWhenDelete)
                {
                    AppLogger.getLogger().warn("failed move trying delete");
                    BDeleteMethod delete = new BDeleteMethod(eventUrl);
                    client.executeMethod(delete);
                    status = delete.getStatusCode();
                }
            }
            AppLogger.getLogger().debug("delete event status: " + status);
            ExchangeUtil.handleStatusCode(status, methodName);
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            if ("ParseResponseTimeOut".equals(ex.getMessage()))
                AppLogger.getLogger().warn("No Exchange response for delete action.");
            else
                throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
    }

    /**
     * The event stored under this id in the calendar folder; null when it has no properties.
     */
    public ExchangeEventDTO getEventByUniqueIdForURL(String uniqueIdForUrl) throws ExchangeGeneralException
    {
        try
        {
            return fetchEvent("getEventByUniqueIdForURL", itemUrl(calendarFolder, uniqueIdForUrl));
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
            return null;
        }
    }

    public ExchangeEventDTO getEventByUrl(String url) throws ExchangeGeneralException
    {
        return fetchEvent("getEventByUrl", ExchangeUtil.encodeUrlSafely(url));
    }

    /**
     * The event with this calendar uid (urn:schemas:calendar:uid); of a recurring series the master
     * comes first. Null when there is none.
     */
    public ExchangeEventDTO getEventByUid(String uid) throws ExchangeGeneralException
    {
        ArrayList events = searchCalendar("getEventByUid", "\"urn:schemas:calendar:uid\" = '" + escapeQueryValue(uid) + "'",
                "ORDER BY \"urn:schemas:calendar:instancetype\" ASC", 0);
        return events.isEmpty() ? null : (ExchangeEventDTO) events.get(0);
    }

    /**
     * Every item of the series with this calendar uid: the master, its instances and exceptions
     * share the uid. Sorted by start date.
     */
    public ArrayList getRecurrentEventsByUid(String uid) throws ExchangeGeneralException
    {
        return searchCalendar("getRecurrentEventsByUid", "\"urn:schemas:calendar:uid\" = '" + escapeQueryValue(uid) + "'",
                "ORDER BY \"urn:schemas:calendar:dtstart\" ASC", 0);
    }

    /**
     * Makes the event at itemUrl (an item URL, not a uid) the master of a recurring series: the
     * recurrence rule (multi-valued, as the server keeps it), the master instance type and the
     * recurrence's time zone id.
     */
    public void updateAsRecurrent(String itemUrl, RecurrenceDTO recurrence) throws ExchangeGeneralException
    {
        String methodName = "updateAsRecurrent";
        try
        {
            WebdavResource wdr = openFolder(calendarFolder);
            HttpClient client = wdr.retrieveSessionInstance();
            String eventUrl = ExchangeUtil.encodeUrlSafely(itemUrl);
            requireItem(client, eventUrl);

            PropPatchMethod patch = new PropPatchMethod(eventUrl);
            patch.addRawProperty("<cal:rrule xmlns:cal=\"" + CALENDAR_NS + "\"><x:v>" + escapeXml(recurrence.getRrule()) + "</x:v></cal:rrule>");
            patch.addProperty("instancetype", "" + ExchangeEventDTO.EVENT_INSTANCE_TYPE_MASTER_RECURRING, "cal", CALENDAR_NS);
            patch.addProperty("timezoneid", "" + recurrence.getTimezoneId(), "cal", CALENDAR_NS);
            ExchangeUtil.handleStatusCode(client.executeMethod(patch), methodName);
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
    }

    /**
     * Free/busy of the attendee from OWA's free/busy page: one digit per interval of interval
     * minutes from start to end (0 free, 1 tentative, 2 busy, 3 out of office).
     */
    public UserAvailabilityData getUserAvailabilityData(Date start, Date end, int interval, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException
    {
        String methodName = "getUserAvailabilityData";
        UserAvailabilityData data = new UserAvailabilityData();
        try
        {
            WebdavResource wdr = openFolder("");
            HttpClient client = wdr.retrieveSessionInstance();
            // The page lives under the public folder root of the server, not under the mailbox.
            GetMethod getMethod = new GetMethod(baseUrl + "public/?Cmd=freebusy&start=" + formatGmt(start) + "&end=" + formatGmt(end)
                    + "&interval=" + interval + "&u=SMTP:" + attendee.getEmailAddr());
            getMethod.setRequestHeader("Accept", "*/*");
            getMethod.setRequestHeader("Accept-Language", "en-us");
            getMethod.setRequestHeader("Connection", "Keep-Alive");
            getMethod.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
            ExchangeUtil.handleStatusCode(client.executeMethod(getMethod), methodName);

            String body = getMethod.getResponseBodyAsString();
            AppLogger.getLogger().debug("freebusy: " + body);
            org.w3c.dom.Node fbData = XmlUtils.findNode(XmlUtils.parseXml(body == null ? "" : body.trim()), "a:fbdata");
            if (fbData != null)
                data.setSchedulingDataStr(fbData.getFirstChild() == null ? "" : fbData.getFirstChild().getNodeValue());
            else
                AppLogger.getLogger().warn("no free/busy data for " + attendee.getEmailAddr());
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
        return data;
    }

    /**
     * Sends the meeting request through the mailbox: an ExchangeMeetingRequestMethod item in the
     * drafts folder, completed with the event's own values (calendar uid, all-day dates, importance,
     * attendees), then submitted like WebdavEmailConnector.sendEmail. The server delivers it to the
     * attendees. With event handler type 2 the event is also stored in the calendar, where
     * ExchangeConnector.addEvent waits for it.
     */
    public void sendMeetingRequest(ExchangeEventDTO event) throws ExchangeGeneralException
    {
        String methodName = "sendMeetingRequest";
        if (event.getFrom() == null || event.getStartDate() == null || event.getEndDate() == null)
            throw new ExchangeGeneralException(serviceName + "." + methodName + ": a meeting request needs from, start date and end date");
        if (eventHandlerType == 2)
            saveEvent(event);
        if (event.getUid() == null)
            event.setId(newUid());
        try
        {
            WebdavResource wdr = openFolder(draftsFolder);
            HttpClient client = wdr.retrieveSessionInstance();
            String draftUrl = itemUrl(draftsFolder, event.getUniqueIdForUrl());
            AppLogger.getLogger().debug("meeting request draft: " + draftUrl);

            ExchangeMeetingRequestMethod request = new ExchangeMeetingRequestMethod(draftUrl, event);
            ExchangeUtil.handleStatusCode(client.executeMethod(request), methodName);
            PropPatchMethod patch = new PropPatchMethod(draftUrl);
            addEventProperties(patch, event);
            ExchangeUtil.handleStatusCode(client.executeMethod(patch), methodName);

            submit(client, draftUrl, methodName);
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
    }

    /**
     * Sends the meeting request as an iCalendar email over SMTP (MeetingSender.sendMeetingRequest2).
     */
    public void sendMeetingRequestViaSmtp(String host, int port, String password, ExchangeEventDTO event, String timeZone, String tzid, boolean useSsl)
            throws ExchangeGeneralException
    {
        try
        {
            MeetingSender.getInstance().sendMeetingRequest2(smtpHost(host), port, password, event, gmtOffset(timeZone), tzid, useSsl);
        }
        catch (RuntimeException ex)
        {
            throw new ExchangeGeneralException(serviceName + ".sendMeetingRequestViaSmtp " + ex, ex);
        }
    }

    public void accept(ExchangeEmailDTO email) throws ExchangeGeneralException
    {
        respond(email, "accept");
    }

    /**
     * Answers the meeting request email with "accept", "tentative", "decline" or
     * "removefromcalendar". Accept and tentative put the meeting into the calendar (or update the
     * item already there) as busy or tentative; decline and removefromcalendar remove the calendar
     * items of the meeting. Except for removefromcalendar, a response to the organizer is then built
     * in the drafts folder and submitted, unless response emails are turned off.
     */
    public void respond(ExchangeEmailDTO email, String response) throws ExchangeGeneralException
    {
        String methodName = "respond";
        String[] responses = {"accept", "tentative", "decline", "removefromcalendar"};
        String[] subjectPrefixes = {"Accepted: ", "Tentative: ", "Declined: "};
        String[] messageClasses = {"IPM.Schedule.Meeting.Resp.Pos", "IPM.Schedule.Meeting.Resp.Tent", "IPM.Schedule.Meeting.Resp.Neg"};
        int kind = indexOf(responses, response);
        if (kind < 0)
            throw new ExchangeGeneralException(serviceName + "." + methodName + ": unknown response " + response);
        try
        {
            WebdavResource wdr = openFolder(inboxFolder);
            HttpClient client = wdr.retrieveSessionInstance();

            // The meeting as the request item carries it, completed from the email's iCalendar text.
            String requestUrl = email.getUrl() != null ? ExchangeUtil.encodeUrlSafely(email.getUrl()) : itemUrl(inboxFolder, email.getUniqueIdForUrl());
            Vector names = new Vector();
            addRequestedProperties(names);
            HashMap values = ExchangeUtil.getProperties(client, requestUrl, names);
            if (values.isEmpty())
                throw new ItemNotFoundException("meeting request not found: " + requestUrl);
            ExchangeEventDTO meeting = new ExchangeEventDTO();
            populateEvent(meeting, values);
            if (meeting.getUid() == null)
                meeting.setId(email.getMeetingUid());
            if (meeting.getSubject() == null)
                meeting.setSubject(email.getSubject());
            if (meeting.getLocation() == null)
                meeting.setLocation(email.getMeetingReqLocation());
            if (meeting.getStartDate() == null)
                meeting.setStartDate(parseICalDate(email.getMeetingStartTimeStr()));
            if (meeting.getEndDate() == null)
                meeting.setEndDate(parseICalDate(email.getMeetingEndTimeStr()));
            if (meeting.getOrganizer() == null)
                meeting.setOrganizer(email.getMeetingOwner() != null ? email.getMeetingOwner() : email.getFromEmailAddress());
            AppLogger.getLogger().info(response + " meeting " + meeting.getUid() + ": " + meeting.getSubject());

            ArrayList calendarItems = meeting.getUid() == null ? new ArrayList() : getRecurrentEventsByUid(meeting.getUid());
            if (kind >= 2)
            {
                for (int i = 0; i < calendarItems.size(); i++)
                    deleteEvent(((ExchangeEventDTO) calendarItems.get(i)).getUniqueIdForUrl());
            }
            else
            {
                ExchangeEventDTO calendarItem = meeting;
                if (calendarItems.isEmpty())
                    meeting.setUniqueIdForUrl(ExchangeUtil.decodeSafely(ExchangeUtil.getUniqueIdFromUrl(requestUrl)));
                else
                    calendarItem = (ExchangeEventDTO) calendarItems.get(0);
                calendarItem.setBusyStatus(kind == 0 ? ExchangeEventDTO._calendarBusyStatus_BUSY : ExchangeEventDTO._calendarBusyStatus_TENTATIVE);
                saveEvent(calendarItem);
            }

            if (kind < 3 && sendResponseEmail)
            {
                String organizer = email.getFrom() != null ? email.getFrom() : meeting.getOrganizer();
                String draftUrl = itemUrl(draftsFolder, "response-" + ExchangeUtil.generateHexString(16));
                PropPatchMethod patch = new PropPatchMethod(draftUrl);
                patch.addProperty("contentclass", "urn:content-classes:calendarmessage", "D", "DAV:");
                patch.addProperty("outlookmessageclass", messageClasses[kind], "ex", EXCHANGE_NS);
                patch.addProperty("subject", subjectPrefixes[kind] + RecipientUtils.encodeSubject(meeting.getSubject()), "m", HTTPMAIL_NS);
                patch.addProperty("to", organizer, "hdr", MAILHEADER_NS);
                if (meeting.getUid() != null)
                    patch.addProperty("uid", meeting.getUid(), "cal", CALENDAR_NS);
                if (meeting.getStartDate() != null)
                    patch.addProperty("dtstart", formatGmt(meeting.getStartDate()), "cal", CALENDAR_NS);
                if (meeting.getEndDate() != null)
                    patch.addProperty("dtend", formatGmt(meeting.getEndDate()), "cal", CALENDAR_NS);
                if (meeting.getLocation() != null)
                    patch.addProperty("location", meeting.getLocation(), "cal", CALENDAR_NS);
                ExchangeUtil.handleStatusCode(client.executeMethod(patch), methodName);
                submit(client, draftUrl, methodName);
            }
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
    }

    /**
     * Sends an "Accepted" reply to the meeting request email over SMTP (MeetingSender.sendMeetingReply).
     * The reply is sent from this mailbox's entry among the email's recipients.
     */
    public void acceptViaSmtp(ExchangeEmailDTO email, String host, boolean useSsl, int port) throws ExchangeGeneralException
    {
        // MeetingSender finds the sender as the To entry that holds this text after its first character.
        String to = email.getTo() == null ? "" : email.getTo();
        // parses the meeting fields that MeetingSender reads from the email's text
        email.isMeetingRequest();
        String ownEntry = "<" + mailbox + "@";
        if (to.indexOf(ownEntry) <= 0)
            ownEntry = (domain != null && domain.length() > 0 && to.indexOf(domain) > 0) ? domain : "@";
        try
        {
            MeetingSender.sendMeetingReply(email, smtpHost(host), ownEntry, password, useSsl, port);
        }
        catch (RuntimeException ex)
        {
            throw new ExchangeGeneralException(serviceName + ".acceptViaSmtp " + ex, ex);
        }
    }

    /**
     * The zone's offset now, as the "GMT+hh:mm" that MeetingSender reads.
     */
    private static String gmtOffset(String zone)
    {
        int offsetMinutes = TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 60000;
        return String.format("GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    /**
     * The SMTP host is the server's host name: a ":port" of the web address given as host is left
     * out, since the SMTP port is passed on its own.
     */
    private static String smtpHost(String host)
    {
        return host == null ? null : host.replaceFirst(":\\d+$", "");
    }

    /**
     * SEARCH on the calendar folder for the items matching where, then one PROPFIND per item.
     */
    private ArrayList searchCalendar(String methodName, String where, String order, int maxItems) throws ExchangeGeneralException
    {
        ArrayList events = new ArrayList();
        try
        {
            WebdavResource wdr = openFolder(calendarFolder);
            HttpClient client = wdr.retrieveSessionInstance();
            String sFolderUrl = folderUrl(calendarFolder);
            String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\"><D:sql>SELECT \"DAV:uid\" FROM \"" + sFolderUrl + "\""
                    + " WHERE " + where + " " + order + "</D:sql></D:searchrequest>";
            AppLogger.getLogger().debug("sQuery: " + sQuery);
            SearchMethod search = new SearchMethod(sFolderUrl, sQuery);
            // the Range end row is inclusive: a cap of 50 asks for rows 0-49
            if (maxItems > 0)
                search.addRequestHeader("Range", "rows=0-" + (maxItems - 1));
            ExchangeUtil.handleStatusCode(client.executeMethod(search), methodName);

            Vector names = new Vector();
            addRequestedProperties(names);
            Enumeration urls = search.getAllResponseURLs();
            while (urls != null && urls.hasMoreElements())
            {
                String eventUrl = ExchangeUtil.escapeBrackets((String) urls.nextElement());
                HashMap values = ExchangeUtil.getProperties(client, eventUrl, names);
                if (values.size() > 0)
                    events.add(newEvent(eventUrl, values));
            }
            AppLogger.getLogger().debug(methodName + " found " + events.size() + " events");
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
        return events;
    }

    private ExchangeEventDTO fetchEvent(String methodName, String eventUrl) throws ExchangeGeneralException
    {
        ExchangeEventDTO event = null;
        try
        {
            WebdavResource wdr = openFolder(calendarFolder);
            Vector names = new Vector();
            addRequestedProperties(names);
            HashMap values = ExchangeUtil.getProperties(wdr.retrieveSessionInstance(), eventUrl, names);
            if (values.size() > 0)
                event = newEvent(eventUrl, values);
            wdr.close();
        }
        catch (URIException ex)
        {
            ExchangeUtil.resolveRedirect(ex, null);
        }
        catch (IOException ex)
        {
            throw new ExchangeGeneralException(serviceName + "." + methodName + " " + ex.getMessage());
        }
        return event;
    }

    private ExchangeEventDTO newEvent(String eventUrl, HashMap values)
    {
        ExchangeEventDTO event = new ExchangeEventDTO();
        event.setUniqueIdForUrl(ExchangeUtil.decodeSafely(ExchangeUtil.getUniqueIdFromUrl(eventUrl)));
        event.setUrl(ExchangeUtil.decodeSafely(eventUrl));
        populateEvent(event, values);
        return event;
    }

    /**
     * Appends the property names that populateEvent reads. Their namespaces get the prefixes a (DAV:),
     * d (httpmail), e (calendar), f (exchange) and g (mapi) in this order.
     */
    private void addRequestedProperties(Vector properties)
    {
        properties.add("DAV:getlastmodified");
        properties.add("DAV:contentclass");
        properties.add(HTTPMAIL_NS + "subject");
        properties.add(HTTPMAIL_NS + "textdescription");
        properties.add(HTTPMAIL_NS + "importance");
        properties.add(HTTPMAIL_NS + "priority");
        properties.add(HTTPMAIL_NS + "to");
        properties.add(HTTPMAIL_NS + "cc");
        properties.add(CALENDAR_NS + "dtstart");
        properties.add(CALENDAR_NS + "dtend");
        properties.add(CALENDAR_NS + "location");
        properties.add(CALENDAR_NS + "alldayevent");
        properties.add(CALENDAR_NS + "busystatus");
        properties.add(CALENDAR_NS + "instancetype");
        properties.add(CALENDAR_NS + "uid");
        properties.add(CALENDAR_NS + "rrule");
        properties.add(CALENDAR_NS + "organizer");
        properties.add(CALENDAR_NS + "reminderoffset");
        properties.add(EXCHANGE_NS + "keywords-utf8");
        properties.add(EXCHANGE_NS + "sensitivity");
        properties.add(MAPI_NS + "reminderset");
    }

    private void populateEvent(ExchangeEventDTO event, HashMap values)
    {
        event.setTimezone(timeZone);
        event.setLastModifiedDate(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "a:getlastmodified")));

        event.setSubject(ExchangeUtil.getStringValue(values, "d:subject"));
        event.setDescription(ExchangeUtil.getStringValue(values, "d:textdescription"));
        // the server answers 0, 1 or 2; the words are accepted as well
        String importance = ExchangeUtil.getStringValue(values, "d:importance");
        if (importance != null)
            event.setImportance(indexOf(IMPORTANCES, importance) >= 0 ? indexOf(IMPORTANCES, importance) : toInt(importance, ExchangeEventDTO.IMPORTANCE_NORMAL));
        event.setPriority(toInt(ExchangeUtil.getStringValue(values, "d:priority"), event.getPriority()));
        addAttendees(event, ExchangeUtil.getStringValue(values, "d:to"), ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
        addAttendees(event, ExchangeUtil.getStringValue(values, "d:cc"), ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);

        event.setStartDate(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "e:dtstart")));
        event.setEndDate(ExchangeUtil.parseExchangeDate(ExchangeUtil.getStringValue(values, "e:dtend")));
        event.setLocation(ExchangeUtil.getStringValue(values, "e:location"));
        String allDay = ExchangeUtil.getStringValue(values, "e:alldayevent");
        event.setIsAllDayEvent("1".equals(allDay) || "true".equalsIgnoreCase(allDay));
        // BUSY, FREE, TENTATIVE, OOF on the server; Busy, Free, Tentative, OOF in the DTO
        String busyStatus = ExchangeUtil.getStringValue(values, "e:busystatus");
        if (busyStatus != null)
            event.setBusyStatus(indexOf(BUSY_STATUSES, busyStatus) >= 0 ? BUSY_STATUSES[indexOf(BUSY_STATUSES, busyStatus)] : busyStatus);
        int instanceType = toInt(ExchangeUtil.getStringValue(values, "e:instancetype"), ExchangeEventDTO.EVENT_INSTANCE_TYPE_SINGLE);
        event.setInstanceType(instanceType);
        event.setIsRecurrent(instanceType != ExchangeEventDTO.EVENT_INSTANCE_TYPE_SINGLE);
        event.setRecurrenceMasterRecord(instanceType == ExchangeEventDTO.EVENT_INSTANCE_TYPE_MASTER_RECURRING);
        event.setId(ExchangeUtil.getStringValue(values, "e:uid"));
        Vector rrule = ExchangeUtil.parseValues(ExchangeUtil.getStringValue(values, "e:rrule"));
        if (rrule != null && rrule.size() > 0)
            event.setRrule((String) rrule.get(0));
        event.setOrganizer(ExchangeUtil.getStringValue(values, "e:organizer"));
        String reminderOffset = ExchangeUtil.getStringValue(values, "e:reminderoffset");
        if (reminderOffset != null)
            event.setReminderMinutesBeforeStart(toInt(reminderOffset, event.getReminderMinutesBeforeStart() * 60) / 60);

        event.setCategories(ExchangeUtil.parseValues(ExchangeUtil.getStringValue(values, "f:keywords-utf8")));
        int sensitivity = toInt(ExchangeUtil.getStringValue(values, "f:sensitivity"), -1);
        if (sensitivity >= 0 && sensitivity < SENSITIVITIES.length)
            event.setSensitivity(SENSITIVITIES[sensitivity]);
        String reminderSet = ExchangeUtil.getStringValue(values, "g:reminderset");
        event.setReminderIsSet("1".equals(reminderSet) || "true".equalsIgnoreCase(reminderSet));
    }

    /**
     * The event's values for a PROPPATCH. Dates are written as UTC: an all-day event shorter than a
     * day runs from midnight to midnight of its start day (in the all-day time shift, else the time
     * zone), other dates keep their instants.
     */
    private void addEventProperties(PropPatchMethod patch, ExchangeEventDTO event)
    {
        event.setTimezone(timeZone);
        if (allDayEventTimeShift != null)
            event.setAllDayEventTimeShiftGMTString(allDayEventTimeShift);

        if (event.getSubject() != null)
            patch.addProperty("subject", event.getSubject(), "m", HTTPMAIL_NS);
        if (event.getDescription() != null)
            patch.addProperty("textdescription", event.getDescription(), "m", HTTPMAIL_NS);
        patch.addProperty("importance", IMPORTANCES[event.getImportance()], "hdr", MAILHEADER_NS);
        patch.addProperty("priority", "" + event.getPriority(), "m", HTTPMAIL_NS);

        Date start = event.getStartDate();
        Date end = event.getEndDate();
        if (start != null)
        {
            boolean allDay = event.getIsAllDayEvent() && (end == null || end.getTime() - start.getTime() < ONE_DAY_MS);
            patch.addProperty("dtstart", allDay ? event.getFormattedStartDate() : formatGmt(start), "cal", CALENDAR_NS);
            if (allDay || end != null)
                patch.addProperty("dtend", allDay ? event.getFormattedEndDate() : formatGmt(end), "cal", CALENDAR_NS);
            patch.addProperty("alldayevent", event.getFormattedAllDayEvent(), "cal", CALENDAR_NS);
        }
        else if (end != null)
        {
            patch.addProperty("dtend", formatGmt(end), "cal", CALENDAR_NS);
        }
        if (event.getLocation() != null)
            patch.addProperty("location", event.getLocation(), "cal", CALENDAR_NS);
        if (event.getBusyStatus() != null)
            patch.addProperty("busystatus", event.getBusyStatus().toUpperCase(), "cal", CALENDAR_NS);
        if (event.getUid() != null)
            patch.addProperty("uid", event.getUid(), "cal", CALENDAR_NS);
        if (event.getOrganizer() != null)
            patch.addProperty("organizer", event.getOrganizer(), "cal", CALENDAR_NS);
        if (event.getRrule() != null)
            patch.addRawProperty("<cal:rrule xmlns:cal=\"" + CALENDAR_NS + "\"><x:v>" + escapeXml(event.getRrule()) + "</x:v></cal:rrule>");

        // the reminder offset is in seconds
        patch.addProperty("reminderset", event.isReminderIsSet() ? "1" : "0", "mapi", MAPI_NS);
        if (event.isReminderIsSet())
            patch.addProperty("reminderoffset", "" + (event.getReminderMinutesBeforeStart() * 60), "cal", CALENDAR_NS);
        if (indexOf(SENSITIVITIES, event.getSensitivity()) >= 0)
            patch.addProperty("sensitivity", "" + indexOf(SENSITIVITIES, event.getSensitivity()), "ex", EXCHANGE_NS);

        // Categories are one raw multi-valued element with an escaped x:v child per entry.
        if (event.getCategories() != null && !event.getCategories().isEmpty())
        {
            StringBuffer categories = new StringBuffer("<ex:keywords-utf8>");
            for (int i = 0; i < event.getCategories().size(); i++)
                categories.append("<x:v>" + escapeXml(String.valueOf(event.getCategories().get(i))) + "</x:v>");
            categories.append("</ex:keywords-utf8>");
            patch.addRawProperty(categories.toString());
        }

        // Attendees: type 1 in To, type 3 in Cc, as "Name" <address> entries.
        if (event.getTo() != null && event.getTo().size() > 0)
        {
            patch.addProperty("to", recipients(event, ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED), "hdr", MAILHEADER_NS);
            patch.addProperty("cc", recipients(event, ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL), "hdr", MAILHEADER_NS);
        }
    }

    private static String recipients(ExchangeEventDTO event, int type)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < event.getTo().size(); i++)
        {
            ExchangeEventAttendeeDTO attendee = (ExchangeEventAttendeeDTO) event.getTo().get(i);
            if (attendee.getType() != type || attendee.getEmailAddr() == null)
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            String name = attendee.getDisplayName() == null ? "" : attendee.getDisplayName().replace("\"", "");
            sb.append("\"" + name + "\" <" + attendee.getEmailAddr() + ">");
        }
        return sb.toString();
    }

    /**
     * Adds one attendee of the given type per entry of a recipient list; entries are separated by
     * commas or semicolons outside quotes.
     */
    private static void addAttendees(ExchangeEventDTO event, String recipients, int type)
    {
        if (recipients == null)
            return;
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i <= recipients.length(); i++)
        {
            char c = i < recipients.length() ? recipients.charAt(i) : ',';
            if (c == '"')
                quoted = !quoted;
            if (quoted || (c != ',' && c != ';'))
                continue;
            String entry = recipients.substring(from, i).trim();
            from = i + 1;
            if (entry.length() == 0)
                continue;
            ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
            // the type is set first: the attendee list records the types as they are added
            attendee.setType(type);
            attendee.setDisplayNameAndEmailStr(entry);
            event.addTo(attendee);
        }
    }

    /**
     * Moves a saved draft to the mailbox's submission URI; the server sends it and removes the draft.
     */
    private void submit(HttpClient client, String draftUrl, String methodName) throws IOException, ExchangeGeneralException
    {
        String mailboxUrl = mailboxUrl();
        BSubmitMethod submit = new BSubmitMethod(mailboxUrl, draftUrl, mailboxUrl + "/%23%23DavMailSubmissionURI%23%23/");
        client.executeMethod(submit);
        ExchangeUtil.handleStatusCode(submit.getStatusCode(), methodName);
    }

    private void requireItem(HttpClient client, String itemUrl) throws IOException, ExchangeGeneralException
    {
        Vector names = new Vector();
        names.add(CALENDAR_NS + "uid");
        if (ExchangeUtil.getProperties(client, itemUrl, names).isEmpty())
            throw new ItemNotFoundException("event not found: " + itemUrl);
    }

    private WebdavResource openFolder(String folder) throws ExchangeGeneralException
    {
        return ExchangeUtil.getWebdavResource(baseUrl, prefix, mailbox, folder, username, password, useSsl, useFba, useNtlm, fbaPath, domain);
    }

    private String mailboxUrl()
    {
        return baseUrl + ((prefix != null && prefix.length() > 0) ? prefix + "/" : "") + mailbox;
    }

    private String folderUrl(String folder)
    {
        return mailboxUrl() + "/" + RecipientUtils.encodeFolderName(folder);
    }

    /**
     * folder URL + "/" + the id encoded once (a '/' in it becomes %2F) + ".EML".
     */
    private String itemUrl(String folder, String uniqueIdForUrl) throws URIException
    {
        return folderUrl(folder) + "/" + ExchangeUtil.encodeUrlPath(RecipientUtils.encodeUniqueId(uniqueIdForUrl)).replaceAll("/", "%2F") + ".EML";
    }

    private String eventUrl(ExchangeEventDTO event) throws URIException
    {
        return event.getUrl() != null ? ExchangeUtil.encodeUrlSafely(event.getUrl()) : itemUrl(calendarFolder, event.getUniqueIdForUrl());
    }

    private static String newUid()
    {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /**
     * The date as UTC text: formatDate prints the default-zone wall clock, so the date is shifted
     * to show GMT first.
     */
    private static String formatGmt(Date date)
    {
        return ExchangeUtil.formatDate(DateUtils.shiftToGmt(date, null));
    }

    private static String castDate(Date date)
    {
        return "CAST(\"" + formatGmt(date) + "\" as 'dateTime')";
    }

    /**
     * An iCalendar date as the meeting email carries it, e.g. "GMT":20240105T100000Z (UTC).
     */
    private static Date parseICalDate(String value)
    {
        if (value == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try
        {
            return format.parse(value.substring(value.lastIndexOf(':') + 1).trim());
        }
        catch (ParseException ex)
        {
            AppLogger.getLogger().warn("cannot parse meeting date: " + value);
            return null;
        }
    }

    private static int indexOf(String[] values, String value)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i].equalsIgnoreCase(value))
                return i;
        }
        return -1;
    }

    private static int toInt(String value, int defaultValue)
    {
        try
        {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        }
        catch (NumberFormatException ex)
        {
            AppLogger.getLogger().warn("not a number: " + value);
            return defaultValue;
        }
    }

    // escapes a value placed in a quoted literal of the XML-wrapped search query
    private static String escapeQueryValue(String value)
    {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "''");
    }

    private static String escapeXml(String value)
    {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
