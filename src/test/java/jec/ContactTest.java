/*
 * Exercises contacts through the connector against the test server: adding contacts with many
 * fields and reading them back, listing by date, position and sort, finding by filter, uid, URL id
 * and URL, updating, deleting to Deleted Items, public contacts, another account's mailbox,
 * distribution lists and address-list search. The server's contents are shared by all tests, so
 * every id and folder name comes from unique, and tests that need exact counts first move the
 * connector to a fresh folder made by newFolder. Read-back contacts are picked out by URL id with
 * find, so other contacts in the same folder do not affect the checks.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Test;

import jec.dto.DistributionListMemberDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.Filter;
import jec.dto.GalFindDTO;
import jec.dto.GalFindParams;
import jec.dto.Sorter;
import jec.framework.exchange.exception.AuthenticationException;

public class ContactTest extends StandInTestBase {

	/**
	 * Read and incremented only inside the synchronized unique.
	 */
	private static int seq;

	/** A name unique within this class run. */
	private static synchronized String unique(String s) {
		// The counter keeps names apart within a run; nanoTime adds a part that differs from run
		// to run.
		return s + (++seq) + "x" + System.nanoTime();
	}

	private static ExchangeContactDTO contact(String id, String first, String last, String email) {
		ExchangeContactDTO c = new ExchangeContactDTO();
		c.setUniqueIdForUrl(id);
		c.setFirstName(first);
		c.setLastName(last);
		c.setEmail(email);
		return c;
	}

	/**
	 * A linear search by URL id; null when the id is absent, which the delete checks rely on.
	 */
	private static ExchangeContactDTO find(ArrayList list, String id) {
		for (int i = 0; i < list.size(); i++)
			if (id.equals(((ExchangeContactDTO) list.get(i)).getUniqueIdForUrl()))
				return (ExchangeContactDTO) list.get(i);
		return null;
	}

	private static String url(String mailbox, String folder, String id) {
		// The URL shape the tests expect: host, /Exchange/, mailbox, folder, then the id with .EML
		// appended.
		return "http://" + host() + "/Exchange/" + mailbox + "/" + folder + "/" + id + ".EML";
	}

	/** A new contacts folder below alice's Contacts, made through the connector. */
	private static String newFolder(ExchangeConnector eci) throws Exception {
		// The folder is created with type 2; the returned path is relative to the mailbox, as
		// setContactsFolderName takes it.
		String name = unique("sub");
		eci.createFolder("/Exchange/alice/Contacts/" + name, 2);
		return "Contacts/" + name;
	}

	@Test
	public void addContactWithEveryFieldInTwoFoldersAndListItBack() throws Exception {
		ExchangeConnector eci = connect("alice");
		String id = unique("full");
		ExchangeContactDTO c = contact(id, "Ann", "Lee", "ann@one.example");
		c.setFileAs("Lee, Ann " + id);
		c.setEmailDisplay("Ann One");
		c.setEmail2("ann@two.example");
		c.setEmail2Display("Ann Two");
		c.setEmail3("ann@three.example");
		c.setEmail3Display("Ann Three");
		Date birthday = new Date(946728000000L); // 2000-01-01 12:00 UTC
		c.setBirthDay(birthday);
		c.setTelMobile("111");
		c.setTelHome2("222");
		c.setHomeFax("333");
		c.setOtherFax("444");
		c.setWebAddress("http://ann.example");
		ExchangeAddressDTO a = new ExchangeAddressDTO();
		a.setAddress1("line 1");
		a.setAddress2("line 2");
		a.setCity("Town");
		a.setCountryOrRegion("Country");
		a.setPostcode("42445");
		a.setProvinceOrState("Prov");
		a.setStreet("Main Street 1");
		c.setBusinessAddress(a);
		c.setOtherAddress(a);
		c.setMailingAddressIndex(2);
		// The ampersand checks that the character survives the round trip.
		c.setTextDescription("notes & more");
		c.setCategories(new Vector(Arrays.asList("cat-1", "cat-2")));
		eci.addContact(c);

		ExchangeContactDTO got = find(eci.getContacts(), id);
		assertEquals("Lee, Ann " + id, got.getFileAs());
		assertEquals("Ann", got.getFirstName());
		assertEquals("Lee", got.getLastName());
		assertEquals(Arrays.asList("ann@one.example", "Ann One", "ann@two.example", "Ann Two", "ann@three.example", "Ann Three"),
				Arrays.asList(got.getEmail(), got.getEmailDisplay(), got.getEmail2(), got.getEmail2Display(), got.getEmail3(), got.getEmail3Display()));
		assertEquals(birthday, got.getBirthDay());
		assertEquals(Arrays.asList("111", "222", "333", "444", "http://ann.example", "notes & more"),
				Arrays.asList(got.getTelMobile(), got.getTelHome2(), got.getHomeFax(), got.getOtherFax(), got.getWebAddress(), got.getTextDescription()));
		// Both addresses were set from the same DTO, so both must read back with the same values.
		ExchangeAddressDTO[] both = {got.getBusinessAddress(), got.getOtherAddress()};
		for (int i = 0; i < both.length; i++)
			assertEquals(Arrays.asList("Main Street 1", "Town", "Prov", "42445", "Country"), Arrays.asList(both[i].getStreet(),
					both[i].getCity(), both[i].getProvinceOrState(), both[i].getPostcode(), both[i].getCountryOrRegion()));
		assertEquals(2, got.getMailingAddressIndex());
		assertEquals(Arrays.asList("cat-1", "cat-2"), got.getCategories());
		assertNotNull(got.getUid());
		// The item's URL is built from its URL id.
		assertEquals(url("alice", "Contacts", id), got.getUrl());

		// another folder, made first, holding a sub-folder that is not listed; a middle name and a single category
		String folder = newFolder(eci);
		eci.createFolder("/Exchange/alice/" + folder + "/inner", 2);
		eci.setContactsFolderName(folder);
		String id2 = unique("mid");
		ExchangeContactDTO m = contact(id2, "Bea", "Moe", "bea@mail.example");
		m.setMiddleName("Cee");
		m.setCategories(new Vector(Arrays.asList("Gifts")));
		eci.addContact(m);
		ArrayList inFolder = eci.getContacts();
		// Exactly one entry: the inner sub-folder is not listed as a contact.
		assertEquals(1, inFolder.size());
		ExchangeContactDTO gotM = (ExchangeContactDTO) inFolder.get(0);
		assertEquals(Arrays.asList(id2, "Bea", "Cee", "Moe"), Arrays.asList(gotM.getUniqueIdForUrl(), gotM.getFirstName(), gotM.getMiddleName(), gotM.getLastName()));
		assertEquals(Arrays.asList("Gifts"), gotM.getCategories());
	}

	@Test
	public void listByDateRangeAndSorterGivesFullContacts() throws Exception {
		ExchangeConnector eci = connect("alice");
		eci.setContactsFolderName(newFolder(eci));
		String[] names = {"Bo", "Al", "Cy"};
		for (int i = 0; i < names.length; i++)
			eci.addContact(contact(unique(names[i]), names[i], "Sorted", names[i] + "@sort.example"));
		// Sorts ascending on the contacts givenName property.
		Sorter byName = new Sorter(Sorter.TYPE_FIELD_ASCENDING, "urn:schemas:contacts:givenName");
		assertEquals(Arrays.asList("Al", "Bo", "Cy"), firstNames(eci.getContacts(byName)));
		// Contacts written within the last hour count; a date an hour ahead matches none.
		assertEquals(3, firstNames(eci.getContacts(new Date(System.currentTimeMillis() - 3600000L))).size());
		assertEquals(0, eci.getContacts(new Date(System.currentTimeMillis() + 3600000L)).size());
		// The two ints select positions 0 through 1 inclusive, so two of the three contacts come
		// back.
		assertEquals(2, firstNames(eci.getContacts(0, 1)).size());
		// Descending by first name, positions 0 and 1 are Cy and Bo.
		assertEquals(Arrays.asList("Cy", "Bo"), firstNames(eci.getContacts(new Date(0), 0, 1,
				new Sorter(Sorter.TYPE_FIELD_DESCENDING, "urn:schemas:contacts:givenName"))));
		ArrayList all = eci.getContacts();
		// getContactsUIDs returns one uid per contact in the folder, and every listed contact's
		// uid is among them.
		String[] uids = eci.getContactsUIDs();
		assertEquals(3, uids.length);
		for (int i = 0; i < all.size(); i++)
			assertTrue(Arrays.asList(uids).contains(((ExchangeContactDTO) all.get(i)).getUid()));
	}

	/** The first names, each checked to have come back with its email too. */
	private static ArrayList firstNames(ArrayList contacts) {
		ArrayList l = new ArrayList();
		for (int i = 0; i < contacts.size(); i++) {
			ExchangeContactDTO c = (ExchangeContactDTO) contacts.get(i);
			// The email is checked too, so each listing must return whole contacts and not only
			// names.
			assertEquals(c.getFirstName() + "@sort.example", c.getEmail());
			l.add(c.getFirstName());
		}
		return l;
	}

	@Test
	public void findByFilterUidUniqueIdAndUrl() throws Exception {
		ExchangeConnector eci = connect("alice");
		String id1 = unique("f1"), id2 = unique("f2");
		eci.addContact(contact(id1, id1, "Find", "one@find.example"));
		eci.addContact(contact(id2, id2, "Find", "two@find.example"));
		// Filters on the givenName property, which here holds the unique id, so exactly one
		// contact matches.
		ArrayList byName = eci.getContactsWithFilter(new Filter("urn:schemas:contacts:givenName", id2));
		assertEquals(1, byName.size());
		ExchangeContactDTO two = (ExchangeContactDTO) byName.get(0);
		assertEquals("two@find.example", two.getEmail());
		String uid1 = find(eci.getContacts(), id1).getUid();
		assertEquals(id1, eci.getContactByUid(uid1).getFirstName());
		// getContactsByUid returns a list, unlike getContactByUid.
		ArrayList byUid = eci.getContactsByUid(two.getUid());
		assertEquals(1, byUid.size());
		assertEquals(id2, ((ExchangeContactDTO) byUid.get(0)).getFirstName());
		// a first name alone is the whole subject and file-as value
		String solo = unique("solo");
		// The last name is left null.
		eci.addContact(contact(solo, solo, null, "solo@find.example"));
		ArrayList bySubject = eci.getContactsWithFilter(new Filter("urn:schemas:httpmail:subject", solo));
		assertEquals(1, bySubject.size());
		assertEquals(solo, ((ExchangeContactDTO) bySubject.get(0)).getFileAs());
		try {
			// An unknown uid throws ItemNotFoundException instead of returning null.
			eci.getContactByUid("no-such-uid");
			fail("an unknown uid was found");
		} catch (ItemNotFoundException expected) {
		}
		// false reads from the mailbox's contacts; true, below, reads from the public folder.
		assertEquals("one@find.example", eci.getContactByUniqueIdForURL(id1, false).getEmail());
		assertEquals("two@find.example", eci.getContactByURL(find(eci.getContacts(), id2).getUrl()).getEmail());
		String pub = unique("p");
		eci.addPublicContact(contact(pub, "Pub", "Find", "pub@find.example"));
		ExchangeContactDTO p = eci.getContactByUniqueIdForURL(pub, true);
		// A public contact's URL lies under /public/Public%20Contacts/ on the same host.
		assertEquals(Arrays.asList(pub, "pub@find.example", "http://" + host() + "/public/Public%20Contacts/" + pub + ".EML"),
				Arrays.asList(p.getUniqueIdForUrl(), p.getEmail(), p.getUrl()));
	}

	@Test
	public void updateNamesCategoriesAddressDisplayNameAndUserFields() throws Exception {
		ExchangeConnector eci = connect("alice");
		String id1 = unique("u1"), id2 = unique("u2");
		eci.addContact(contact(id1, "Old", "Upd", "one@upd.example"));
		eci.addContact(contact(id2, "Two", "Upd", "two@upd.example"));
		ArrayList list = eci.getContacts();
		ExchangeContactDTO c1 = find(list, id1), c2 = find(list, id2);
		c1.setFirstName("New");
		c1.setCategories(new Vector(Arrays.asList("cat-1", "cat-2")));
		c1.setDisplayname("Shown Name");
		eci.updateContact(c1);
		// The address of a contact added without one is changed in place, which relies on
		// getBusinessAddress returning a non-null DTO.
		ExchangeAddressDTO a = c2.getBusinessAddress();
		a.setCity("Sample City");
		a.setCountryOrRegion("Germany");
		a.setPostcode("00000");
		a.setProvinceOrState("NRW");
		// A street holding a newline reads back split into Address1 and Address2.
		a.setStreet("Sample house\nExample Street 1");
		HashMap udf = new HashMap();
		udf.put("testUserDefined1", "13");
		c2.setUserDefinedFields(udf);
		eci.updateContact(c2);

		list = eci.getContacts();
		ExchangeContactDTO n1 = find(list, id1), n2 = find(list, id2);
		assertEquals(Arrays.asList("New", "Shown Name", c1.getUid()), Arrays.asList(n1.getFirstName(), n1.getDisplayname(), n1.getUid()));
		assertEquals(Arrays.asList("cat-1", "cat-2"), n1.getCategories());
		a = n2.getBusinessAddress();
		assertEquals(Arrays.asList("Sample house", "Example Street 1", "Sample City", "Germany", "00000", "NRW"),
				Arrays.asList(a.getAddress1(), a.getAddress2(), a.getCity(), a.getCountryOrRegion(), a.getPostcode(), a.getProvinceOrState()));
		ArrayList names = new ArrayList(Arrays.asList("testUserDefined1"));
		// The field names must be registered on the connector before reading for the user-defined
		// value to come back.
		eci.setUserDefinedFields(names);
		ArrayList byUid = eci.getContactsByUid(n2.getUid());
		assertEquals("13", ((ExchangeContactDTO) byUid.get(0)).getUserDefinedFields().get("testUserDefined1"));
	}

	@Test
	public void deleteMovesContactsToDeletedItems() throws Exception {
		ExchangeConnector eci = connect("alice");
		String id1 = unique("d1"), id2 = unique("d2");
		eci.addContact(contact(id1, "Del", "One", "one@del.example"));
		eci.addContact(contact(id2, "Del", "Two", "two@del.example"));
		try {
			// A new connector with a wrong password must raise AuthenticationException from
			// deleteContact instead of returning.
			new ExchangeConnectorFactory().createExchangeConnector(host(), "alice", "wrong", "Exchange", false, "alice").deleteContact(id1);
			fail("a delete with a wrong password returned");
		} catch (AuthenticationException expected) {
		}
		eci.deleteContact(id1);
		eci.deleteContact(id2);
		ArrayList left = eci.getContacts();
		assertNull(find(left, id1));
		assertNull(find(left, id2));
		// Deleted contacts move to Deleted Items and keep their emails there.
		eci.setContactsFolderName("Deleted Items");
		ArrayList deleted = eci.getContacts();
		assertEquals("one@del.example", find(deleted, id1).getEmail());
		assertEquals("two@del.example", find(deleted, id2).getEmail());
	}

	@Test
	public void publicContactsAddListAndUpdate() throws Exception {
		ExchangeConnector eci = connect("alice");
		String id1 = unique("pa"), id2 = unique("pb");
		eci.addPublicContact(contact(id1, "PubA", "Last", "a@pub.example"));
		eci.addPublicContact(contact(id2, "PubB", "Last", "b@pub.example"));
		ExchangeContactDTO a = find(eci.getPublicContacts(), id1);
		assertEquals("a@pub.example", a.getEmail());
		a.setFirstName("PubA *changed*");
		eci.updatePublicContact(a);
		ArrayList after = eci.getPublicContacts();
		assertEquals("PubA *changed*", find(after, id1).getFirstName());
		assertEquals("PubB", find(after, id2).getFirstName());
		// Public contacts do not appear among the mailbox's own contacts.
		assertNull(find(eci.getContacts(), id1));
	}

	@Test
	public void sharedMailboxContactsWithAnotherAccountAndTheNtlmFactory() throws Exception {
		ExchangeConnector bob = connect("bob");
		String id1 = unique("s1"), id2 = unique("s2");
		bob.addContact(contact(id1, "Shared", "One", "one@shared.example"));
		bob.addContact(contact(id2, "Shared", "Two", "two@shared.example"));
		// Alice signs in but the last argument names bob's mailbox, so she lists bob's contacts;
		// her own list lacks them.
		ExchangeConnector aliceOnBob = new ExchangeConnectorFactory().createExchangeConnector(host(), "alice", "secret", "Exchange", false, "bob");
		ArrayList shared = aliceOnBob.getContacts();
		assertEquals("one@shared.example", find(shared, id1).getEmail());
		assertEquals("two@shared.example", find(shared, id2).getEmail());
		assertNull(find(connect("alice").getContacts(), id1));
		// The NTLM form of the factory reads the same mailbox.
		ExchangeConnector ntlm = new ExchangeConnectorFactory().createExchangeConnector(host(), "bob", "secret", "Exchange", false, "bob", true);
		assertEquals("two@shared.example", find(ntlm.getContacts(), id2).getEmail());
	}

	@Test
	public void distributionListMembers() throws Exception {
		String id = unique("list");
		String itemUrl = url("alice", "Contacts", id);
		// The list is written with a raw WebDAV PROPPATCH rather than through the connector: two
		// member values, one with a display name and an address in angle brackets escaped as &lt;
		// and &gt;, one a bare address, and a group content class.
		String body = "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:x=\"xml:\" xmlns:c=\"urn:schemas:contacts:\"><D:set><D:prop>"
				+ "<c:members><x:v>\"Ann Lee\" &lt;ann@list.example&gt;</x:v><x:v>bob@example.com</x:v></c:members>"
				+ "<D:contentclass>urn:content-classes:group</D:contentclass></D:prop></D:set></D:propertyupdate>";
		// Java's HttpClient sends basic auth as base64 of user:password; PROPPATCH is a WebDAV
		// method set by name through method.
		HttpResponse r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(itemUrl))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes()))
				.header("Content-Type", "text/xml").method("PROPPATCH", HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		// 207 Multi-Status is WebDAV's response to a PROPPATCH.
		assertEquals(207, r.statusCode());
		ArrayList members = connect("alice").getDistributionList(itemUrl);
		assertEquals(2, members.size());
		DistributionListMemberDTO m1 = (DistributionListMemberDTO) members.get(0), m2 = (DistributionListMemberDTO) members.get(1);
		// A bare address reads back with the address itself as its display name.
		assertEquals(Arrays.asList("Ann Lee", "ann@list.example", "bob@example.com", "bob@example.com"),
				Arrays.asList(m1.getDisplayName(), m1.getEmailAddress(), m2.getDisplayName(), m2.getEmailAddress()));
	}

	@Test
	public void galFindByStringAndByParams() throws Exception {
		ExchangeConnector eci = connect("alice");
		// The query string matches only bob's account.
		ArrayList byString = eci.galFind("an=bo");
		assertEquals(1, byString.size());
		assertEquals(Arrays.asList("bob", "bob@example.com"), Arrays.asList(((GalFindDTO) byString.get(0)).getAccountName(), ((GalFindDTO) byString.get(0)).getEmail()));
		GalFindParams p = new GalFindParams();
		// A display name of A and an alias of al together match only alice.
		p.setDisplayName("A");
		p.setAliasName("al");
		ArrayList byParams = eci.galFind(p);
		assertEquals(1, byParams.size());
		assertEquals("alice@example.com", ((GalFindDTO) byParams.get(0)).getEmail());
	}
}
