package jec.soap;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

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

        assertTrue(xml, xml.contains("<CreateItem MessageDisposition=\"SaveOnly\""));
        assertTrue(xml, xml.contains("<t:DistinguishedFolderId Id=\"drafts\">"));
        assertTrue(xml, xml.contains("<t:Subject>Quarterly report</t:Subject>"));
        assertTrue(xml, xml.contains("<t:Body BodyType=\"Text\">See the figures.</t:Body>"));
        assertTrue(xml, xml.contains("<t:ToRecipients><t:Mailbox><t:EmailAddress>ann@example.com</t:EmailAddress></t:Mailbox></t:ToRecipients>"));
    }
}
