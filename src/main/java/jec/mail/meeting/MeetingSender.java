/*
 * Builds Outlook-style iCalendar meeting mail and sends it over SMTP with JavaMail.
 * sendMeetingRequest2 checks the sender and the recipient list, then works out timestamps and
 * timezone strings. It assembles a METHOD:REQUEST calendar and passes it to sendCalendarMessage,
 * which wraps it in a two-part MIME message (calendar part plus plain-text description) and sends
 * it. sendMeetingReply writes a complete raw MIME message for a METHOD:REPLY acceptance from the
 * fields of a received meeting mail, parses that text into a MimeMessage and sends it back to the
 * organizer. The small helpers escape or flatten values so caller text cannot break the line
 * structure of the calendar or the headers. No mutable state is shared between calls: each call
 * builds its own Session and date formatters.
 */
package jec.mail.meeting;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.framework.exchange.util.ExchangeUtil;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.MimeStringStreamer;
import jec.utils.RecipientUtils;

/**
 * Holds only constants and a singleton reference, so the shared instance carries nothing from one
 * call to the next; sendMeetingReply is static and needs no instance at all.
 */
public class MeetingSender {

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    private static MeetingSender instance = new MeetingSender();
    /**
     * Local date-time pattern with no zone marker, e.g. 15 Jan 2007 16:32:02 becomes
     * "20070115T163202"; used for the DTSTART lines inside VTIMEZONE.
     */
    private static final String DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmss";
    /**
     * The trailing 'Z' is a quoted literal, so the formatter still prints in whatever zone it
     * holds (the JVM default, since createDateFormat sets none) and only appends the letter Z.
     */
    private static final String UTC_DATE_TIME_FORMAT = "yyyyMMdd'T'HHmmss'Z'";

    public static MeetingSender getInstance() {
        return instance;
    }

    /**
     * Sends a MS Outlook meeting request to all the recipients found in this
     * ExchangeEventDTO email object.
     *
     * @param host     the SMTP host
     * @param port     the SMTP port
     * @param password the SMTP password of the sender
     * @param dto      the event to send
     * @param timeZone used to calculate the "now" date.  This timezone should be the java timezone
     *                 that you want the meeting to be set in.
     * @param tzid     the timezone used by exchange; if null it is derived from the java timezone.
     * @param useSsl   whether to authenticate over SSL
     * @throws ExchangeGeneralException on failure
     */
    public void sendMeetingRequest2(String host, int port, String password, ExchangeEventDTO dto, String timeZone, String tzid, boolean useSsl) throws ExchangeGeneralException {
        String methodName = "sendMeetingRequest() ";
        // Get the Event start time and end time and convert it in the required format
        if (dto.getFrom() != null && ExchangeUtil.isEmailAddress(dto.getFrom().getEmailAddr())) {
            String fromAddress = dto.getFrom().getEmailAddr();
            // A null or empty list is rejected before any formatting or sending takes place. A
            // non-empty list can still produce no attendees, because entries that are neither
            // required nor optional are skipped later.
            if (dto.getTo() == null || dto.getTo().size() == 0) {
                throw new ExchangeGeneralException(methodName + "You need to have at least 1 recipient in order to send a meeting request...");
            }
            //
            // Today's time ex: 20070115T163202Z => 15thJan2007 16:32:02
            //
            AppLogger.getLogger().debug("----------getting now -----------");
            // This single value feeds DTSTAMP, CREATED and LAST-MODIFIED, so all three always
            // carry the same timestamp.
            Date now = DateUtils.shiftToTimeZone(new Date(), timeZone);
            AppLogger.getLogger().debug("----------getting now end--------");

            // Use the dates located within the exchange event dto
            Date startDateTime = DateUtils.normalizeDate(dto.getStartDate());
            DateUtils.normalizeDate(dto.getEndDate());

            // Dates that do not have any TZ shift already done
            Date startDateBareNoShifted = dto.getStartDateNoTzShift();
            Date endDateBareNoShifted = dto.getEndDateNoTzShift();
            AppLogger.getLogger().debug("startDateNoTzShift: " + startDateBareNoShifted + " endDateNoTzShift: " + endDateBareNoShifted);

            // Shift the bare dates before formatting them as GMT strings.
            Date startDateShifted = DateUtils.shiftToTimeZone(startDateBareNoShifted, null);
            Date endDateShifted = DateUtils.shiftToTimeZone(endDateBareNoShifted, null);

            // Create gmt strings for use below.
            String startDateShiftToGMTStr = createDateFormat(UTC_DATE_TIME_FORMAT).format(startDateShifted);
            String endDateShiftToGMTStr = createDateFormat(UTC_DATE_TIME_FORMAT).format(endDateShifted);
            AppLogger.getLogger().debug("startDateShiftToGMTStr: " + startDateShiftToGMTStr + " endDateShiftToGMTStr: " + endDateShiftToGMTStr);

            // Used for both the STANDARD and DAYLIGHT DTSTART, which therefore always match.
            String startTimeStr = createDateFormat(DATE_TIME_FORMAT).format(startDateTime);

            String port_str = String.valueOf(port);
            String subject = dto.getSubject();
            //
            // Generate the UID
            //
            String uidStr = ExchangeUtil.generateHexString(112).toUpperCase();

            // A missing tzid is built from the Java timezone string, e.g. "(GMT+02:00) Athens"
            // becomes "(GMT+02.00) Athens", the form the offset parsing below expects; timeZone
            // must be non-null here.
            if (tzid == null) {
                tzid = timeZone.replaceAll(":", ".");
            }

            // Attempt to create a timezone offset str from the full timezone string that was passed in.
            int startIndex = tzid.indexOf("GMT") + 3;
            // Takes the six characters after the first "GMT" and drops the dots, so "(GMT+02.00)
            // Athens" gives "+0200" for TZOFFSETFROM/TZOFFSETTO. A tzid without "GMT" and six
            // characters after it, such as a region id like "Europe/Berlin", takes the java
            // timezone's offset at the start date instead.
            String timezoneNumStr = startIndex < 3 || tzid.length() < startIndex + 6 ? offsetAt(timeZone, startDateTime) : tzid.substring(startIndex, startIndex + 6).replaceAll("\\Q.\\E", "");

            AppLogger.getLogger().debug("sendMeetingreq: fullTimezonStr4MeetingReq:" + tzid);
            AppLogger.getLogger().debug("sendMeetingReq: timezoneNumStr:" + timezoneNumStr);

            //
            // Compose the iCalendar data
            //
            String iCalStr = "BEGIN:VCALENDAR\n" +
                    "METHOD:REQUEST\n" +
                    "PRODID:-//JEC Calendar 1.0//EN\n" +
                    "VERSION:2.0\n" +

                    // TimeZone description
                    "BEGIN:VTIMEZONE\n" +
                    "TZID:" + tzid + '\n' +
                    "X-MICROSOFT-CDO-TZID:27\n" +

                    "BEGIN:STANDARD\n" +
                    "DTSTART:" + startTimeStr + '\n' +
                    "TZOFFSETFROM:" + timezoneNumStr + '\n' +
                    "TZOFFSETTO:" + timezoneNumStr + '\n' +
                    "END:STANDARD\n" +
                    "BEGIN:DAYLIGHT\n" +
                    "DTSTART:" + startTimeStr + '\n' +
                    "TZOFFSETFROM:" + timezoneNumStr + '\n' +
                    "TZOFFSETTO:" + timezoneNumStr + '\n' +
                    "END:DAYLIGHT\n" +
                    "END:VTIMEZONE\n" +

                    "BEGIN:VEVENT\n" +
                    "DTSTAMP:" + createDateFormat(UTC_DATE_TIME_FORMAT).format(now) + '\n' +
                    "DTSTART;TZID=" + '"' + tzid + '"' + ":" + startDateShiftToGMTStr + '\n' +
                    "SUMMARY:" + icalText(subject) + '\n' +
                    "UID:" + uidStr + '\n';

            //
            // Add Required Attendees
            // These are the RECIPIENT TYPE TO (1)
            for (int i = 0; i < dto.getTo().size(); i++) {
                // Two passes over the list write every required attendee before any optional one,
                // whatever their order in the list. The address goes into the line as it is,
                // without icalText escaping.
                if (((ExchangeEventAttendeeDTO) dto.getTo().get(i)).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED) {
                    iCalStr += "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:MAILTO:" + ((ExchangeEventAttendeeDTO) dto.getTo().get(i)).getEmailAddr() + '\n';
                }
            }
            //
            // Add Optional Attendees
            // These are the RECIPIENT TYPE CC (3)
            for (int i = 0; i < dto.getTo().size(); i++) {
                // Optional attendees become OPT-PARTICIPANT lines. An entry of any other type gets
                // neither an ATTENDEE line nor a mail header in sendCalendarMessage.
                if (((ExchangeEventAttendeeDTO) dto.getTo().get(i)).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL) {
                    iCalStr += "ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:MAILTO:" + ((ExchangeEventAttendeeDTO) dto.getTo().get(i)).getEmailAddr() + '\n';
                }
            }

            // LOCATION and DESCRIPTION go through icalText, but a null value still prints as
            // "null" because string concatenation turns null into that text. The VALARM fires 15
            // minutes before the start, and SEQUENCE is always 1.
            String closingStr = "ORGANIZER:MAILTO:" + fromAddress + '\n' +
                    "LOCATION:" + icalText(dto.getLocation()) + '\n' +

                    "DTEND;TZID=" + '"' + tzid + '"' + ":" + endDateShiftToGMTStr + '\n' +

                    "DESCRIPTION:" + icalText(dto.getDescription()) + '\n' +
                    "SEQUENCE:1\n" +
                    "PRIORITY:" + dto.getPriority() + '\n' +
                    "CLASS:\n" +
                    "CREATED:" + createDateFormat(UTC_DATE_TIME_FORMAT).format(now) + '\n' +
                    "LAST-MODIFIED:" + createDateFormat(UTC_DATE_TIME_FORMAT).format(now) + '\n' +
                    "STATUS:CONFIRMED\n" +
                    "TRANSP:OPAQUE\n" +
                    "X-MICROSOFT-CDO-BUSYSTATUS:BUSY\n" +
                    "X-MICROSOFT-CDO-INSTTYPE:0\n" +
                    "X-MICROSOFT-CDO-INTENDEDSTATUS:BUSY\n" +
                    "X-MICROSOFT-CDO-ALLDAYEVENT:FALSE\n" +
                    "X-MICROSOFT-CDO-IMPORTANCE:1\n" +
                    "X-MICROSOFT-CDO-OWNERAPPTID:-1\n" +
                    // reminder info
                    "BEGIN:VALARM\n" +
                    "ACTION:DISPLAY\n" +
                    "DESCRIPTION:REMINDER\n" +
                    "TRIGGER;RELATED=START:-PT00H15M00S\n" +
                    "END:VALARM\n" +

                    "END:VEVENT\n" +
                    "END:VCALENDAR";

            // The attendee loops must run before this append, because closingStr closes the VEVENT and
            // VCALENDAR; anything appended after it would fall outside the calendar.
            iCalStr += closingStr;

            // The port goes in as text because it is stored directly as a JavaMail property value.
            sendCalendarMessage(host, password, dto, fromAddress, port_str, subject, iCalStr, useSsl);
        } else {
            if (dto.getFrom() == null) {
                throw new ExchangeGeneralException(methodName + "missing from field in exchangeEventDTO");
            } else {
                // Reached when a sender is present but ExchangeUtil rejects its address; the
                // rejected value is included in the message.
                throw new ExchangeGeneralException(methodName + "From email address not valid, its: " + dto.getFrom().getEmailAddr());
            }
        }
    }

    /**
     * Builds the Session from fresh Properties on each call, then one multipart message, and sends
     * it; every JavaMail failure is rethrown as ExchangeGeneralException.
     */
    private void sendCalendarMessage(String host, String password, ExchangeEventDTO dto, String fromAddress, String port_str, String subject, String iCalStr, boolean useSsl) throws ExchangeGeneralException {
        // Set up the mail properties
        Properties properties = new Properties();

        // Setup mail server
        properties.put("mail.smtp.host", host);
        Session session = null;
        // The plain branch stores the user, password and port as properties and registers no
        // Authenticator; the SSL branch sets the port only through mail.smtp.socketFactory.port.
        if (!useSsl) {
            properties.put("mail.smtp.password", password);
            properties.put("mail.smtp.user", fromAddress);
            properties.put("mail.smtp.port", port_str);
            session = Session.getInstance(properties, null);
        } else {
            // Concatenating with "" turns Boolean.TRUE into the string "true", as setProperty
            // requires.
            properties.setProperty("mail.smtp.auth", "" + Boolean.TRUE);
            properties.setProperty("mail.smtp.socketFactory.port", port_str);
            // JavaMail opens the connection through the SSL socket factory, and fallback "false"
            // stops it from retrying over a plain socket.
            properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            properties.put("mail.smtp.socketFactory.fallback", "false");
            // The anonymous Authenticator can only capture final or effectively final locals,
            // hence this copy; password is a parameter that is never reassigned.
            final String user = fromAddress;
            session =
                    Session.getInstance(properties,
                            new Authenticator() {
                                protected PasswordAuthentication
                                getPasswordAuthentication() {
                                    return
                                            new PasswordAuthentication(user, password);
                                }
                            });
        }
        // With debug on, JavaMail prints its protocol trace for this session.
        session.setDebug(true);
        // Create a message
        Message msg = new MimeMessage(session);
        try {
            //
            // Set the FROM and TO fields
            //
            msg.setFrom(new InternetAddress(fromAddress));

            // Loop over the recipients and identify the types and then set the appropriate to, cc
            // NOTE that we only deal with the recipient.TO, and RecipientType.CC.
            for (int recipientsCount = 0; recipientsCount < dto.getTo().size(); recipientsCount++) {
                // Required attendees become TO recipients. A bad address is logged and skipped, so
                // one invalid entry does not stop the mail going to the rest.
                if (((ExchangeEventAttendeeDTO) dto.getTo().get(recipientsCount)).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED) {
                    String emailAddress = ((ExchangeEventAttendeeDTO) dto.getTo().get(recipientsCount)).getEmailAddr();
                    try {
                        msg.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddress));
                    } catch (MessagingException me) {
                        AppLogger.getLogger().warn(me.getMessage(), me);
                    }
                }
            }
            // Optional attendees become CC recipients, in a second pass mirroring the order of the
            // calendar.
            for (int recipientsCount = 0; recipientsCount < dto.getTo().size(); recipientsCount++) {
                if (((ExchangeEventAttendeeDTO) dto.getTo().get(recipientsCount)).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL) {
                    String emailAddress = ((ExchangeEventAttendeeDTO) dto.getTo().get(recipientsCount)).getEmailAddr();
                    try {
                        msg.addRecipient(Message.RecipientType.CC, new InternetAddress(emailAddress));
                    } catch (MessagingException me) {
                        AppLogger.getLogger().warn(me.getMessage(), me);
                    }
                }
            }

            //
            // Set the SUBJECT and plain text content
            //
            msg.setSubject(subject);
            // A MimeMultipart built with no subtype is multipart/mixed; the calendar part is added
            // first and the text part second.
            Multipart mp = new MimeMultipart();
            MimeBodyPart part1 = new MimeBodyPart();
            // The bytes are encoded as UTF-8 to match the charset declared in the content type.
            ByteArrayDataSource bads = new ByteArrayDataSource(iCalStr.getBytes(StandardCharsets.UTF_8), "text/calendar;method=REQUEST;name=\"meeting.ics\";charset=utf-8");
            part1.setDataHandler(new DataHandler(bads));
            // The Content-class header is added to the calendar part alongside its text/calendar
            // content type.
            part1.addHeaderLine("Content-class: urn:content-classes:calendarmessage");
            part1.setFileName("meeting.ics");
            // Drops the Content-Disposition header that setFileName writes, so the file name is
            // left only in the Content-Type parameters.
            part1.removeHeader("Content-Disposition");
            mp.addBodyPart(part1);
            MimeBodyPart part2 = new MimeBodyPart();
            // The plain-text part carries the raw description, not the escaped form used inside
            // the calendar.
            part2.setContent(dto.getDescription(), "text/plain;charset=utf-8");
            mp.addBodyPart(part2);
            msg.setContent(mp);
            //
            // Send the message
            //
            Transport.send(msg);

        } catch (AddressException e) {
            // AddressException is a subclass of MessagingException, so it must be caught first;
            // both are wrapped the same way, keeping the cause.
            throw new ExchangeGeneralException(e.getMessage(), e);
        } catch (MessagingException e) {
            throw new ExchangeGeneralException(e.getMessage(), e);
        }
    }


    /**
     * Returns a new formatter on every call, because SimpleDateFormat keeps mutable state; it
     * formats in the JVM default zone.
     */
    private SimpleDateFormat createDateFormat(final String format) {
        return new SimpleDateFormat(format);
    }

    /**
     * The java timezone's offset at the date, as "+hhmm" for TZOFFSETFROM/TZOFFSETTO.
     */
    private String offsetAt(String timeZone, Date date) {
        // Pattern "Z" prints an RFC 822 offset such as "+0200". TimeZone.getTimeZone returns GMT
        // for an id it does not recognize, so such an id yields "+0000".
        SimpleDateFormat format = createDateFormat("Z");
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(date);
    }

    /**
     * Escapes an iCalendar TEXT value (RFC 5545): backslash, semicolon and comma get a backslash
     * and each line break becomes "\N"; null passes through unchanged.
     */
    private static String icalText(String value) {
        // Backslashes are escaped first so the backslashes added for the other characters are not
        // doubled, e.g. "a,b;c" followed by a line break and "d" becomes "a\,b\;c\Nd".
        return value == null ? null : value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replaceAll("\r\n|\r|\n", "\\\\N");
    }

    // Sends an "accepted" reply to a meeting request; failures are logged, not thrown
    public static void sendMeetingReply(ExchangeEmailDTO meetingMail, String smtpHost, String exchDomain, String password, boolean useSsl, int smtpPort) throws ExchangeGeneralException {
        // Roles swap for the reply: the meeting mail's To becomes the raw From header text, and
        // its From becomes the recipient.
        String sender = meetingMail.getTo();
        // Index 1 of the parsed result is used as the CN display name, so parseRecipients must
        // return at least two entries.
        String[] parse = RecipientUtils.parseRecipients(meetingMail.getTo());
        String senderName = parse[1];
        String recipient = meetingMail.getFrom();
        // Runs outside the try block, so the RuntimeException thrown when no address matches
        // exchDomain reaches the caller instead of being logged.
        String fromAdjusted = findEmailAddress(meetingMail.getTo(), exchDomain);

        // The settings and credentials stay in this session's own properties.
        Properties props = new Properties();
        // Computed once and used only by the plain branch; the SSL branch converts smtpPort again
        // for the socket factory port.
        String port = Integer.toString(smtpPort);
        props.put("mail.smtp.host", smtpHost);
        Session session = null;
        // no auth
        if (!useSsl) {
            props.put("mail.smtp.password", password);
            props.put("mail.smtp.user", fromAdjusted);
            props.put("mail.smtp.port", port);
            session = Session.getInstance(props, null);
        }
        // auth
        else {
            props.setProperty("mail.smtp.auth", "" + Boolean.TRUE);
            props.setProperty("mail.smtp.socketFactory.port", String.valueOf(smtpPort));
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            // Authentication uses the address extracted from the To list, not the raw To text kept
            // in sender.
            final String user = fromAdjusted;

            session =
                    Session.getInstance(props,

                            new Authenticator() {
                                protected PasswordAuthentication
                                getPasswordAuthentication() {
                                    return
                                            new PasswordAuthentication(user, password);
                                }
                            });
        }

        props.put("mail.debug", "true");
        try {
            // Create a message
            Message msg = new MimeMessage(session);
            // Enables the JavaMail protocol trace for the reply session.
            session.setDebug(true);


            // Set the body of message
            String description = "Accepted: " + singleLine(meetingMail.getSubject());
            // Every value taken from meetingMail goes through singleLine, so a line break inside
            // it cannot start a new header or calendar property; the description in the text part
            // goes through bodyText instead.
            String msgContent =
                    "X-MimeOLE: Produced By Microsoft Exchange V6.5.7226.0\n" +
                            "Received: by x.domain.com \n" +
                            "\tid <01C7399E.ABBBF96C@a.domain.com>; Tue, 16 Jan 2007 20:46:45 +0200\n" +
                            "MIME-Version: 1.0\n" +
                            "Content-Type: multipart/alternative;\n" +
                            "\tboundary=\"----_=_NextPart_001_01C7399E.ABBBF96C\"\n" +
                            "Content-class: urn:content-classes:calendarmessage\n" +
                            "Subject: " + description + '\n' +
                            "Date: Tue, 16 Jan 2007 20:46:44 +0200\n" +
                            "Message-ID: <9304C56C48F78D4181274080B59D8D800141D70B@x.domain.com>\n" +
                            "X-MS-Has-Attach: \n" +
                            "X-MS-TNEF-Correlator: \n" +
                            "Thread-Topic: " + description + '\n' +
                            "Thread-Index: Acc5nsEExq9LZy3IR3iseCfjfhrKfw==\n" +
                            "From: " + singleLine(sender) + '\n' +
                            "To: " + singleLine(recipient) + '\n' +
                            '\n' +
                            "This is a multi-part message in MIME format.\n" +
                            '\n' +
                            "------_=_NextPart_001_01C7399E.ABBBF96C\n" +
                            "Content-Type: text/plain;\n" +
                            "\tcharset=\"koi8-u\"\n" +
                            "Content-Transfer-Encoding: quoted-printable\n" +
                            '\n' +
                            bodyText(meetingMail.getMeetingDescription()) + '\n' +
                            '\n' +
                            "------_=_NextPart_001_01C7399E.ABBBF96C\n" +
                            "Content-class: urn:content-classes:calendarmessage\n" +
                            "Content-Type: text/calendar;\n" +
                            "\tmethod=REQUEST;\n" +
                            "\tname=\"meeting.ics\"\n" +
                            "Content-Transfer-Encoding: 8bit\n" +
                            '\n' +
                            '\n' +
                            "BEGIN:VCALENDAR\n" +
                            "METHOD:REPLY\n" +
                            "PRODID:Microsoft CDO for Microsoft Exchange\n" +
                            "VERSION:2.0\n" +
                            "BEGIN:VTIMEZONE\n" +
                            "TZID:" + singleLine(meetingMail.getTzid()) + '\n' +
                            "X-MICROSOFT-CDO-TZID:3\n" +
                            "BEGIN:STANDARD\n" +
                            "DTSTART:" + singleLine(meetingMail.getDtstart()) + '\n' +
                            "TZOFFSETFROM:" + singleLine(meetingMail.getTzoffsetfrom()) + '\n' +
                            "TZOFFSETTO:" + singleLine(meetingMail.getTzoffsetto()) + '\n' +
                            "END:STANDARD\n" +
                            "BEGIN:DAYLIGHT\n" +
                            "DTSTART:" + singleLine(meetingMail.getDtstart()) + '\n' +
                            "TZOFFSETFROM:" + singleLine(meetingMail.getTzoffsetfrom()) + '\n' +
                            "TZOFFSETTO:" + singleLine(meetingMail.getTzoffsetto()) + '\n' +
                            "END:DAYLIGHT\n" +
                            "END:VTIMEZONE\n" +
                            "BEGIN:VEVENT\n" +
                            "DTSTAMP:" + singleLine(meetingMail.getDtstamp()) + '\n' +
                            "DTSTART;TZID=" + singleLine(meetingMail.getMeetingStartTimeStr()) + '\n' +
                            "SUMMARY:Accepted: " + singleLine(meetingMail.getSubject()) + '\n' +
                            "UID:" + singleLine(meetingMail.getMeetingUid()) + '\n' +
                            "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;RSVP=TRUE;CN=" + "\"" + singleLine(senderName) + "\"" + ":MAILTO:" + singleLine(fromAdjusted) + '\n' +
                            "ORGANIZER:MAILTO:" + singleLine(meetingMail.getFrom()) + '\n' +
                            "LOCATION:" + singleLine(meetingMail.getMeetingReqLocation()) + '\n' +
                            "DTEND;TZID=" + singleLine(meetingMail.getMeetingEndTimeStr()) + '\n' +
                            "DESCRIPTION:" + singleLine(meetingMail.getMeetingDescription()) + '\n' +
                            "SEQUENCE:0\n" +
                            "PRIORITY:5\n" +
                            "CLASS:\n" +
                            "CREATED:20070121T180450Z\n" +
                            "LAST-MODIFIED:20070121T180452Z\n" +
                            "STATUS:TENTATIVE\n" +
                            "TRANSP:OPAQUE\n" +
                            "X-MICROSOFT-CDO-BUSYSTATUS:BUSY\n" +
                            "X-MICROSOFT-CDO-INSTTYPE:0\n" +
                            "X-MICROSOFT-CDO-REPLYTIME:20070121T180527Z\n" +
                            "X-MICROSOFT-CDO-INTENDEDSTATUS:BUSY\n" +
                            "X-MICROSOFT-CDO-ALLDAYEVENT:FALSE\n" +
                            "X-MICROSOFT-CDO-IMPORTANCE:1\n" +
                            "X-MICROSOFT-CDO-OWNERAPPTID:-1500178473\n" +
                            "END:VEVENT\n" +
                            "END:VCALENDAR\n" +
                            '\n' +
                            "------_=_NextPart_001_01C7399E.ABBBF96C--\n" +
                            '\n';

            // Replaces the empty message created above: MimeStringStreamer turns the text into a
            // stream, and MimeMessage parses its headers and multipart body using the same
            // session.
            msg = new MimeMessage(session, new MimeStringStreamer().toStream(msgContent));
            // Overwrites the From header parsed from the text with the bare address found in
            // exchDomain.
            msg.setFrom(new InternetAddress(fromAdjusted));


            // set the recipient
            msg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));

            Transport.send(msg);

        } catch (AddressException e) {
            // Address and messaging failures are logged and swallowed, so a caller sees a normal
            // return even when nothing was sent.
            AppLogger.getLogger().error(e.getMessage(), e);
        } catch (MessagingException e) {
            AppLogger.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Collapses every run of CR and LF into one space, e.g. "a\r\nb" becomes "a b"; null is
     * returned as null and then prints as "null" when concatenated.
     */
    private static String singleLine(String value) {
        return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
    }

    private static String bodyText(String description) {
        // After flattening, each literal "\N" becomes a real newline and the boundary token is
        // removed, so the description cannot end its MIME part early; e.g. "Line1\NLine2" becomes
        // two lines.
        return singleLine(description).replaceAll("\\Q\\N\\E", "\n").replace("_=_NextPart_001_01C7399E.ABBBF96C", "");
    }

    private static String findEmailAddress(String from, String exchDomain) {
        String[] splitFrom = from.split(",");

        for (int i = 0; i < splitFrom.length; i++) {
            if (splitFrom[i].indexOf(exchDomain) > 0 && splitFrom[i].indexOf("<") > 0) {
                int start = splitFrom[i].indexOf("<");
                int end = splitFrom[i].indexOf(">");

                return splitFrom[i].substring(start + 1, end);
            }
        }
        // Unchecked, so callers do not have to declare it; it is thrown when no entry meets both
        // conditions.
        throw new RuntimeException("cannot find user");
    }

}
