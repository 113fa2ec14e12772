/*
 * Holds one email message and derives parsed values from its raw strings on demand. Dates come
 * from the date strings through ExchangeUtil.parseExchangeDate, and sender and recipient names and
 * addresses come from the raw from and to strings through parseExchangeEmailField; each result is
 * cached once it is non-null. Meeting data comes from the full message text in emailStr. That
 * parsing runs when setIsCalendarMessage(true) finds emailStr already set, or later inside
 * isMeetingRequest, and fills the meeting and time-zone fields together. main reads a message file
 * and prints its extracted UID.
 */
package jec.dto;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMultipart;

import jec.framework.exchange.util.ExchangeUtil;
import jec.utils.AppLogger;

/**
 * Two independent sets of address data coexist: raw strings (from, to, cc, bcc) with names and
 * addresses derived from them, and EmailAddressDTO values set through the array overloads; neither
 * set updates the other.
 */
public class ExchangeEmailDTO extends ExchangeDTO implements Serializable {
    public static final String IMPORTANCE_LOW = "Low";
    public static final String IMPORTANCE_NORMAL = "Normal";
    public static final String IMPORTANCE_HIGH = "High";

    private String importance = null;
    private String uid = null;
    private String from = null;
    private String to = null;
    private Date dateReceived = null;
    private String lastModifiedDateStr = null;
	
    private int followUpFlag = -1;
    private Date lastModifiedDate = null;
    private String subject = null;
    private String body = null;    
    private String htmlBody = null;
    
    /**
     * Raw text that getDateReceived parses while dateReceived is still null.
     */
    private String dateReceivedStr = null;

    /**
     * Cache for the sender name; both from getters may fill it, and it stays null while from is
     * null.
     */
    private String fromEmailName = null;
    private String fromEmailAddress = null;
    /**
     * Set directly or derived from to on first read; the cc and bcc arrays are never derived and
     * stay as set.
     */
    private String[] toEmailNames = null;
    private String[] toEmailAddresses = null;
    private String[] ccEmailNames = null;
    private String[] ccEmailAddresses = null;
    private String[] bccEmailNames = null;
    private String[] bccEmailAddresses = null;
    private EmailAddressDTO[] toArray;
    private EmailAddressDTO[] ccArray;
    private EmailAddressDTO[] bccArray;
    private EmailAddressDTO fromAsAddressDTO;

    private int meetingRequestState = -1; // -1 = not determined, 1 = meeting request, 0 = not a meeting request
    private String meetingReqLocation = null;
    private String meetingStartTimeStr = null;
    private String meetingEndTimeStr = null;

    private String meetingDescription=null;
    private String meetingOwner=null;
    private String meetingReqSummary = null;
	
    /**
     * These time-zone and stamp fields are written only by parseEmailStrSetMeetingReqFields and
     * have no setters.
     */
    private String tzid = null;
    private String dtstart = null;
    private String tzoffsetfrom = null;
    private String tzoffsetto = null;
    private String dtstamp = null;
    private String meetingUid = null;
	
    private boolean readFlag = false;
    private String attachmentName;

    private MimeMultipart mimeMultipart; 
    /**
     * Full message text and the source for meeting parsing; changing it neither resets
     * meetingRequestState nor parses again.
     */
    private String emailStr;
	
    private String cc = null;    
    private String bcc = null;

    private boolean attachmentFlag = false;
    private boolean calendarMessageFlag = false;
	
    /**
     * Null until the first AddAttachemt call.
     */
    private ArrayList attachments = null;

    public String getImportance() {
        return importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    // -1 means the follow-up flag is not set
    public int getFollowUpFlag() {
        return followUpFlag;
    }

    public void setFollowUpFlag(int followUpFlag) {
        this.followUpFlag = followUpFlag;
    }

    public String getLastModifiedDateStr() {
        return lastModifiedDateStr;
    }

    public void setLastModifiedDateStr(String lastModifiedDateStr) {
        this.lastModifiedDateStr = lastModifiedDateStr;
    }

    /**
     * Parses lastModifiedDateStr once and caches the result. A later setLastModifiedDateStr does
     * not refresh a cached date, and while the cache is null each call parses again.
     */
    public Date getLastModifiedDate() {
        if (lastModifiedDate == null) {
            if (lastModifiedDateStr != null) {
                lastModifiedDate = ExchangeUtil.parseExchangeDate(lastModifiedDateStr);
            }
        }
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * Same caching as getLastModifiedDate, with dateReceivedStr as the source.
     */
    public Date getDateReceived() {        
        if (dateReceived == null) {
            if (dateReceivedStr != null) {
                dateReceived = ExchangeUtil.parseExchangeDate(dateReceivedStr);
            }
        }
        return dateReceived;
    }

    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    /**
     * Tries the quoted form first, so "Sales Desk" <desk> gives Sales Desk. If that finds nothing,
     * from is split at '<': Sales Desk <desk> gives name Sales Desk and address desk. This
     * fallback also fills fromEmailAddress. A null from leaves both fields null, and the parse is
     * retried on each call.
     */
    public String getFromEmailName() {
        if (fromEmailName == null) {
            EmailAddressDTO[] emails = parseExchangeEmailField(from);
            if (emails != null && emails.length > 0) {
                fromEmailName = emails[0].getName();
            }
            if (emails == null && from != null) { // EmailField not in Exchange format, look for < to parse out the email and name
                String[] parts = from.split("<");
                fromEmailName = parts[0].trim();
                if (parts.length > 1) {
                    // Cuts the last character of the text after the first '<', which removes the
                    // '>' when the address ends with one.
                    fromEmailAddress = parts[1].substring(0, parts[1].length()-1);
                }
            }
        }
        return fromEmailName;
    }
    /**
     * Mirrors getFromEmailName for the address. A quoted-form match stores only the address, while
     * the split fallback stores the name as well, so a later getFromEmailName returns that cached
     * name.
     */
    public String getFromEmailAddress() {
        if (fromEmailAddress == null) {
            EmailAddressDTO[] emails = parseExchangeEmailField(from);
            if (emails != null && emails.length > 0) {
                fromEmailAddress = emails[0].getEmailAddress();	
            }
            if (emails == null && from != null) { // EmailField not in Exchange format, look for < to parse out the email and name
                String[] parts = from.split("<");
                fromEmailName = parts[0].trim();
                if (parts.length > 1) {
                    fromEmailAddress = parts[1].substring(0, parts[1].length()-1);
                }
            }
        }
        return fromEmailAddress;
    }
	
    public void setToEmailNames(String[] toEmailNames) {
        this.toEmailNames = toEmailNames;
    }

    public void setToEmailAddresses(String[] toEmailAddresses) {
        this.toEmailAddresses = toEmailAddresses;
    }

    public void setCcEmailNames(String[] ccEmailNames) {
        this.ccEmailNames = ccEmailNames;
    }

    public void setCcEmailAdresses(String[] ccEmailAddresses) {
        this.ccEmailAddresses = ccEmailAddresses;
    }

    public String[] getCcEmailNames() {
        return ccEmailNames;
    }
	
    public String[] getCcEmailAddresses() {
        return ccEmailAddresses;
    }

    public void setBccEmailNames(String[] bccEmailNames) {
        this.bccEmailNames = bccEmailNames;
    }

    public void setBccEmailAddresses(String[] bccEmailAddresses) {
        this.bccEmailAddresses = bccEmailAddresses;
    }

    public String[] getBccEmailNames() {
        return bccEmailNames;
    }
	
    public String[] getBccEmailAddresses() {
        return bccEmailAddresses;
    }
	

    /**
     * Derived only when to holds quoted names in angle-bracket form; otherwise the field stays
     * null and the parse is retried on each call. A value from setToEmailNames takes priority over
     * the derived one.
     */
    public String[] getToEmailNames() {
        if (toEmailNames == null) {
            EmailAddressDTO[] emails = parseExchangeEmailField(to);
            if (emails != null && emails.length > 0) {
                toEmailNames = new String[emails.length];  
                for (int i = 0 ; i < emails.length ; i++) {
                    toEmailNames[i] = emails[i].getName();
                }
            }
        }
        return toEmailNames;
    }
    /**
     * Joins with a bare comma, so ["A", "B"] gives "A,B"; null names give an empty string, never
     * null.
     */
    public String getToEmailNamesForDisplay() {
        String str = "";
        String[] names = getToEmailNames();
        if (names != null) {
            for (int i = 0 ; i < names.length; i++) {
                if (i > 0) {
                    str = str + ",";	
                }
                str = str + names[i];
            }
        }
        return str;
    }

    /**
     * Built the same way as getToEmailNames, so index i refers to the same recipient in both
     * arrays when both are derived.
     */
    public String[] getToEmailAddresses() {
        if (toEmailAddresses == null) {
            EmailAddressDTO[] emails = parseExchangeEmailField(to);
            if (emails != null && emails.length > 0) {
                toEmailAddresses = new String[emails.length];
                for (int i = 0 ; i < emails.length ; i++) {
                    toEmailAddresses[i] = emails[i].getEmailAddress();
                }	
            }
        }        	
        return toEmailAddresses;
    }

    public String getToEmailAddressesForDisplay() {
        String str = "";
        String[] addresses = getToEmailAddresses();
        if (addresses != null) {
            for (int i = 0 ; i < addresses.length; i++) {
                if (i > 0) {
                    str = str + ",";	
                }
                str = str + addresses[i];
            }
        }
        return str;	
    }

    /**
     * Walks the text with two cursors. The next quote opens a name and the following quote closes
     * it; then the next '<' and the following '>' bound the address. Example: "A" <x>, "B" <y>
     * yields A/x and B/y. The loop ends when any search misses, so a quoted name with no '<' after
     * it is dropped and ends the scan. A quote inside a display name ends that name early.
     */
    static public EmailAddressDTO[] parseExchangeEmailField(String emailField) {
        // parses entries of the form "Display Name" <address>; returns null if none are found
        Vector entries = new Vector();
        EmailAddressDTO[] emailAddressDTOs = null;
        int start = 0;
        int stop = 0;
		
        if (emailField != null) {	
            // start and stop are reused for both name and address bounds, so each round resumes
            // just after the last '>' found.
            while (start >= 0 && stop >= 0) {
                start = emailField.indexOf('"', stop);
                if (start >= 0) {
                    stop = emailField.indexOf('"', start + 1);
                    if (stop >= 0) {
                        String displayName = emailField.substring(start+1, stop);
                        start = emailField.indexOf("<", stop + 1);
                        if (start >= 0) {
                            stop = emailField.indexOf('>', start + 1);
                            if (stop >= 0) {
                                String emailAddress = emailField.substring(start+1, stop);
                                EmailAddressDTO emailAddressDTO = new EmailAddressDTO();
                                emailAddressDTO.setName(displayName);
                                emailAddressDTO.setEmailAddress(emailAddress);
                                entries.add(emailAddressDTO);
                            }
                        }
                    }
                }
            }
        }
        if (entries.size() > 0) {
            emailAddressDTOs = new EmailAddressDTO[entries.size()];
            for (int i = 0 ; i < entries.size() ; i++) {
                emailAddressDTOs[i] =  (EmailAddressDTO) entries.get(i);
            }
        }

        return emailAddressDTOs;            
    }	

    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }
    public String getFrom() {
        return from;
    }
    public void setFrom(String from) {
        this.from = from;
    }
    public String getSubject() {
        return subject;
    }
    public void setSubject(String subject) {
        this.subject = subject;
    }
    public String getTo() {
        return to;
    }
    public void setTo(String to) {
        this.to = to;
    }
    public String getDateReceivedStr() {
        return dateReceivedStr;
    }
    public void setDateReceivedStr(String dateReceivedStr) {
        this.dateReceivedStr = dateReceivedStr;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }
	

    /**
     * @return Returns whether the message is a meeting request
     */
    public boolean isMeetingRequest() {
        // Once parsing has run, the cached state answers at once. Otherwise a non-calendar message
        // gives false without caching, and a calendar message parses emailStr now, setting the
        // state to 1 or 0. Without emailStr it warns and returns false uncached, so a call made
        // after setEmailStr can still parse.
        if (meetingRequestState != -1) {
            return (meetingRequestState == 1); 
        } else {
            if (!calendarMessageFlag) {
                return false;
            }
            else {
                if (calendarMessageFlag && emailStr != null) {
                    parseEmailStrSetMeetingReqFields(emailStr);
                    return (meetingRequestState == 1); 
                } else if (emailStr == null && calendarMessageFlag) {
                    AppLogger.getLogger().warn("ExchangeEmailDTO cant determine isMeetingRequest. set getFullEmail in Connector to True");
                    AppLogger.getLogger().warn("Returning false");
                    return false;
                } else {
                    AppLogger.getLogger().warn("Should not get here ExchangeEmailDTO isMeetingRequest() returning false.");
                    return false;
                }
            }
        }
    }
	
    public boolean isRead() {
        return readFlag;
    }
	
    public void setIsRead(boolean readFlag) {
        this.readFlag = readFlag;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }
	
    public String getAttachmentName() {
        return attachmentName;
    }

    public MimeMultipart getMimeMultipart() {
        return mimeMultipart;
    }
	
    public void setMimeMultipart(MimeMultipart mimeMultipart) {
        this.mimeMultipart = mimeMultipart;
    }

    public String getUid() {
        return uid;
    }
	
    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public String getCc() {
        return cc;
    }
    public String getBcc() {
        return bcc;
    }
    public void setCc(String cc) {
        this.cc = cc;
    }
    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getEmailStr() {
        return emailStr;
    }

    public void setEmailStr(String emailStr) {
        this.emailStr = emailStr;
    }
	
    public boolean hasAttachment() {
        return attachmentFlag;
    }

    public void setHasAttachment(boolean state) {
        attachmentFlag = state;
    }

    public boolean isCalendarMessage() {
        return calendarMessageFlag;
    }

    /**
     * Parses at once only if emailStr is already set, so calling setEmailStr first fills the
     * meeting fields here; otherwise isMeetingRequest parses later. Setting false leaves earlier
     * parsed fields and the state unchanged.
     */
    public void setIsCalendarMessage(boolean state) {
        calendarMessageFlag = state;
        if (calendarMessageFlag && emailStr != null) {
            parseEmailStrSetMeetingReqFields(emailStr);
        }
            
    }

    /**
     * 
     * @return Returns location of the meeting
     */

    public String getMeetingReqLocation() {
        return meetingReqLocation;
    }

    public String getMeetingStartTimeStr() {
        // meetingStartTimeStr = DTSTART;TZID
        return meetingStartTimeStr;
    }

    public String getMeetingEndTimeStr() {
        // meetingEndTimeStr = DTEND;TZID
        return meetingEndTimeStr;
    }
    
    /**
     * A METHOD: match at index 0 counts as absent, because the test is > 0. The text is read as a
     * Java properties file, where each key ends at the first '=', ':' or space. So
     * DTSTART;TZID=<zone>:<time> loads as key DTSTART;TZID with value <zone>:<time>. A repeated
     * key keeps only its last line, so when DTSTART, TZOFFSETFROM or TZOFFSETTO occur several
     * times the last occurrence wins. Backslashes are read as escapes.
     */
    void parseEmailStrSetMeetingReqFields(String emailStr) {
        if (emailStr.indexOf("METHOD:") > 0) // no METHOD: line, not a meeting request
        {
            // Set before loading, so the message counts as a meeting request even if loading
            // fails.
            meetingRequestState = 1;
		
            Properties emailField = new Properties();
            StringReader reader = new StringReader(emailStr);

            try {
                // An IOException is only logged; the lookups below then read whatever was loaded,
                // possibly nothing.
                emailField.load(reader);
            } catch (IOException e) {
                AppLogger.getLogger().error(e.getMessage(), e);
            }

            // Each lookup returns null when its key is absent, and the field is then null.
            meetingReqLocation = emailField.getProperty("LOCATION");
            AppLogger.getLogger().debug("Location: " + meetingReqLocation);

            meetingReqSummary = emailField.getProperty("SUMMARY");
            AppLogger.getLogger().debug("SUMMARY: " + meetingReqSummary);

            // The value keeps the zone before the colon, as <zone>:<time>, because only the key
            // part was split off.
            meetingStartTimeStr = emailField.getProperty("DTSTART;TZID");
            AppLogger.getLogger().debug("_meetingStartTimeStr: " + meetingStartTimeStr);

            meetingEndTimeStr = emailField.getProperty("DTEND;TZID");
            AppLogger.getLogger().debug("_meetingEndTimeStr: " + meetingEndTimeStr);

            tzid = emailField.getProperty("TZID");
            AppLogger.getLogger().debug("_tzid: " + tzid);
		
            dtstart = emailField.getProperty("DTSTART");
            AppLogger.getLogger().debug("_tdstart: " + dtstart);
		
            tzoffsetfrom = emailField.getProperty("TZOFFSETFROM");
            AppLogger.getLogger().debug("_tzoffsetfrom: " + tzoffsetfrom);			
		
            tzoffsetto = emailField.getProperty("TZOFFSETTO");
            AppLogger.getLogger().debug("_tzoffsetto: " + tzoffsetto);	
	
            dtstamp = emailField.getProperty("DTSTAMP");
            AppLogger.getLogger().debug("_dtstamp: " + dtstamp);	

            // Requires a UID line, since the value is dereferenced. A UID not starting with '{'
            // and shorter than 100 characters is rebuilt from the raw text, where a folded
            // continuation line is joined to it.
            meetingUid = emailField.getProperty("UID");
            if (!meetingUid.startsWith("{") && meetingUid.length() < 100) {
                meetingUid = extractMeetingUid(emailStr);     	
                AppLogger.getLogger().debug("merging the 2 parts of the line break, _meetingUid after merge: " + meetingUid);
            }
            AppLogger.getLogger().debug("_meetingUid: " + meetingUid);		

		
            // Matches only a line whose key, cut at the first '=' or ':', is exactly
            // ORGANIZER;MAILTO. A line such as ORGANIZER;CN=x:... loads under ORGANIZER;CN instead
            // and is found by neither lookup.
            meetingOwner = emailField.getProperty("ORGANIZER;MAILTO");
            // the RFC 5545 form "ORGANIZER:MAILTO:<address>" loads under the key ORGANIZER
            if (meetingOwner == null && emailField.getProperty("ORGANIZER") != null)
                meetingOwner = emailField.getProperty("ORGANIZER").replaceFirst("(?i)^MAILTO:", "");
            AppLogger.getLogger().debug("_meetingOwner: " + meetingOwner);

            // Takes the text after the first DESCRIPTION: up to the next CRLF, so a folded
            // description keeps only its first line. Without a DESCRIPTION: line it is empty.
            int startIndex = emailStr.indexOf("DESCRIPTION:");
            // Without a CRLF after DESCRIPTION:, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            meetingDescription = startIndex < 0 ? "" : emailStr.substring(startIndex + "DESCRIPTION:".length(), emailStr.indexOf("\r\n", startIndex));
            AppLogger.getLogger().debug("_meetingDescription: " + meetingDescription);				
        } else {
            // Caches the negative result; the meeting fields keep their previous values, which are
            // null unless an earlier parse set them.
            meetingRequestState = 0;
        }
    }    
	
    public String getDtstamp() {
        return dtstamp;
    }

    public String getDtstart() {
        return dtstart;
    }
		    
    public String getTzid() {
        return tzid;
    }
		
    public String getTzoffsetfrom() {
        return tzoffsetfrom;
    }
		

    public String getTzoffsetto() {
        return tzoffsetto;
    }	
		
    public String getMeetingUid() {
        return meetingUid;
    }
    public String getMeetingDescription() {
        return meetingDescription;
    }
    public String getMeetingReqSummary() {
        return meetingReqSummary;
    }
    public String getMeetingOwner() {
        return meetingOwner;
    }
	
    /**
     * Creates the list on first use and appends in call order; duplicates and null are stored as
     * given.
     */
    public void AddAttachemt(AttachmentDTO attachmentDTO) {
        if (attachments == null) {
            attachments = new ArrayList();
        }
        attachments.add(attachmentDTO);
    }

    /**
     * Returns the stored list itself, or null when nothing was added.
     */
    public ArrayList getAttachmentsAsAttachmentDTOArrayList() {
        return attachments;
    }
	
    public EmailAddressDTO[] getToArray() {
        return toArray;
    }	
    
    public EmailAddressDTO[] getCcArray() {
        return ccArray;
    }
    
    public EmailAddressDTO[] getBccArray() {
        return bccArray;
    }

    /**
     * Overload of setTo(String) that fills only toArray, leaving to and the derived name and
     * address arrays untouched.
     */
    public void setTo(EmailAddressDTO[] emailAddressDTOArray) {
        this.toArray = emailAddressDTOArray;
    }

    /**
     * @param ccArray the ccArray to set
     */
    public void setCc(EmailAddressDTO[] ccArray) {
        this.ccArray = ccArray;
    }

    /**
     * @param bccArray the bccArray to set
     */
    public void setBcc(EmailAddressDTO[] bccArray) {
        this.bccArray = bccArray;
    }    

    /**
     * Sets only fromAsAddressDTO; getFromEmailName and getFromEmailAddress still derive from the
     * from string.
     */
    public void setFrom(EmailAddressDTO emailAddressDTO) {
        fromAsAddressDTO = emailAddressDTO;
    }
    
    public EmailAddressDTO getFromAsAddressDTO() {
        return fromAsAddressDTO;
    }
    
    /**
     * Example: "UID:abc\r\n def\r\n" gives "abcdef", "UID:abc\r\nLOCATION:x\r\n" gives "abc". Uses
     * the first "UID:" anywhere in the text. Requires a CRLF after it and, when the next line is
     * a continuation, a CRLF after that line; otherwise a substring call throws
     * StringIndexOutOfBoundsException.
     */
    private String extractMeetingUid(String emailStr) {
        // a long UID is folded over two lines; joins the first line with the indented continuation line
        String found = emailStr.substring(emailStr.indexOf("UID:"));
        // Example: for UID:abc followed by CRLF, endIndex is 7 and firstLine is abc.
        int endIndex = found.indexOf("\r\n");
        String firstLine = found.substring("UID:".length(), endIndex);
        found = found.substring(endIndex + "\r\n".length());
        // only a line indented by a space or tab continues the UID (RFC 5545 folding)
        String continuation = found.startsWith(" ") || found.startsWith("\t") ? found.substring(1, found.indexOf("\r\n")) : ""; //1 skips the added indentation
        return firstLine + continuation;
    }

    /**
     * Reads a fixed sample file in full, sized by available(), decodes it with the platform
     * default charset and prints the UID from extractMeetingUid; file errors print a stack trace.
     */
    public static void main(String[] args) {
        try (FileInputStream fis = new FileInputStream("C:/projects/JEC/jec/exchange_sniff/meeting_requests/meetint_request_from_outlook_uid.txt")) {
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            String emailStr = new String(bytes);
            ExchangeEmailDTO exchangeEmailDTO = new ExchangeEmailDTO();
            String uid = exchangeEmailDTO.extractMeetingUid(emailStr);
            System.out.println(uid);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
