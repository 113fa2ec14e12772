package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;

import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.Sorter;
import jec.exchange.webdav.WebdavEmailConnector;
import jec.framework.exchange.exception.AuthenticationException;

public class EmailTest extends StandInTestBase {

	/**
	 * Shared by every tag() call in the class run, so two tags made within the same nanosecond
	 * still differ.
	 */
	private static int counter;

	/** A tag unique within the class run, used as id and subject prefix. */
	private static String tag(String job) {
		// For example, the first call tag("date") gives "date1x" followed by the current nanoTime
		// digits.
		return job + (++counter) + "x" + System.nanoTime();
	}

	/** Stores an email through the library in the connector's email folder. */
	private static ExchangeEmailDTO put(ExchangeConnector eci, String id, String subject, boolean read) throws Exception {
		// The body is derived from the subject ("body of " plus subject), so tests can check it
		// without keeping the DTO. The DTO is returned so that a caller can change it and store it
		// again, as searchesAndSortsEmails does with the sender.
		ExchangeEmailDTO m = new ExchangeEmailDTO();
		m.setUniqueIdForUrl(id);
		m.setSubject(subject);
		m.setBody("body of " + subject);
		m.setFrom("\"Bob\" <bob@example.com>");
		m.setTo("alice@example.com");
		m.setIsRead(read);
		eci.createOrUpdateEmail(m);
		return m;
	}

	/** The emails of the list whose subject starts with the tag, in list order. */
	private static ArrayList tagged(ArrayList emails, String tag) {
		ArrayList l = new ArrayList();
		for (int i = 0; i < emails.size(); i++) {
			ExchangeEmailDTO e = (ExchangeEmailDTO) emails.get(i);
			// Emails without a subject are skipped rather than failing on startsWith.
			if (e.getSubject() != null && e.getSubject().startsWith(tag))
				l.add(e);
		}
		return l;
	}

	private static String subjects(ArrayList emails) {
		// An empty list gives "". Subjects "t A" and "t B" give "t A,t B".
		String s = "";
		for (int i = 0; i < emails.size(); i++)
			s += (i > 0 ? "," : "") + ((ExchangeEmailDTO) emails.get(i)).getSubject();
		return s;
	}

	private static Date minuteAgo() {
		// This lower bound lies one minute back, so emails stored during the test count as
		// received after it.
		return new Date(System.currentTimeMillis() - 60000);
	}

	@Test
	public void listsEmailsReceivedAfterADate() throws Exception {
		ExchangeConnector eci = connect("alice");
		String t = tag("date");
		put(eci, t + "a", t + " A", false);
		put(eci, t + "b", t + " B", false);
		ArrayList all = tagged(eci.getEmails(minuteAgo()), t);
		assertEquals(t + " A," + t + " B", subjects(all));
		ExchangeEmailDTO a = (ExchangeEmailDTO) all.get(0);
		assertEquals(t + "a", a.getUniqueIdForUrl());
		assertEquals("body of " + t + " A", a.getBody());
		Date aReceived = a.getDateReceived();
		// Only B comes back when A's own received date is the bound, so an email received exactly
		// at that date is left out.
		assertEquals(t + " B", subjects(tagged(eci.getEmails(aReceived, null, null, 10), t)));
		// Moving the bound one millisecond earlier brings A back, and the limit of 1 keeps only A,
		// the first match.
		assertEquals(t + " A", subjects(eci.getEmails(new Date(aReceived.getTime() - 1), null, null, 1)));
	}

	@Test
	public void listsEmailsInARowRange() throws Exception {
		ExchangeConnector eci = connect("alice");
		String t = tag("range");
		Date from = minuteAgo();
		for (int i = 0; i < 3; i++)
			put(eci, t + i, t + " " + i, false);
		Date to = new Date(System.currentTimeMillis() + 60000);
		ArrayList rows = tagged(eci.getEmails(from, to, 0, 99), t);
		Date first = ((ExchangeEmailDTO) rows.get(0)).getDateReceived();
		// rows.get(0) is email 0, and using its date as the bound excludes it, which leaves rows
		// [1, 2]. Rows 0 to 1 then return both, so both row bounds are inclusive.
		assertEquals(t + " 1," + t + " 2", subjects(eci.getEmails(first, to, 0, 1)));
		// Rows 1 to 1 of that same set return only email 2.
		assertEquals(t + " 2", subjects(eci.getEmails(first, to, 1, 1)));
	}

	@Test
	public void searchesAndSortsEmails() throws Exception {
		ExchangeConnector eci = connect("alice");
		String t = tag("sort");
		put(eci, t + "b", t + " b", false);
		put(eci, t + "a", t + " a", false);
		// Storing c again with carol as sender means the bob-only sender filter below drops c,
		// while the tag search still matches it.
		ExchangeEmailDTO other = put(eci, t + "c", t + " c", false);
		other.setFrom("carol@example.org");
		eci.createOrUpdateEmail(other);
		HashSet senders = new HashSet();
		senders.add("bob@example.com");
		HashSet recipients = new HashSet();
		recipients.add("alice@example.com");
		// The "jec_partial:" prefix with the tag matches all three subjects. The sender filter
		// removes c, and sorting by subject ascending puts a before b, although b was stored
		// first.
		ArrayList l = eci.getEmails(minuteAgo(), new Date(System.currentTimeMillis() + 60000), senders, recipients,
				"jec_partial:" + t, 0, 9, 1000, new Sorter(Sorter.TYPE_FIELD_ASCENDING, Sorter.FIELD_subject));
		assertEquals(t + " a," + t + " b", subjects(l));
		// With no sender or recipient filters, searching for c's full subject returns c alone,
		// even though its sender is now carol.
		l = eci.getEmails(minuteAgo(), null, null, null, t + " c", 0, 9, 1000, new Sorter(Sorter.TYPE_DATE_RECEIVED_DESCENDING));
		assertEquals(t + " c", subjects(l));
	}

	@Test
	public void listsOnlyUnreadEmails() throws Exception {
		ExchangeConnector eci = connect("alice");
		String t = tag("unread");
		put(eci, t + "r", t + " read", true);
		put(eci, t + "u", t + " unread", false);
		put(eci, t + "v", t + " unread too", false);
		// From here on, this connector leaves out the email stored as read.
		eci.setGetOnlyUnreadEmails(true);
		ArrayList l = tagged(eci.getEmails(minuteAgo()), t);
		assertEquals(t + " unread," + t + " unread too", subjects(l));
		assertFalse(((ExchangeEmailDTO) l.get(0)).isRead());
	}

	@Test
	public void listsEmailsWithTheirMimeText() throws Exception {
		ExchangeConnector eci = connect("alice");
		String t = tag("mime");
		put(eci, t + "1", t + " one", false);
		put(eci, t + "2", t + " two", false);
		// Makes getEmails fill each email's MIME text, which must hold the Subject header and the
		// body.
		eci.setGetFullEmailStr(true);
		ArrayList l = tagged(eci.getEmails(minuteAgo()), t);
		assertEquals(2, l.size());
		for (int i = 0; i < 2; i++) {
			ExchangeEmailDTO e = (ExchangeEmailDTO) l.get(i);
			assertTrue(e.getEmailStr(), e.getEmailStr().contains("Subject: " + e.getSubject()));
			assertTrue(e.getEmailStr().contains("body of " + e.getSubject()));
		}
	}

	@Test
	public void listsEmailsOfAnotherFolder() throws Exception {
		ExchangeConnector eci = connect("alice");
		// The folder name is given URL-encoded. Later puts and lists on this connector use the
		// Sent Items folder.
		eci.setEmailFolderName("Sent%20Items");
		String t = tag("sent");
		put(eci, t + "1", t + " one", true);
		put(eci, t + "2", t + " two", true);
		assertEquals(t + " one," + t + " two", subjects(tagged(eci.getEmails(minuteAgo(), null, null, 10), t)));
		// A new connector lists its default folder, which holds none of these emails.
		assertEquals(0, tagged(connect("alice").getEmails(minuteAgo()), t).size());
	}

	@Test
	public void listsEmailsOfThePublicTree() throws Exception {
		// Creates the folder in the public tree first, so the puts below have a target.
		connect("alice").createFolder("/public/public email", 0);
		// The public tree is reached by passing "public" as the mailbox name and an empty string
		// where connect() passes "Exchange".
		ExchangeConnector eci = new ExchangeConnectorFactory().createExchangeConnector(host(), "alice", "secret", "", false, "public");
		eci.setEmailFolderName("public%20email");
		String t = tag("public");
		put(eci, t + "1", t + " one", false);
		put(eci, t + "2", t + " two", false);
		assertEquals(t + " one," + t + " two", subjects(tagged(eci.getEmails(minuteAgo(), null, null, 10), t)));
	}

	@Test
	public void searchesTheFolderGiven() throws Exception {
		ExchangeConnector eci = connect("alice");
		eci.setEmailFolderName("Deleted%20Items");
		String t = tag("folder");
		put(eci, t + "1", t + " one", false);
		put(eci, t + "2", t + " two", false);
		ExchangeConnector inbox = connect("alice");
		// The folder argument overrides the connector's own folder, so this connector searches
		// Deleted Items. A descending subject sort gives two before one.
		ArrayList l = inbox.getEmails(minuteAgo(), null, null, null, "jec_partial:" + t, "Deleted%20Items", 0, 9, 1000,
				new Sorter(Sorter.TYPE_FIELD_DESCENDING, Sorter.FIELD_subject), null);
		assertEquals(t + " two," + t + " one", subjects(l));
	}

	@Test
	public void getsOneEmailByUidUrlAndUniqueId() throws Exception {
		ExchangeConnector eci = connect("alice");
		String t = tag("one");
		put(eci, t + "1", t + " one", false);
		// This unique id holds a space and a plus sign, so fetching by unique id and by URL must
		// round-trip characters that need URL encoding.
		put(eci, t + " 2+x", t + " two", true);
		ArrayList l = tagged(eci.getEmails(minuteAgo()), t);
		// Set after listing, so only the single-email fetch by URL below has to carry the MIME
		// text.
		eci.setGetFullEmailStr(true);
		for (int i = 0; i < 2; i++) {
			ExchangeEmailDTO e = (ExchangeEmailDTO) l.get(i);
			ArrayList byUid = eci.getEmailByUid(e.getUid());
			assertEquals(1, byUid.size());
			assertEquals(e.getSubject(), ((ExchangeEmailDTO) byUid.get(0)).getSubject());
			ExchangeEmailDTO byUrl = eci.getEmailByURL(e.getUrl());
			assertEquals(e.getSubject(), byUrl.getSubject());
			assertEquals(e.getUid(), byUrl.getUid());
			assertTrue(byUrl.getEmailStr().contains("Subject: " + e.getSubject()));
			ExchangeEmailDTO byId = eci.getEmailByUniqueIdForURL(e.getUniqueIdForUrl());
			assertEquals(e.getSubject(), byId.getSubject());
			// Only the second email, i == 1, was stored as read.
			assertEquals(i == 1, byId.isRead());
		}
		// An unknown uid gives an empty list, not an exception.
		assertEquals(0, eci.getEmailByUid("no-such-uid").size());
	}

	@Test
	public void createsADraftAndUpdatesIt() throws Exception {
		ExchangeConnector eci = connect("alice");
		eci.setEmailFolderName("drafts");
		String t = tag("draft");
		put(eci, t + "1", t + " one", false);
		put(eci, t + " 2", t + " two", false);
		// This update carries only the unique id and the read flag. The checks below show that the
		// stored subject survives, and that the other draft keeps its unread flag.
		ExchangeEmailDTO update = new ExchangeEmailDTO();
		update.setUniqueIdForUrl(t + " 2");
		update.setIsRead(true);
		eci.createOrUpdateEmail(update);
		assertTrue(eci.getEmailByUniqueIdForURL(t + " 2").isRead());
		assertEquals(t + " two", eci.getEmailByUniqueIdForURL(t + " 2").getSubject());
		assertFalse(eci.getEmailByUniqueIdForURL(t + "1").isRead());
	}

	@Test
	public void sendsAnExistingDraft() throws Exception {
		ExchangeConnector bob = connect("bob");
		bob.setEmailFolderName("drafts");
		String t = tag("draftsent");
		put(bob, t + "1", t + " one", false);
		put(bob, t + "2", t + " two", false);
		// Sends each draft by its unique id. Alice receives them, bob's Sent Items gets a copy of
		// each, and the drafts folder is left empty.
		bob.sentEmail(t + "1");
		bob.sentEmail(t + "2");
		assertEquals(t + " one," + t + " two", subjects(tagged(connect("alice").getEmails(minuteAgo()), t)));
		bob.setEmailFolderName("Sent%20Items");
		assertEquals(2, tagged(bob.getEmails(minuteAgo()), t).size());
		bob.setEmailFolderName("drafts");
		assertEquals(0, tagged(bob.getEmails(minuteAgo()), t).size());
	}

	@Test
	public void sendsEmailsWithAndWithoutAttachment() throws Exception {
		File file = File.createTempFile("kite_jump", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write("kite".getBytes("UTF-8"));
		out.close();
		ExchangeConnector bob = connect("bob");
		String t = tag("send");
		for (int i = 0; i < 2; i++) {
			ExchangeEmailDTO m = new ExchangeEmailDTO();
			m.setUniqueIdForUrl(t + " why " + i + "?");
			m.setSubject(t + " " + i);
			m.setBody("body " + i);
			m.setFrom("bob@example.com");
			// Bob is a recipient too, so his own inbox also gets both emails (checked further
			// down).
			m.setTo("alice@example.com, bob@example.com");
			m.setCc("nobody@elsewhere.example");
			if (i == 1) {
				AttachmentDTO att = new AttachmentDTO();
				// The attachment name has brackets, unlike the temp file's own name.
				att.setName("kite_jump[].txt");
				att.setPath(file.getPath());
				m.AddAttachemt(att);
			}
			bob.sendEmail(m);
		}
		// /proc/self/fd lists this process's open file descriptors on Linux. Where it is missing,
		// listFiles returns null and the check is skipped.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; fds != null && i < fds.length; i++)
			assertFalse("attachment file left open", file.getCanonicalPath().equals(fds[i].getCanonicalPath()));
		ArrayList inbox = tagged(connect("alice").getEmails(minuteAgo()), t);
		assertEquals(t + " 0," + t + " 1", subjects(inbox));
		assertFalse(((ExchangeEmailDTO) inbox.get(0)).hasAttachment());
		assertTrue(((ExchangeEmailDTO) inbox.get(1)).hasAttachment());
		assertEquals(2, tagged(bob.getEmails(minuteAgo()), t).size());
		ExchangeConnector sent = connect("bob");
		sent.setEmailFolderName("Sent%20Items");
		assertEquals(2, tagged(sent.getEmails(minuteAgo()), t).size());
	}

	@Test
	public void deletesEmailsIntoDeletedItems() throws Exception {
		ExchangeConnector eci = connect("alice");
		String t = tag("delete");
		put(eci, t + "1", t + " one", false);
		put(eci, t + "2", t + " two", false);
		eci.deleteEmail(t + "1");
		// Bob's credentials act on alice's mailbox here, and this delete takes the forced-move
		// path. Both deleted emails must end up in alice's Deleted Items.
		ExchangeConnector forced = new ExchangeConnectorFactory().createExchangeConnector(host(), "bob", "secret", "Exchange", false, "alice");
		forced.setForceBmoveWhenDelete(true);
		forced.deleteEmail(t + "2");
		assertEquals(0, tagged(eci.getEmails(minuteAgo()), t).size());
		eci.setEmailFolderName("Deleted%20Items");
		assertEquals(t + " one," + t + " two", subjects(tagged(eci.getEmails(minuteAgo()), t)));
		try {
			new ExchangeConnectorFactory().createExchangeConnector(host(), "alice", "wrong", "Exchange", false, "alice").deleteEmail(t + "1");
			fail("a delete with a wrong password returned normally");
		} catch (AuthenticationException expected) {
		}
		try {
			// Built directly on the WebDAV connector with a source folder that does not exist, so
			// moveEmail must throw ExchangeGeneralException.
			new WebdavEmailConnector("http://" + host() + "/", "Exchange", "alice", "No Such Folder", "alice", "secret", false)
					.moveEmail(t + "1", host(), "", null, "Deleted Items", false);
			fail("a move from a missing folder returned normally");
		} catch (ExchangeGeneralException expected) {
		}
	}

	@Test
	public void listsWithEmailHandlerType2() throws Exception {
		ExchangeConnector eci = connect("bob");
		String t = tag("type2");
		for (int i = 0; i < 3; i++)
			put(eci, t + i, t + " " + i, i == 2);
		eci.setEmailHandlerType(2);
		// Without tagging, the newest two emails of bob's inbox come back newest first, 2 then 1,
		// so email 0 falls outside the limit of 2.
		ArrayList l = eci.getEmails(null, null, null, 2);
		assertEquals(t + " 2," + t + " 1", subjects(l));
		assertTrue(((ExchangeEmailDTO) l.get(0)).isRead());
		assertEquals(t + "1", ((ExchangeEmailDTO) l.get(1)).getUniqueIdForUrl());
	}

	@Test
	public void readsAMessageFile() throws Exception {
		File file = File.createTempFile("message", ".eml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		// A two-part message: one plain-text part that becomes the body, and one part marked as an
		// attachment.
		out.write(("From: Bob <bob@example.com>\r\nTo: alice@example.com, carol@example.org\r\nSubject: file mail\r\n"
				+ "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=XX\r\n\r\n--XX\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello\r\n--XX\r\nContent-Type: text/plain; name=a.txt\r\n"
				+ "Content-Disposition: attachment; filename=a.txt\r\n\r\nAAA\r\n--XX--\r\n").getBytes("UTF-8"));
		out.close();
		ExchangeEmailDTO e = connect("alice").parseEmailDTOFromEmailMsgFile(file.getPath());
		assertEquals("file mail", e.getSubject());
		assertEquals("hello", e.getBody());
		assertEquals(2, e.getToEmailAddresses().length);
		assertTrue(e.hasAttachment());
		try {
			connect("alice").parseEmailDTOFromEmailMsgFile(file.getPath() + ".missing");
			fail("a missing file was read");
		} catch (ExchangeGeneralException expected) {
		}
	}

	/** JecExample's deleteEmailBySubjectUid on a mailbox of its own, which holds only these emails. */
	@Test
	public void deleteBySubjectExampleDeletesOnlyTheTestSubject() throws Exception {
		// Its own server holds only carl's mailbox, so the example sees no emails from other
		// tests.
		standin.MailServerStandIn own = standin.MailServerStandIn.start(0, 0, "example.com", new String[] {"carl:secret"});
		try {
			String host = "localhost:" + own.getHttpPort();
			Class example = Class.forName("JecExample");
			// Name and value pairs that are written by reflection into the example's static
			// fields, so that it connects to this server.
			Object[] settings = {"exchangeHost", host, "userName", "carl", "password", "secret", "mailboxName", "carl", "useSsl", Boolean.FALSE};
			for (int i = 0; i < settings.length; i += 2) {
				java.lang.reflect.Field f = example.getDeclaredField((String) settings[i]);
				f.setAccessible(true);
				f.set(null, settings[i + 1]);
			}
			ExchangeConnector eci = new ExchangeConnectorFactory().createExchangeConnector(host, "carl", "secret", "Exchange", false, "carl");
			put(eci, "RE: jectest", "RE: jectest", false);
			example.getMethod("deleteEmailBySubjectUid").invoke(null);
			// With only "RE: jectest" present, the example deletes nothing. After "jectest" is
			// added, it deletes that one and keeps the RE: email.
			assertEquals("RE: jectest", subjects(eci.getEmails(new Date(0))));
			put(eci, "note1", "jectest", false);
			example.getMethod("deleteEmailBySubjectUid").invoke(null);
			assertEquals("RE: jectest", subjects(eci.getEmails(new Date(0))));
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			own.stop();
		}
	}
}
