/*
 * Holds the fields of an email for creating, replying to or forwarding it, plus the item id and
 * change key inherited from EWSDTO. Every getter and setter stores and returns the reference it is
 * given, so the recipient arrays are shared with the caller.
 */
package jec.dto;

/**
 * An email for EwsRequestBuilder.buildCreateEmailItem / buildReplyOrForward. The builder escapes
 * the text values; categoriesStr is an XML fragment and goes in as given.
 */
public class EWSEmailDTO extends EWSDTO {
    private String subject;
    private String body;
    /**
     * A flag on the body, not a second body: true marks body as HTML, false as plain text.
     */
    private boolean htmlBody;
    /**
     * Must already be well-formed XML, since it is inserted as it stands.
     */
    private String categoriesStr;
    /**
     * Kept as a String, not an int like the contact and event importance values.
     */
    private String importance;
    /**
     * Recipient lists are arrays; null and an empty array are both possible values here.
     */
    private EmailAddressDTO[] to;
    private EmailAddressDTO[] cc;
    private EmailAddressDTO[] bcc;
    /**
     * A single sender, not an array like the recipients.
     */
    private EmailAddressDTO from;
    private String newBodyContent;

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public boolean isHtmlBody() { return htmlBody; }
    public void setHtmlBody(boolean htmlBody) { this.htmlBody = htmlBody; }

    public String getCategoriesStr() { return categoriesStr; }
    public void setCategoriesStr(String categoriesStr) { this.categoriesStr = categoriesStr; }

    public String getImportance() { return importance; }
    public void setImportance(String importance) { this.importance = importance; }

    public EmailAddressDTO[] getTo() { return to; }
    public void setTo(EmailAddressDTO[] to) { this.to = to; }

    public EmailAddressDTO[] getCc() { return cc; }
    public void setCc(EmailAddressDTO[] cc) { this.cc = cc; }

    public EmailAddressDTO[] getBcc() { return bcc; }
    public void setBcc(EmailAddressDTO[] bcc) { this.bcc = bcc; }

    public EmailAddressDTO getFrom() { return from; }
    public void setFrom(EmailAddressDTO from) { this.from = from; }

    public String getNewBodyContent() { return newBodyContent; }
    public void setNewBodyContent(String newBodyContent) { this.newBodyContent = newBodyContent; }
}
