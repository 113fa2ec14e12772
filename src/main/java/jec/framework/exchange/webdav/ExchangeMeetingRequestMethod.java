/*
 * Builds a PROPPATCH request whose XML body sets the properties of a meeting-request calendar
 * message for one event. The constructor scans the event's attendee list and builds the to and cc
 * header strings, already XML-escaped. generateRequestBody later splices those strings in beside
 * the event's times shifted to GMT, its location, subject, description and organizer, plus fixed
 * status and flag values. addRequestHeaders sets the content type and a Translate header before
 * the base class adds its own. Dates and text are read from the event each time the body is
 * generated, while recipients are fixed at construction.
 */
package jec.framework.exchange.webdav;

import java.io.IOException;
import java.util.Date;

import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.framework.exchange.util.ExchangeUtil;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;
import jec.utils.DateUtils;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

public class ExchangeMeetingRequestMethod extends XMLResponseMethodBase {
    private ExchangeEventDTO event;
    private String fromEmail;
    /**
     * Starts empty so the first pass can append to it; with no type 1 attendee the to element is
     * written empty.
     */
    private String toRecipients = "";
    /**
     * Stays null unless a type 3 attendee exists; generateRequestBody then writes a self-closing
     * cc element.
     */
    private String ccRecipients;


    public ExchangeMeetingRequestMethod(String url, ExchangeEventDTO exchangeeventdto) {
        super(url);
        event = exchangeeventdto;
        // Must run here, before generateRequestBody, because the body reads the recipient fields
        // this call fills.
        populateRecipients(event);
    }


    @Override
    public String getName() {
        return "PROPPATCH";
    }

    @Override
    public void addRequestHeaders(HttpState httpstate, HttpConnection httpconnection) throws IOException, HttpException {
        // A Content-Type already set by the caller is kept; otherwise the body is declared as
        // UTF-8 XML.
        if(getRequestHeader("Content-Type") == null) {
            super.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
        }
        super.addRequestHeader("Translate", "f");
        super.addRequestHeaders(httpstate, httpconnection);
    }


    @Override
    public String generateRequestBody() {
        DateUtils.validate(event.getStartDate());
        DateUtils.validate(event.getEndDate());
        // Times come from the unshifted start and end dates; each is then passed through
        // DateUtils.shiftToGmt with a null second argument and formatted by ExchangeUtil for the
        // dateTime.tz fields.
        Date startDateNoTzShift = event.getStartDateNoTzShift();
        Date endDateNoTzShift = event.getEndDateNoTzShift();
        // The stamp is taken when the body is generated, so each generation gets a fresh dtstamp.
        Date now = new Date();
        AppLogger.getLogger().debug((new StringBuilder()).append("startDateNoTzShift: ").append(startDateNoTzShift).append(" endDateNoTzShift: ").append(endDateNoTzShift).toString());
        Date startDateShiftToGMT = DateUtils.shiftToGmt(startDateNoTzShift, null);
        Date endDateShiftToGMT = DateUtils.shiftToGmt(endDateNoTzShift, null);
        Date nowShiftToGMT = DateUtils.shiftToGmt(now, null);
        String startDateShiftToGMTStr = ExchangeUtil.formatDate(startDateShiftToGMT);
        String endDateShiftToGMTStr = ExchangeUtil.formatDate(endDateShiftToGMT);
        String nowShiftToGMTStr = ExchangeUtil.formatDate(nowShiftToGMT);
        AppLogger.getLogger().debug((new StringBuilder()).append("startDateShiftToGMTStr: ").append(startDateShiftToGMTStr).append(" endDateShiftToGMTStr: ").append(endDateShiftToGMTStr).toString());
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<?xml version=\"1.0\"?>");
        stringbuffer.append("<g:propertyupdate xmlns:g=\"DAV:\" xmlns:e=\"http://schemas.microsoft.com/exchange/\" xmlns:mapi=\"http://schemas.microsoft.com/mapi/\" xmlns:mapit=\"http://schemas.microsoft.com/mapi/proptag/\" xmlns:x=\"xml:\" xmlns:cal=\"urn:schemas:calendar:\" xmlns:contacts=\"urn:schemas:contacts:\" xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\" xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:header=\"urn:schemas:mailheader:\" xmlns:mail=\"urn:schemas:httpmail:\">");
        stringbuffer.append("<g:set><g:prop>");
        stringbuffer.append("<g:contentclass>");
        stringbuffer.append("urn:content-classes:calendarmessage");
        stringbuffer.append("</g:contentclass>");
        stringbuffer.append("<e:outlookmessageclass>");
        stringbuffer.append("IPM.Schedule.Meeting.Request");
        stringbuffer.append("</e:outlookmessageclass>");
        stringbuffer.append("<cal:location>");
        // Free text from the event is escaped, and a null value becomes an empty element.
        stringbuffer.append(escapeXml(event.getLocation()));
        stringbuffer.append("</cal:location>");
        stringbuffer.append("<cal:dtstart dt:dt=\"dateTime.tz\">");
        stringbuffer.append(startDateShiftToGMTStr);
        stringbuffer.append("</cal:dtstart>");
        stringbuffer.append("<cal:dtend dt:dt=\"dateTime.tz\">");
        stringbuffer.append(endDateShiftToGMTStr);
        stringbuffer.append("</cal:dtend>");
        stringbuffer.append("<cal:dtstamp dt:dt=\"dateTime.tz\">");
        stringbuffer.append(nowShiftToGMTStr);
        stringbuffer.append("</cal:dtstamp>");
        stringbuffer.append("<cal:instancetype dt:dt=\"int\">1</cal:instancetype>");
        stringbuffer.append("<cal:busystatus>BUSY</cal:busystatus>");
        stringbuffer.append("<cal:meetingstatus>CONFIRMED</cal:meetingstatus>");
        stringbuffer.append("<cal:alldayevent dt:dt=\"boolean\">0</cal:alldayevent>");
        stringbuffer.append("<cal:responserequested dt:dt=\"boolean\">1</cal:responserequested>");
        stringbuffer.append("<cal:timezoneid dt:dt=\"int\">0</cal:timezoneid>");
        stringbuffer.append("<cal:transparent/>");
        stringbuffer.append("<cal:organizer>");
        stringbuffer.append(escapeXml(event.getFrom().getEmailAddr()));
        stringbuffer.append("</cal:organizer>");
        stringbuffer.append("<contacts:billinginformation/>");
        stringbuffer.append("<mail:subject>");
        stringbuffer.append(escapeXml(event.getSubject()));
        stringbuffer.append("</mail:subject>");
        stringbuffer.append("<mail:textdescription>");
        stringbuffer.append(escapeXml(event.getDescription()));
        stringbuffer.append("</mail:textdescription>");
        stringbuffer.append("<mail:priority>1</mail:priority>");
        stringbuffer.append("<header:to>");
        // Appended as is: populateRecipients already escaped the addresses and wrote their angle
        // brackets as entities, so escaping here would double them into &amp;lt;.
        stringbuffer.append(toRecipients);
        stringbuffer.append("</header:to>");
        if(ccRecipients == null) {
            stringbuffer.append("<header:cc/>");
        } else {
            stringbuffer.append("<header:cc>");
            stringbuffer.append(ccRecipients);
            stringbuffer.append("</header:cc>");
        }
        stringbuffer.append("<header:bcc/>");
        stringbuffer.append("</g:prop></g:set></g:propertyupdate>");
        String xmlString = stringbuffer.toString();
        AppLogger.getLogger().debug((new StringBuilder()).append("xmlString: ").append(xmlString).toString());
        return xmlString;
    }

    // Escapes XML special characters in free text placed into the request body.
    private static String escapeXml(String text) {
        // Null maps to an empty string, so a missing field yields an empty element instead of
        // failing on replace.
        if(text == null) {
            return "";
        }
        // & must be replaced first; replacing it later would turn the &lt; and &gt; just produced
        // into &amp;lt; and &amp;gt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Attendees of type 1 go to the "to" header, those of type 3 to the "cc" header.
    private void populateRecipients(ExchangeEventDTO exchangeeventdto) {
        // An invalid sender address is only logged, not rejected; the method goes on and reads the
        // sender's address below.
        if(exchangeeventdto.getFrom() == null || !ExchangeUtil.isEmailAddress(exchangeeventdto.getFrom().getEmailAddr())) {
            if(exchangeeventdto.getFrom() == null) {
                AppLogger.getLogger().error("missing from field in exchangeEventDTO");
            } else {
                AppLogger.getLogger().error((new StringBuilder()).append("From email address not valid, its: ").append(exchangeeventdto.getFrom().getEmailAddr()).toString());
            }
        }
        fromEmail = exchangeeventdto.getFrom().getEmailAddr();
        // An empty attendee list is only logged; both passes then add nothing and the to element
        // stays empty.
        if(exchangeeventdto.getTo() == null || exchangeeventdto.getTo().size() == 0) {
            AppLogger.getLogger().error("You need to have at least 1 recipient in order to send a meeting request...");
        }
        int i = 0;
        do {
            if(i >= exchangeeventdto.getTo().size()) {
                break;
            }
            if(((ExchangeEventAttendeeDTO)exchangeeventdto.getTo().get(i)).getType() == 1) {
                toRecipients += "\"\"";
                toRecipients += "&lt;";
                toRecipients += escapeXml(((ExchangeEventAttendeeDTO)exchangeeventdto.getTo().get(i)).getEmailAddr());
                toRecipients += "&gt;";
                toRecipients += ";";
                AppLogger.getLogger().debug(toRecipients);
            }
            i++;
        } while(true);
        // The second pass goes over the same list for type 3 attendees, in the same format;
        // attendees of any other type land in neither header.
        i = 0;
        do {
            if(i >= exchangeeventdto.getTo().size()) {
                // Returning here ends the method once the cc pass has covered every attendee.
                return;
            }
            if(((ExchangeEventAttendeeDTO)exchangeeventdto.getTo().get(i)).getType() == 3) {
                // The null check turns the first cc match into a string; without it the
                // concatenation would start with the text null.
                ccRecipients = (ccRecipients == null ? "" : ccRecipients) + "\"\"";
                ccRecipients += "&lt;";
                ccRecipients += escapeXml(((ExchangeEventAttendeeDTO)exchangeeventdto.getTo().get(i)).getEmailAddr());
                ccRecipients += "&gt;";
                ccRecipients += ";";
                AppLogger.getLogger().debug(ccRecipients);
            }
            i++;
        } while(true);
    }
}
