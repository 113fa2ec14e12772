/*
 * Inspects the SOAP request strings that EwsRequestBuilder returns, using substring checks. One
 * test checks that caller values land in their elements, and one that user text is escaped in each
 * builder listed. One checks that the second and third contact emails and their display names go
 * under the extended properties given. The escaping test also parses every request with the JDK
 * DOM parser, so output that is not well-formed fails even when the fragment matched.
 */
package jec.soap;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import jec.dto.EWSContactDTO;
import jec.dto.EWSEmailDTO;
import jec.dto.EmailAddressDTO;

public class EwsRequestBuilderTest {

    @Test
    public void createEmailRequestCarriesTheCallersValues() {
        EWSEmailDTO email = new EWSEmailDTO();
        email.setSubject("Quarterly report");
        email.setBody("See the figures.");
        EmailAddressDTO to = new EmailAddressDTO();
        to.setEmailAddress("ann@example.com");
        email.setTo(new EmailAddressDTO[] {to});

        String xml = new EwsRequestBuilder().buildCreateEmailItem(email, "drafts", "SaveOnly", false);

        // The disposition and folder id passed as arguments must appear verbatim in the request.
        assertTrue(xml, xml.contains("<CreateItem MessageDisposition=\"SaveOnly\""));
        assertTrue(xml, xml.contains("<t:DistinguishedFolderId Id=\"drafts\">"));
        assertTrue(xml, xml.contains("<t:Subject>Quarterly report</t:Subject>"));
        assertTrue(xml, xml.contains("<t:Body BodyType=\"Text\">See the figures.</t:Body>"));
        assertTrue(xml, xml.contains("<t:ToRecipients><t:Mailbox><t:EmailAddress>ann@example.com</t:EmailAddress></t:Mailbox></t:ToRecipients>"));
    }

    @Test
    public void userTextIsEscapedInTheRequestXml() throws Exception {
        EwsRequestBuilder builder = new EwsRequestBuilder();
        EWSEmailDTO email = new EWSEmailDTO();
        email.setSubject("Q&A <1>");
        email.setBody("Tom & Jerry");
        EWSContactDTO contact = new EWSContactDTO();
        contact.setCompanyName("Smith & Sons");
        // Each row pairs one builder's output with the escaped fragment it must contain. In text
        // '&' becomes &amp; and '<' and '>' become &lt; and &gt;, while inside the Constant
        // attribute '"' becomes &quot;.
        String[][] cases = {
            {builder.buildCreateEmailItem(email, "drafts", "SaveOnly", false), "<t:Subject>Q&amp;A &lt;1&gt;</t:Subject><t:Body BodyType=\"Text\">Tom &amp; Jerry</t:Body>"},
            {builder.buildReplyOrForward(email, "sentitems", false, 2), "<t:Subject>Q&amp;A &lt;1&gt;</t:Subject>"},
            {builder.buildCreateContact(contact, "contacts", false), "<t:CompanyName>Smith &amp; Sons</t:CompanyName>"},
            {builder.buildUpdateContact("contacts", false, contact), "<t:CompanyName>Smith &amp; Sons</t:CompanyName>"},
            {builder.buildResolveNames("Smith & Sons"), "<UnresolvedEntry>Smith &amp; Sons</UnresolvedEntry>"},
            {builder.buildFindCalendarItemsBySubject("2024-01-01T00:00:00Z", "2024-02-01T00:00:00Z", "calendar", false, "say \"hi\""), "<t:Constant Value=\"say &quot;hi&quot;\"/>"},
            {builder.buildSetOofSettings(null, null, "Ann", "ann@example.com", "Away & back", null, "Enabled"), "<Message>Away &amp; back</Message>"}};
        for (String[] c : cases) {
            assertTrue(c[0], c[0].contains(c[1]));
            // parse throws on XML that is not well-formed, which fails the test.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(c[0])));
        }
    }

    @Test
    public void contactUpdateStoresEmails2And3LikeEmail1() {
        EWSContactDTO contact = new EWSContactDTO();
        contact.setEmailAddress2("two@example.com");
        contact.setEmailAddress2DisplayName("Two");
        contact.setEmailAddress3("three@example.com");
        contact.setEmailAddress3DisplayName("Three");
        String xml = new EwsRequestBuilder().buildUpdateContact("contacts", false, contact);
        // address under the email-address property, display name under the display-name and original-display-name properties
        String[][] expected = {{"32915", "two@example.com"}, {"32912", "Two"}, {"32916", "Two"},
            {"32931", "three@example.com"}, {"32928", "Three"}, {"32932", "Three"}};
        // The pattern requires the value element to follow its own property element directly, so a
        // value stored under another id does not match.
        for (String[] e : expected) {
            assertTrue(e[0], xml.contains("PropertyId=\"" + e[0] + "\" PropertyType=\"String\"/><t:Value>" + e[1] + "</t:Value>"));
        }
    }
}
