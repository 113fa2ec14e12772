/*
 * Exercises the connector's calendar features against the test server provided by StandInTestBase:
 * adding, listing, searching, reading, updating, deleting and making events recurrent, answering
 * meeting requests, free/busy data, and sending meeting requests and replies over SMTP. Each test
 * opens connectors for named mailboxes with connect, builds events with the at, event and meeting
 * helpers, and reads them back through the same or another mailbox. The server's contents are
 * shared by all tests, so each test keeps to its own days of the month and its own URL ids, and
 * listing windows cover only those days. One test swaps the JVM default time zone and restores it
 * in a finally block.
 */
package jec;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;

import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.RecurrenceDTO;
import jec.dto.Sorter;

public class CalendarTest extends StandInTestBase {

	/** A UTC instant in March 2031: each test keeps to its own days. */
	private static Date at(int day, int hour) {
		// A GMT calendar keeps results independent of the JVM default zone, and clear drops the
		// current seconds and milliseconds, so equal arguments always give equal Dates, which the
		// assertEquals checks on read-back times rely on.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(2031, Calendar.MARCH, day, hour, 0);
		return c.getTime();
	}

	/**
	 * The description is built from the subject, so every event built here carries a non-empty
	 * one.
	 */
	private static ExchangeEventDTO event(String id, String subject, Date start, Date end) {
		ExchangeEventDTO e = new ExchangeEventDTO();
		e.setUniqueIdForUrl(id);
		e.setSubject(subject);
		e.setDescription("about " + subject);
		e.setStartDate(start);
		e.setEndDate(end);
		return e;
	}

	/**
	 * Subjects are joined with commas in list order, so one assertion checks both which events
	 * came back and their order; an empty list gives "".
	 */
	private static String subjects(ArrayList events) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < events.size(); i++)
			b.append(i > 0 ? "," : "").append(((ExchangeEventDTO) events.get(i)).getSubject());
		return b.toString();
	}

	@Test
	public void addedEventsAreListedByWindowInAnotherCalendarFolder() throws Exception {
		ExchangeConnector eci = connect("alice");
		// The folder name holds a space; the connector is then pointed at it with the space
		// written as %20, its URL-encoded form.
		eci.createFolder("/Exchange/alice/Calendar/Team Events", 1);
		eci.setCalendarFolderName("Calendar/Team%20Events");
		ExchangeEventDTO meeting = event("list-1", "Planning", at(2, 11), at(2, 12));
		meeting.setReminderIsSet(true);
		meeting.setReminderMinutesBeforeStart(15);
		meeting.setImportance(2);
		meeting.setLocation("<test> location");
		Vector categories = new Vector();
		categories.add("cat-1");
		categories.add("cat-2");
		meeting.setCategories(categories);
		eci.addEvent(meeting);
		// An all-day event is given equal start and end at noon; the checks below expect it to
		// read back widened to a whole day containing noon.
		ExchangeEventDTO allDay = event("list-2", "Holiday", at(3, 12), at(3, 12));
		allDay.setIsAllDayEvent(true);
		eci.addEvent(allDay);
		// Taken after both adds, so queries one minute before and one minute after this instant
		// separate "both events" from "none".
		Date added = new Date();

		// Days 1 to 5 cover both events, which come back in start order.
		ArrayList events = eci.getEvents(at(1, 0), at(5, 0));
		assertEquals("Planning,Holiday", subjects(events));
		ExchangeEventDTO first = (ExchangeEventDTO) events.get(0);
		assertEquals(at(2, 11), first.getStartDate());
		assertEquals(at(2, 12), first.getEndDate());
		assertEquals("<test> location", first.getLocation());
		assertEquals(2, first.getImportance());
		assertTrue(first.isReminderIsSet());
		assertEquals(15, first.getReminderMinutesBeforeStart());
		assertEquals(categories, first.getCategories());
		ExchangeEventDTO second = (ExchangeEventDTO) events.get(1);
		assertTrue(second.getIsAllDayEvent());
		// A whole day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
		assertEquals(24L * 3600 * 1000, second.getEndDate().getTime() - second.getStartDate().getTime());
		// Start at or before noon and end after noon: the day encloses the original time without
		// the test fixing which zone's midnight bounds it.
		assertFalse(at(3, 12).before(second.getStartDate()));
		assertTrue(at(3, 12).before(second.getEndDate()));

		// The int argument caps the count: with 1, only the earlier event, Planning, is returned.
		assertEquals("Planning", subjects(eci.getEvents(at(1, 0), at(5, 0), 1)));
		// A window that starts exactly when Planning ends leaves Planning out, so an event ending
		// at the window start does not count as inside it; 5 is above the one match.
		assertEquals("Holiday", subjects(eci.getEvents(at(2, 12), at(5, 0), 5)));
		// Sorting descending on the dtstart property reverses the default start order.
		assertEquals("Holiday,Planning", subjects(eci.getEvents(at(1, 0), at(5, 0),
				new Sorter(Sorter.TYPE_FIELD_DESCENDING, "urn:schemas:calendar:dtstart"))));
		// The Date argument keeps only events written at or after it: a minute before the adds
		// keeps both events, a minute after keeps none.
		assertEquals(2, eci.getEvents(at(1, 0), at(5, 0), new Date(added.getTime() - 60000)).size());
		assertEquals(0, eci.getEvents(at(1, 0), at(5, 0), new Date(added.getTime() + 60000)).size());
		// The single-int form returns both events in the current folder, with no date window
		// given.
		assertEquals(2, eci.getEvents(10).size());
		// Back in the default Calendar folder nothing falls in the window, which shows the adds
		// went only to Team Events.
		eci.setCalendarFolderName("Calendar");
		assertEquals(0, eci.getEvents(at(1, 0), at(5, 0)).size());

		// all-day events in summer and in winter time run from midnight to midnight of their day
		TimeZone jvmZone = TimeZone.getDefault();
		// Berlin is on summer time in July and not in January, so local midnight has a different
		// UTC offset in each of the two months tried.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			// Opened after the zone switch, so this connector works under the Berlin default.
			ExchangeConnector berlin = connect("alice");
			int[] months = {Calendar.JULY, Calendar.JANUARY};
			for (int i = 0; i < months.length; i++) {
				// getInstance uses the new default zone, so the expected midnights below are
				// Berlin midnights.
				Calendar day = Calendar.getInstance();
				day.clear();
				day.set(2031, months[i], 10, 12, 0);
				ExchangeEventDTO e = event("all-day-" + i, "All day " + i, day.getTime(), day.getTime());
				e.setIsAllDayEvent(true);
				berlin.addEvent(e);
				ExchangeEventDTO got = berlin.getEventByUniqueIdForURL("all-day-" + i);
				// The expected start is local midnight of the tenth, and the expected end is the
				// following local midnight.
				day.set(Calendar.HOUR_OF_DAY, 0);
				assertEquals(day.getTime(), got.getStartDate());
				day.add(Calendar.DATE, 1);
				assertEquals(day.getTime(), got.getEndDate());
			}
		} finally {
			// Runs even when an assertion fails, so later tests see the JVM's own zone again.
			TimeZone.setDefault(jvmZone);
		}
	}

	@Test
	public void eventsAreSearchedWithAndOrCriteria() throws Exception {
		ExchangeConnector eci = connect("alice");
		// "test" appears in a different place in each event: the review's subject, lunch's
		// location, and neither for the walk.
		ExchangeEventDTO a = event("search-1", "test review", at(6, 9), at(6, 10));
		a.setLocation("room 1");
		eci.addEvent(a);
		ExchangeEventDTO b = event("search-2", "lunch", at(6, 12), at(6, 13));
		b.setLocation("test kitchen");
		b.setImportance(2);
		eci.addEvent(b);
		eci.addEvent(event("search-3", "walk", at(6, 15), at(6, 16)));

		// With every pattern .* and -1 for both numbers nothing is excluded, so all three events
		// come back in start order.
		assertEquals("test review,lunch,walk", subjects(eci.getEvents(at(6, 0), at(7, 0), new EventSearchCriteria(".*", ".*", ".*", -1, -1))));
		// These criteria are combined with AND: lunch is the only event that both matches .*test.*
		// in the second pattern and has importance 2.
		assertEquals("lunch", subjects(eci.getEvents(at(6, 0), at(7, 0), new EventSearchCriteria(".*", ".*test.*", ".*", 2, -1))));
		// OR criteria keep an event when any field matches: the review and lunch each hold "test"
		// in some field, the walk in none.
		assertEquals("test review,lunch", subjects(eci.getEvents(at(6, 0), at(7, 0), new OREventSearchCriteria(".*test.*", ".*test.*", ".*test.*", -1, -1))));
	}

	@Test
	public void eventIsReadByIdUidAndUrlThenUpdatedAndDeleted() throws Exception {
		ExchangeConnector eci = connect("alice");
		eci.addEvent(event("one-1", "Review", at(8, 9), at(8, 10)));
		eci.addEvent(event("one-2", "Retro", at(8, 11), at(8, 12)));

		ExchangeEventDTO byId = eci.getEventByUniqueIdForURL("one-1");
		assertEquals("Review", byId.getSubject());
		// The uid comes from a read by URL id, so the two lookup paths are checked to agree.
		assertEquals("Retro", eci.getEventByUid(eci.getEventByUniqueIdForURL("one-2").getUid()).getSubject());
		assertEquals("Review", eci.getEventByURL(byId.getUrl()).getSubject());

		byId.setSubject("Review moved");
		byId.setStartDate(at(8, 13));
		byId.setEndDate(at(8, 14));
		// The DTO read earlier carries the event's URL and ids, so only the changed subject and
		// times need setting before the write-back.
		eci.updateEvent(byId);
		// A bare DTO holding just the URL id and the new description is all updateEventDescription
		// is given here.
		ExchangeEventDTO described = new ExchangeEventDTO();
		described.setUniqueIdForUrl("one-2");
		described.setDescription("bring notes");
		eci.updateEventDescription(described);
		ExchangeEventDTO updated = eci.getEventByUniqueIdForURL("one-1");
		assertEquals("Review moved", updated.getSubject());
		assertEquals(at(8, 13), updated.getStartDate());
		assertEquals("bring notes", eci.getEventByUniqueIdForURL("one-2").getDescription());

		eci.deleteEvent("one-1");
		// A lookup of a deleted event returns null, yet updating its description below throws
		// ItemNotFoundException.
		assertNull(eci.getEventByUniqueIdForURL("one-1"));
		try {
			described.setUniqueIdForUrl("one-1");
			eci.updateEventDescription(described);
			fail("a deleted event was updated");
		} catch (ItemNotFoundException expected) {
		}
		// Deleting moves the event into Deleted Items, where it still reads back with its last
		// subject.
		eci.setCalendarFolderName("Deleted Items");
		assertEquals("Review moved", eci.getEventByUniqueIdForURL("one-1").getSubject());
	}

	@Test
	public void eventMadeRecurrentReadsBackAsMasterOfItsSeries() throws Exception {
		ExchangeConnector eci = connect("alice");
		eci.addEvent(event("rec-1", "Standup", at(10, 9), at(10, 10)));
		ExchangeEventDTO master = eci.getEventByUniqueIdForURL("rec-1");
		// A default RecurrenceDTO is enough to turn the stored event into the master of a series.
		eci.updateEventAsRecurrent(master.getUrl(), new RecurrenceDTO());
		ExchangeEventDTO exception = event("rec-2", "Standup moved", at(11, 10), at(11, 11));
		// Setting the id to the master's uid ties this event to the series as one of its
		// exceptions.
		exception.setId(master.getUid());
		eci.addEvent(exception);

		ExchangeEventDTO read = eci.getEventByUniqueIdForURL("rec-1");
		assertTrue(read.isRecurrenceMasterRecord());
		// The stored rule must equal the one a fresh default RecurrenceDTO produces.
		assertEquals(new RecurrenceDTO().getRrule(), read.getRrule());
		// A lookup by the series uid returns the master and the exception, in start order.
		assertEquals("Standup,Standup moved", subjects(eci.getRecurrentEventsByUid(master.getUid())));
	}

	private static ExchangeEventDTO meeting(String subject, Date start, Date end) {
		// Meetings carry no URL id; the location is derived from the subject so read-backs can be
		// compared with it.
		ExchangeEventDTO e = event(null, subject, start, end);
		e.setLocation("room " + subject);
		ExchangeEventAttendeeDTO from = new ExchangeEventAttendeeDTO();
		from.setEmailAddr("alice@example.com");
		e.setFrom(from);
		String[] to = {"bob@example.com", "carol@elsewhere.org"};
		for (int i = 0; i < to.length; i++) {
			ExchangeEventAttendeeDTO a = new ExchangeEventAttendeeDTO();
			a.setEmailAddr(to[i]);
			// The first recipient gets type 1 and the second type 3.
			a.setType(i == 0 ? 1 : 3);
			e.addTo(a);
		}
		return e;
	}

	/** The email with this subject in the user's Inbox (read with its full text), else null. */
	private static ExchangeEmailDTO inboxEmail(ExchangeConnector eci, String subject) throws Exception {
		// Full text is switched on so the meeting fields in the message body can be parsed; the
		// setting stays on the connector for its later calls.
		eci.setGetFullEmailStr(true);
		// Reads up to 100 emails received since the epoch; the first one whose subject matches is
		// returned.
		ArrayList emails = eci.getEmails(new Date(0), null, null, 100);
		for (int i = 0; i < emails.size(); i++)
			if (subject.equals(((ExchangeEmailDTO) emails.get(i)).getSubject()))
				return (ExchangeEmailDTO) emails.get(i);
		return null;
	}

	@Test
	public void attendeeAnswersMeetingRequestsFromTheInbox() throws Exception {
		ExchangeConnector alice = connect("alice");
		ExchangeEventDTO kickoff = meeting("Kickoff", at(14, 9), at(14, 10));
		ExchangeEventDTO sync = meeting("Sync", at(14, 11), at(14, 12));
		// Sync has no location, and the check below expects it to read back as "" rather than
		// null.
		sync.setLocation(null);
		alice.sendMeetingRequest(kickoff);
		alice.sendMeetingRequest(sync);
		ExchangeConnector bob = connect("bob");
		ExchangeEmailDTO first = inboxEmail(bob, "Kickoff"), second = inboxEmail(bob, "Sync");
		assertTrue(first.isMeetingRequest() && second.isMeetingRequest());
		assertEquals("room Kickoff", first.getMeetingReqLocation());
		assertEquals("", second.getMeetingReqLocation());

		// Accepting books the event in bob's calendar as Busy and tentative books it as Tentative;
		// each sends a reply with a prefixed subject to alice's inbox.
		bob.accept(first);
		bob.tentative(second);
		// Looking up by kickoff's own uid relies on sendMeetingRequest having set a uid on the DTO
		// it was given.
		ExchangeEventDTO booked = bob.getEventByUid(kickoff.getUid());
		assertEquals("Kickoff", booked.getSubject());
		assertEquals(at(14, 9), booked.getStartDate());
		assertEquals("Busy", booked.getBusyStatus());
		assertEquals("Tentative", bob.getEventByUid(sync.getUid()).getBusyStatus());
		assertNotNull(inboxEmail(alice, "Accepted: Kickoff"));
		assertNotNull(inboxEmail(alice, "Tentative: Sync"));

		// Both events leave bob's calendar; only the reply to the decline is checked.
		bob.decline(second);
		bob.removeFromCalendar(first);
		assertNull(bob.getEventByUid(sync.getUid()));
		assertNull(bob.getEventByUid(kickoff.getUid()));
		assertNotNull(inboxEmail(alice, "Declined: Sync"));
	}

	@Test
	public void addEventWithAttendeesSavesAndSendsUnlessSendingIsOff() throws Exception {
		ExchangeConnector alice = connect("alice");
		ExchangeEventDTO sent = meeting("Team A", at(18, 9), at(18, 10));
		sent.setUniqueIdForUrl("team-a");
		// Sending is on by default, so adding an event with attendees both saves it and mails a
		// request to bob.
		alice.addEvent(sent);
		// With sending off the next add only saves the event; bob gets no "Team B" request.
		alice.setSendMeetingReqs(false);
		ExchangeEventDTO kept = meeting("Team B", at(18, 11), at(18, 12));
		kept.setUniqueIdForUrl("team-b");
		alice.addEvent(kept);

		assertEquals("Team A,Team B", subjects(alice.getEvents(at(18, 0), at(19, 0))));
		ExchangeConnector bob = connect("bob");
		ExchangeEmailDTO request = inboxEmail(bob, "Team A");
		assertTrue(request.isMeetingRequest());
		// The request carries the same uid that the add set on the sent DTO.
		assertEquals(sent.getUid(), request.getMeetingUid());
		assertNull(inboxEmail(bob, "Team B"));
	}

	/**
	 * The timeout stops the suite if the blocked add below never returns.
	 */
	@Test(timeout = 30000)
	public void handlerTypeTwoSendsThenFindsAndUpdatesTheEvent() throws Exception {
		ExchangeConnector alice = connect("alice");
		alice.setEventHandlerType(2);
		// The parentheses and space in the subject check that such characters survive the round
		// trip.
		ExchangeEventDTO m = meeting("Offsite (Berlin)", at(20, 9), at(20, 17));
		m.setImportance(2);
		alice.addEvent(m);

		ArrayList events = alice.getEvents(at(20, 0), at(21, 0));
		assertEquals("Offsite (Berlin)", subjects(events));
		assertEquals(2, ((ExchangeEventDTO) events.get(0)).getImportance());
		assertEquals(at(20, 17), ((ExchangeEventDTO) events.get(0)).getEndDate());
		assertTrue(inboxEmail(connect("bob"), "Offsite (Berlin)").isMeetingRequest());

		// with sending off no event appears; the wait ends when the thread is interrupted
		alice.setSendMeetingReqs(false);
		// A one-element array lets the lambda hand its exception back to the test thread.
		final Exception[] thrown = new Exception[1];
		Thread adding = new Thread(() -> {
			try {
				alice.addEvent(meeting("Never saved", at(21, 9), at(21, 10)));
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		adding.start();
		// Gives the add a second to start waiting before it is interrupted.
		Thread.sleep(1000);
		adding.interrupt();
		// The join is bounded; if the thread is still running, thrown[0] may still be null and the
		// assertion fails.
		adding.join(10000);
		// String.valueOf puts the actual exception, or "null", in the failure message.
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof ExchangeGeneralException);
	}

	@Test
	public void freeBusyShowsTheAttendeesEvents() throws Exception {
		ExchangeConnector bob = connect("bob");
		bob.addEvent(event("fb-1", "Dentist", at(22, 9), at(22, 10)));
		ExchangeEventDTO maybe = event("fb-2", "Gym", at(22, 11), at(22, 12));
		maybe.setBusyStatus("Tentative");
		bob.addEvent(maybe);
		ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
		attendee.setEmailAddr("bob@example.com");
		// The window from 8 to 12 in 30-minute slots gives eight characters, one per slot: the
		// dentist's 9 to 10 gives 2 twice, the tentative gym at 11 to 12 gives 1 twice, and free
		// slots are 0.
		assertEquals("00220011", connect("alice").getUserAvailabilityData(at(22, 8), at(22, 12), 30, attendee).getSchedulingDataStr());
	}

	@Test
	public void meetingRequestAndAcceptGoThroughSmtp() throws Exception {
		ExchangeConnector alice = connect("alice");
		// Pointing the connector at the server's SMTP port sends the request as mail, captured by
		// smtpMessage below.
		alice.setSMTPPort(server.getSmtpPort());
		ExchangeEventDTO board = meeting("Board", at(16, 9), at(16, 10));
		board.setDescription("agenda:\nbudget, plan");
		alice.sendMeetingRequest(board, 0);
		String request = smtpMessage("Board");
		// (?s) lets .* cross line breaks; the start time, 09:00, must come before the end time,
		// 10:00, both written in UTC with a Z suffix.
		assertTrue(request, request.matches("(?s).*:20310316T090000Z.*:20310316T100000Z.*"));
		// Each attendee line asks for a reply.
		assertTrue(request, request.contains("RSVP=TRUE:MAILTO:bob@example.com") && request.contains("RSVP=TRUE:MAILTO:carol@elsewhere.org"));
		// In the DESCRIPTION line the newline is written as \N and the comma is escaped with a
		// backslash, following iCalendar text escaping.
		assertTrue(request, request.contains("ORGANIZER:MAILTO:alice@example.com") && request.contains("DESCRIPTION:agenda:\\Nbudget\\, plan"));
		// a region zone id gives that zone's offset on the meeting's day
		jec.mail.meeting.MeetingSender.getInstance().sendMeetingRequest2("localhost", server.getSmtpPort(), "secret", meeting("Zone", at(16, 11), at(16, 12)), "Europe/Berlin", null, false);
		// The meeting's day falls before Berlin's summer time begins, so the zone gives +0100.
		assertTrue(smtpMessage("Zone"), smtpMessage("Zone").contains("TZOFFSETTO:+0100"));
		// over SSL, a server port without it fails the SSL handshake; no plain connection is tried
		alice.setSmtpMeetingReqSSL(true);
		try {
			alice.sendMeetingRequest(meeting("Plain", at(16, 13), at(16, 14)), 0);
			fail("sent without SSL");
		} catch (ExchangeGeneralException expected) {
			assertTrue(String.valueOf(expected.getCause()), String.valueOf(expected.getCause()).contains("javax.net.ssl."));
		}

		ExchangeConnector bob = connect("bob");
		ExchangeEmailDTO received = null;
		// the stand-in files what its SMTP server took within 200 ms
		for (int i = 0; i < 50 && received == null; i++) {
			Thread.sleep(100);
			received = inboxEmail(bob, "Board");
		}
		bob.setSMTPPort(server.getSmtpPort());
		// Bob's reply also goes over SMTP because his connector was given the port.
		bob.accept(received, 0);
		assertTrue(received.isMeetingRequest());
		assertEquals("alice@example.com", received.getMeetingOwner());
		// After sending, no SMTP password may be left in the system properties.
		assertNull(System.getProperty("mail.smtp.password"));
		String reply = smtpMessage("Accepted: Board");
		// The reply is addressed to alice and repeats the meeting's start and end times.
		assertTrue(reply, reply.matches("(?s).*To: .*alice@example.com.*:20310316T090000Z.*:20310316T100000Z.*"));
		assertTrue(reply, reply.contains("PARTSTAT=ACCEPTED") && reply.contains("MAILTO:bob@example.com"));
	}

	@Test
	public void meetingRequestTextWithShortUidAndNoDescriptionIsRead() {
		ExchangeEmailDTO email = new ExchangeEmailDTO();
		// The message is parsed from text alone, with no server: a short UID, a location with
		// non-ASCII letters, and no DESCRIPTION line, which reads back as "".
		email.setEmailStr("Subject: Lunch\r\n\r\nBEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nUID:lunch-1@example.com\r\nLOCATION:Caf\u00e9 M\u00fcller\r\nEND:VCALENDAR\r\n");
		email.setIsCalendarMessage(true);
		assertEquals("lunch-1@example.com", email.getMeetingUid());
		assertEquals("Caf\u00e9 M\u00fcller", email.getMeetingReqLocation());
		assertEquals("", email.getMeetingDescription());
	}

	/** The whole text of the message with this subject that the stand-in's SMTP server took. */
	private static String smtpMessage(String subject) throws Exception {
		// Scans every message the server received and returns the whole text of the first one
		// whose subject matches.
		javax.mail.internet.MimeMessage[] all = server.getGreenMail().getReceivedMessages();
		for (int i = 0; i < all.length; i++)
			if (subject.equals(all[i].getSubject()))
				return com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(all[i]);
		// fail always throws, so the return after it is never reached.
		fail("no message " + subject);
		return null;
	}
}
