package jec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.TreeMap;

import org.junit.Test;

import jec.dto.AttachmentDTO;
import jec.dto.AttachmentInfoDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.FolderDTO;

public class FolderTest extends StandInTestBase {

	private static String mailbox() {
		return "http://" + host() + "/Exchange/alice";
	}

	/** A plain request as alice (spaces in the URL encoded); returns "status body". */
	private static String http(String method, String url, String body) throws Exception {
		// Spaces are encoded because folder and item names such as "sub one" contain them.
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		c.setRequestMethod(method);
		// Standard HTTP Basic authentication: base64 of "alice:secret".
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8)));
		if (body != null) {
			c.setDoOutput(true);
			// Items ending in .EML are sent as RFC 822 messages, and attachments as text/plain.
			// That content type is what the attachment info later reports.
			c.setRequestProperty("Content-Type", url.endsWith(".EML") ? "message/rfc822" : "text/plain");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// getInputStream throws for error statuses, so the error stream is read for 4xx and 5xx.
		// Callers then test the leading status, for example "404 ...".
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** An email with a subject of its own, PUT into a folder of alice's; returns its URL. */
	private static String plainEmail(String folder, String id) throws Exception {
		String url = mailbox() + "/" + folder + "/" + id + ".EML";
		// The subject "Subject: <folder> <id>" lets a later GET tell apart two items that share
		// one id.
		assertTrue(http("PUT", url, "Subject: " + folder + " " + id + "\r\n\r\ntext").startsWith("201"));
		return url;
	}

	/** Puts a file attachment "bytes of <name>" below the item with a plain PUT. */
	private static void attach(String itemUrl, String name) throws Exception {
		assertTrue(http("PUT", itemUrl + "/" + name, "bytes of " + name).startsWith("201"));
	}

	/** An email the library saves in alice's Inbox, with a file attachment "bytes of <name>" per name. */
	private static String emailWithAttachments(String id, String[] names) throws Exception {
		ExchangeEmailDTO email = new ExchangeEmailDTO();
		email.setUniqueIdForUrl(id);
		email.setSubject(id);
		for (int i = 0; i < names.length; i++) {
			File f = File.createTempFile("att", ".tmp");
			f.deleteOnExit();
			Files.write(f.toPath(), ("bytes of " + names[i]).getBytes(StandardCharsets.UTF_8));
			AttachmentDTO att = new AttachmentDTO();
			att.setName(names[i]);
			att.setPath(f.getPath());
			email.AddAttachemt(att);
		}
		connect("alice").createOrUpdateEmail(email);
		// The URL is built from the id, so this relies on the library storing the email as
		// Inbox/<id>.EML.
		return mailbox() + "/Inbox/" + id + ".EML";
	}

	/** name → url of each folder */
	private static TreeMap folders(ArrayList list) {
		// A TreeMap keeps names in sorted order, so toString is stable whatever order the server
		// lists.
		TreeMap m = new TreeMap();
		for (int i = 0; i < list.size(); i++)
			m.put(((FolderDTO) list.get(i)).getName(), ((FolderDTO) list.get(i)).getUrl());
		return m;
	}

	@Test
	public void createdFoldersShowAmongRootFoldersAndSubFolders() throws Exception {
		ExchangeConnector eci = connect("alice");
		// Folders are created both from a path starting with /Exchange and from a full URL. A
		// plain email is also placed in emails_test and must not be listed among its subfolders.
		eci.createFolder("/Exchange/alice/emails_test", 0);
		eci.createFolder(mailbox() + "/emails_test/sub one", 0);
		eci.createFolder("/Exchange/alice/emails_test/sub two", 0);
		plainEmail("emails_test", "not-a-folder");

		eci.setUseFba(true); // as printFolders does
		eci.setDomain("EXAMPLE");
		TreeMap roots = folders(eci.getRootFolders());
		assertEquals(mailbox() + "/emails_test", roots.get("emails_test"));
		assertEquals(mailbox() + "/Inbox", roots.get("Inbox"));
		TreeMap subs = folders(eci.getFolders((String) roots.get("emails_test")));
		assertEquals("{sub one=" + mailbox() + "/emails_test/sub one, sub two=" + mailbox() + "/emails_test/sub two}", subs.toString());
		try {
			// A folder that does not exist raises ItemNotFoundException instead of returning an
			// empty list.
			eci.getFolders(mailbox() + "/no such folder");
			fail("an unknown folder was listed");
		} catch (ItemNotFoundException expected) {
		}
	}

	@Test
	public void attachmentsOfAnEmailEventContactAndTaskComeWithTheirBytes() throws Exception {
		ExchangeConnector eci = connect("alice");
		String emailUrl = emailWithAttachments("att-mail", new String[] {"a.txt", "b b.txt"});
		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setUniqueIdForUrl("att-event");
		event.setSubject("event with a file");
		// The end date lies 3,600,000 ms, one hour, after the start.
		event.setStartDate(new Date(1700000000000L));
		event.setEndDate(new Date(1700003600000L));
		eci.addEvent(event);
		ExchangeContactDTO contact = new ExchangeContactDTO();
		contact.setUniqueIdForUrl("att-contact");
		contact.setFirstName("Ann");
		eci.addContact(contact);
		ExchangeTaskDTO task = new ExchangeTaskDTO();
		task.setUniqueIdForUrl("att-task");
		task.setSubject("task with a file");
		eci.addTask(task);
		// These URLs assume each added item is stored under its unique id in its default folder.
		// The attachments are then PUT below them.
		String[] urls = {mailbox() + "/Calendar/att-event.EML", mailbox() + "/Contacts/att-contact.EML", mailbox() + "/Tasks/att-task.EML"};
		for (int i = 0; i < urls.length; i++)
			attach(urls[i], "file " + i + ".txt");

		AttachmentDTO[] atts = eci.getAttachments(emailUrl);
		TreeMap got = new TreeMap();
		for (int k = 0; k < atts.length; k++)
			got.put(atts[k].getName(), new String(atts[k].getByteData(), StandardCharsets.UTF_8));
		assertEquals("{a.txt=bytes of a.txt, b b.txt=bytes of b b.txt}", got.toString());
		for (int i = 0; i < urls.length; i++) {
			atts = eci.getAttachments(urls[i]);
			assertEquals(1, atts.length);
			assertEquals("file " + i + ".txt", atts[0].getName());
			assertArrayEquals(("bytes of file " + i + ".txt").getBytes(StandardCharsets.UTF_8), atts[0].getByteData());
		}
		// An email without attachments gives null, not an empty array.
		assertNull(eci.getAttachments(plainEmail("Inbox", "att-none")));
	}

	@Test
	public void attachmentsInfoListsEachAttachmentWithoutBytes() throws Exception {
		String emailUrl = plainEmail("Inbox", "info-mail");
		attach(emailUrl, "x.txt");
		attach(emailUrl, "long name.txt");
		AttachmentInfoDTO[] infos = connect("alice").getAttachmentsInfo(emailUrl);
		TreeMap got = new TreeMap();
		for (int k = 0; k < infos.length; k++)
			got.put(infos[k].getName(), infos[k].getUrl() + " " + infos[k].getSize() + " " + infos[k].getContentType());
		// Sizes are byte counts of the PUT bodies: "bytes of " (9) plus "long name.txt" (13) gives
		// 22, and plus "x.txt" (5) gives 14.
		assertEquals("{long name.txt=" + emailUrl + "/long name.txt 22 text/plain, x.txt=" + emailUrl + "/x.txt 14 text/plain}", got.toString());
	}

	@Test
	public void deleteAttachmentRemovesThatAttachmentOnly() throws Exception {
		ExchangeConnector eci = connect("alice");
		String emailUrl = plainEmail("Inbox", "del-att-mail");
		attach(emailUrl, "keep.txt");
		attach(emailUrl, "drop it.txt");
		eci.deleteAttachment(emailUrl + "/drop it.txt");
		AttachmentInfoDTO[] infos = eci.getAttachmentsInfo(emailUrl);
		assertEquals(1, infos.length);
		assertEquals("keep.txt", infos[0].getName());
	}

	@Test
	public void moveItemReturnsTheUrlWhereEachItemNowIs() throws Exception {
		ExchangeConnector eci = connect("alice");
		eci.createFolder("/Exchange/alice/Archive 1", 0);
		String[] sources = {plainEmail("Inbox", "moved"), plainEmail("Drafts", "moved")};
		// Both sources are named moved.EML. The first keeps its name in Archive 1, and the second
		// must get a different URL in the same folder.
		String[] moved = {eci.moveItem(sources[0], "Archive 1"), eci.moveItem(sources[1], "Archive 1")};

		assertEquals(mailbox() + "/Archive 1/moved.EML", moved[0]);
		assertTrue(moved[1], moved[1].startsWith(mailbox() + "/Archive 1/") && !moved[1].equals(moved[0]));
		assertTrue(http("GET", moved[0], null).contains("Subject: Inbox moved"));
		assertTrue(http("GET", moved[1], null).contains("Subject: Drafts moved"));
		// Both originals are gone after the move.
		assertTrue(http("GET", sources[0], null).startsWith("404") && http("GET", sources[1], null).startsWith("404"));
	}

	@Test
	public void moveItemUsingDestinationUrlPutsEachItemThere() throws Exception {
		ExchangeConnector eci = connect("alice");
		String[] sources = {plainEmail("Inbox", "to-url-1"), plainEmail("Inbox", "to-url-2")};
		// The targets show that the destination URL also renames, both into another folder and
		// within Inbox.
		String[] targets = {mailbox() + "/Drafts/a new name.EML", mailbox() + "/Inbox/renamed.EML"};
		for (int i = 0; i < sources.length; i++) {
			assertEquals(targets[i], eci.moveItemUsingDestinationURL(sources[i], targets[i]));
			assertTrue(http("GET", targets[i], null).contains("Subject: Inbox to-url-" + (i + 1)));
			assertTrue(http("GET", sources[i], null).startsWith("404"));
		}
	}

	@Test
	public void deletePermanentlyItemLeavesNoCopyInDeletedItems() throws Exception {
		ExchangeConnector eci = connect("alice");
		String[] items = {plainEmail("Inbox", "gone-1"), plainEmail("Drafts", "gone-2")};
		for (int i = 0; i < items.length; i++) {
			eci.deletePermanentlyItem(items[i]);
			assertTrue(http("GET", items[i], null).startsWith("404"));
		}
		// The Deleted Items listing must not name any of the deleted items.
		assertTrue(http("GET", mailbox() + "/Deleted Items", null).indexOf("gone-") < 0);
	}

	@Test
	public void mailboxOptionsSignatureAndOutOfOfficeReplyAreHeldPerMailbox() throws Exception {
		ExchangeConnector alice = connect("alice"), bob = connect("bob");
		alice.setOptions("<options><timezone>W. Europe</timezone></options>");
		alice.setSignature("Alice & co");
		alice.setAutoOOFReply("Away until Monday");
		bob.setSignature("Bob");

		String page = http("GET", mailbox() + "/?Cmd=options", null);
		// The options page shows each stored value HTML-escaped, so the XML and the ampersand
		// appear as entities.
		assertTrue(page, page.contains(">&lt;options&gt;&lt;timezone&gt;W. Europe&lt;/timezone&gt;&lt;/options&gt;<"));
		assertTrue(page, page.contains(">Alice &amp; co<") && page.contains(">Away until Monday<"));
		page = http("GET", "http://" + host() + "/Exchange/bob/?Cmd=options", null);
		// Bob's page shows only his own signature, so values set through alice's connector do not
		// leak into his mailbox.
		assertTrue(page, page.contains(">Bob<") && !page.contains("Alice"));
	}
}
