/*
 * Round-trips tasks through an ExchangeConnector from the inherited connect helper. Each test
 * builds ExchangeTaskDTOs, adds them, reads them back by full list, date, filter, uid, unique id
 * or URL, and checks the fields that return. The update and delete tests also change or remove
 * tasks first. Unique ids end in System.nanoTime(), so tasks left on the same account by earlier
 * tests or runs do not collide. Lookups by subject go through find over the list that getTasks
 * returns.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Test;

import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.Filter;
import jec.dto.Sorter;

public class TaskTest extends StandInTestBase {

	/**
	 * The millisecond values fix both instants exactly, so the read-back dates are compared with
	 * plain Date equality; DUE is 190800000 ms, or 53 hours, after START.
	 */
	private static final Date START = new Date(1224680400000L); // 2008-10-22 13:00 GMT
	private static final Date DUE = new Date(1224871200000L); // 2008-10-24 18:00 GMT

	/** A task as JecExample's addTask builds it, with its own unique id; the name prefixes its values. */
	private static ExchangeTaskDTO task(String name) {
		ExchangeTaskDTO task = new ExchangeTaskDTO();
		// The nanoTime suffix gives each call its own id, so an add never lands on an older task
		// with the same unique id.
		task.setUniqueIdForUrl(name + "-" + System.nanoTime());
		task.setSubject(name + " subject");
		task.setDescription(name + " desc");
		task.setStartDate(START);
		task.setDueDate(DUE);
		// These string values are asserted verbatim after the round trip in addTaskThenListItBack,
		// so changing them here means changing those checks too.
		task.setStatus("1");
		task.setPercentComplete("0.5");
		task.setIsCompleted(false);
		task.setPriority("2");
		task.setCategories(new Vector(Arrays.asList(new String[] {name + "-cat1", name + "-cat2"})));
		return task;
	}

	/**
	 * Scans the list and returns the first task whose subject equals the argument, or null when
	 * none does. Equality is called on the argument, so a task with a null subject is simply
	 * skipped.
	 */
	private static ExchangeTaskDTO find(ArrayList tasks, String subject) {
		for (int i = 0; i < tasks.size(); i++)
			if (subject.equals(((ExchangeTaskDTO) tasks.get(i)).getSubject()))
				return (ExchangeTaskDTO) tasks.get(i);
		return null;
	}

	@Test
	public void addTaskThenListItBack() throws Exception {
		ExchangeConnector eci = connect("alice");
		// The cutoff lies two seconds before the adds, so getTasks(before) must still include them
		// with that much slack.
		Date before = new Date(System.currentTimeMillis() - 2000);
		ExchangeTaskDTO a = task("list-a"), b = task("list-b");
		// b shares a's description so the description filter below matches both tasks. b is also
		// completed with PRIORITY_LOW, which reads back as "0".
		b.setDescription(a.getDescription());
		b.setIsCompleted(true);
		b.setPriority(ExchangeTaskDTO.PRIORITY_LOW);
		eci.addTask(a);
		eci.addTask(b);

		ExchangeTaskDTO got = find(eci.getTasks(), "list-a subject");
		assertNotNull(got);
		assertEquals("list-a desc", got.getDescription());
		assertEquals(START, got.getStartDate());
		assertEquals(DUE, got.getDueDate());
		assertEquals("1", got.getStatus());
		assertEquals("0.5", got.getPercentComplete());
		assertFalse(got.isCompleted());
		assertEquals("2", got.getPriority());
		assertEquals(Arrays.asList(new String[] {"list-a-cat1", "list-a-cat2"}), got.getCategories());
		assertEquals(a.getUniqueIdForUrl(), got.getUniqueIdForUrl());
		assertNotNull(got.getUid());
		got = find(eci.getTasks(), "list-b subject");
		assertTrue(got.isCompleted());
		assertEquals("0", got.getPriority());

		assertNotNull(find(eci.getTasks(before), "list-b subject"));
		// A cutoff an hour ahead is later than anything added here, so list-b must not be
		// returned.
		assertNull(find(eci.getTasks(new Date(System.currentTimeMillis() + 3600000)), "list-b subject"));

		Filter byDesc = new Filter("urn:schemas:httpmail:textdescription", "list-a desc");
		// Both tasks match byDesc. Rows 0 to 0 keep one task, and descending subject order puts
		// "list-b subject" first. Rows 0 to 1 at the next call give both tasks, with ascending
		// order putting "list-a subject" first, so both range ends are inclusive.
		ArrayList page = eci.getTasks(byDesc, 0, 0, new Sorter(Sorter.TYPE_FIELD_DESCENDING, Sorter.FIELD_subject));
		assertEquals(1, page.size());
		assertEquals("list-b subject", ((ExchangeTaskDTO) page.get(0)).getSubject());
		page = eci.getTasks(byDesc, 0, 1, new Sorter(Sorter.TYPE_FIELD_ASCENDING, Sorter.FIELD_subject));
		assertEquals(2, page.size());
		assertEquals("list-a subject", ((ExchangeTaskDTO) page.get(0)).getSubject());
	}

	@Test
	public void addTaskWithAssigneesReachesTheAccount() throws Exception {
		ExchangeTaskDTO task = task("assigned");
		// Only bob's mailbox is checked. Exactly one mail with the task subject must arrive, so a
		// missing or a duplicated delivery both fail the count.
		task.setAssignEmails(new String[] {"test1@domain1.com", "bob@example.com"});
		task.setSendTask(true);
		connect("alice").addTask(task);

		assertNotNull(connect("alice").getTaskByUniqueIdForURL(task.getUniqueIdForUrl()));
		// Date(0) takes every mail since the epoch, so the subject match alone picks out the task
		// mail.
		ArrayList mails = connect("bob").getEmails(new Date(0));
		int found = 0;
		for (int i = 0; i < mails.size(); i++)
			if ("assigned subject".equals(((ExchangeEmailDTO) mails.get(i)).getSubject()))
				found++;
		assertEquals(1, found);
	}

	@Test
	public void updateTaskAndUpdateByUniqueId() throws Exception {
		ExchangeConnector eci = connect("alice");
		eci.addTask(task("upd-a"));
		ExchangeTaskDTO b = task("upd-b");
		eci.addTask(b);

		// The copy read back from the server carries the uid that updateTask and getTaskByUid
		// need; the locally built DTO has none.
		ExchangeTaskDTO a = find(eci.getTasks(), "upd-a subject");
		a.setSubject("upd-a subject u");
		a.setDescription("bla bla");
		a.setStatus("2");
		a.setPercentComplete("1");
		a.setIsCompleted(true);
		a.setDueDate(START);
		eci.updateTask(a);
		ExchangeTaskDTO got = eci.getTaskByUid(a.getUid());
		assertEquals("upd-a subject u", got.getSubject());
		assertEquals("bla bla", got.getDescription());
		assertEquals("2", got.getStatus());
		assertTrue(got.isCompleted());
		assertEquals(START, got.getDueDate());
		assertEquals(a.getUniqueIdForUrl(), got.getUniqueIdForUrl());

		// A fresh DTO sets only the unique id, subject and status. The description check shows
		// that fields left unset keep their stored values. The final null lookup shows the old
		// subject no longer lists.
		ExchangeTaskDTO byId = new ExchangeTaskDTO();
		byId.setUniqueIdForUrl(b.getUniqueIdForUrl());
		byId.setSubject("upd-b subject updated");
		byId.setStatus("2");
		eci.updateTask(byId);
		got = eci.getTaskByUniqueIdForURL(b.getUniqueIdForUrl());
		assertEquals("upd-b subject updated", got.getSubject());
		assertEquals("2", got.getStatus());
		assertEquals("upd-b desc", got.getDescription());
		assertNull(find(eci.getTasks(), "upd-b subject"));
	}

	@Test
	public void getOneTaskByUidUniqueIdAndUrl() throws Exception {
		ExchangeConnector eci = connect("alice");
		// The space and '&' in "get b&c" end up in b's unique id and URL, so each lookup must
		// escape them.
		ExchangeTaskDTO a = task("get-a"), b = task("get b&c");
		eci.addTask(a);
		eci.addTask(b);
		String uidB = find(eci.getTasks(), "get b&c subject").getUid();

		assertEquals("get b&c subject", eci.getTaskByUid(uidB).getSubject());
		assertEquals("get-a subject", eci.getTaskByUniqueIdForURL(a.getUniqueIdForUrl()).getSubject());
		assertEquals("get b&c subject", eci.getTaskByUniqueIdForURL(b.getUniqueIdForUrl()).getSubject());
		assertEquals("get b&c subject", eci.getTaskByURL(b.getUrl()).getSubject());
		assertEquals("get-a desc", eci.getTaskByURL(a.getUrl()).getDescription());
		// An unknown uid must raise ItemNotFoundException; returning null would reach fail.
		try {
			eci.getTaskByUid(uidB + "-unknown");
			fail("an unknown uid was found");
		} catch (ItemNotFoundException expected) {
		}
	}

	@Test
	public void deleteTaskMovesItToDeletedItems() throws Exception {
		ExchangeConnector eci = connect("alice");
		ExchangeTaskDTO a = task("del-a"), b = task("del-b");
		// A slash inside the unique id checks that lookup and delete treat it as part of the id.
		String slashId = "team/q3-" + System.nanoTime();
		a.setUniqueIdForUrl(slashId);
		eci.addTask(a);
		eci.addTask(b);
		assertEquals("del-a subject", eci.getTaskByUniqueIdForURL(slashId).getSubject());
		// The first delete uses the default mode and the second forces BMOVE, so both delete paths
		// run. Switching the tasks folder to "Deleted Items" then shows that both tasks moved
		// there.
		eci.deleteTask(slashId);
		eci.setForceBmoveWhenDelete(true);
		eci.deleteTask(b.getUniqueIdForUrl());

		ArrayList left = eci.getTasks();
		assertNull(find(left, "del-a subject"));
		assertNull(find(left, "del-b subject"));
		eci.setTasksFolderName("Deleted Items");
		assertEquals("del-a subject", eci.getTaskByUniqueIdForURL(slashId).getSubject());
		assertEquals("del-b subject", eci.getTaskByUniqueIdForURL(b.getUniqueIdForUrl()).getSubject());
	}

	@Test
	public void deletingAMissingTaskFailsWithMoveAndBmove() throws Exception {
		ExchangeConnector eci = connect("alice");
		// Pass 0 deletes with the default mode and pass 1 with BMOVE forced. A missing id must
		// throw ItemNotFoundException in both.
		for (int i = 0; i < 2; i++) {
			eci.setForceBmoveWhenDelete(i == 1);
			try {
				eci.deleteTask("missing-" + System.nanoTime());
				fail("a missing task was deleted");
			} catch (ItemNotFoundException expected) {
			}
		}
	}

	@Test
	public void tasksBuiltTogetherAreSavedApart() throws Exception {
		ExchangeConnector eci = connect("alice");
		// Neither DTO has a unique id before addTask. Reading each one back by getUniqueIdForUrl
		// after the add shows that each task got its own id and its own subject.
		ExchangeTaskDTO a = new ExchangeTaskDTO(), b = new ExchangeTaskDTO();
		a.setSubject("together a");
		b.setSubject("together b");
		eci.addTask(a);
		eci.addTask(b);
		assertEquals("together a", eci.getTaskByUniqueIdForURL(a.getUniqueIdForUrl()).getSubject());
		assertEquals("together b", eci.getTaskByUniqueIdForURL(b.getUniqueIdForUrl()).getSubject());
	}
}
