/*
 * Command-line sample that drives the jec Exchange connector library. main reads connection
 * settings from standard input and then runs one example, printEmails. Every other static method
 * is a separate example: it builds its own factory and connector from the static connection
 * fields, adjusts a few connector settings, then works on contacts, events, tasks, emails, folders
 * or attachments and prints the results. Methods share no connector. The only shared state is the
 * static fields, four of which carry generated ids from an add example to the update or delete
 * example that reads them. Dates come from fixed yyyy-MM-dd HH:mm:ss strings parsed in the default
 * time zone; a parse failure is printed and leaves the date null.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import jec.EventSearchCriteria;
import jec.ExchangeConnector;
import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.InvalidSearchCriteriaException;
import jec.OREventSearchCriteria;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeAddressDTO;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.ExchangeTaskDTO;
import jec.dto.FolderDTO;
import jec.dto.RecurrenceDTO;
import jec.dto.Sorter;
import jec.dto.UserAvailabilityData;
import jec.framework.exchange.exception.AuthenticationException;
import org.apache.commons.httpclient.HttpException;

/**
 * All members are static, so the class is never instantiated and the examples talk to each other
 * only through the fields below.
 */
public class JecExample {

	 /**
	  * Host name or IP given as the first argument to every createExchangeConnector call. main
	  * replaces it only when the first answer is non-empty.
	  */
	 static String exchangeHost = "mail.host.example";
	 /**
	  * Login name for most connectors. addTaskWithAssignees and printSharedMailboxContacts pass
	  * their own literal names instead.
	  */
	 static String userName = "sampleuser";
	 /**
	  * Read by every connector creation except authenticate and printSharedMailboxContacts, which
	  * pass their own values. main echoes only a mask, so the typed value is never printed.
	  */
	 static String password = "<password>";
	 /**
	  * Version argument for the factory. main never changes it, and the public-folder examples
	  * pass their own value in its place.
	  */
	 static String exchangeVersion = "Exchange";
	 /**
	  * Mailbox the connector opens. createFolder2 also builds it into a folder path, so with the
	  * default value that path is /Exchange/sampleuser/testfolder1.
	  */
	 static String mailboxName = "sampleuser";
	 
	 /**
	  * Passed to setDomain by the examples that call it. main does not ask for it, so only this
	  * initializer sets it.
	  */
	 static String domain = "";
	 /**
	  * SSL flag given to every connector except printEmailsWithFba, which passes true literally.
	  * main changes it only for the exact answers true, True, false or False.
	  */
	 static boolean useSsl = true;
	 /**
	  * Used as the sender or attendee address by the availability, send-email and meeting-request
	  * examples.
	  */
	 static String testEmailAddress = "test1@domain1.com";
	 
	 /**
	  * Set to a millisecond-count string by addContactExample, addPublicContact,
	  * addContactWithMiddleName and addContactWithCategory, and read by deleteContact. The delete
	  * therefore has to run after one of them in the same process; until then the field is null.
	  */
	 static String contactUniqueId = null;
	 /**
	  * Written by addEventExample, addAllDayEvent and makeRecurrentEvent, and read by updateEvent
	  * and deleteEvent. The last writer wins, so an update or delete targets the event added most
	  * recently in this run.
	  */
	 static String eventUniqueId = null;
	 /**
	  * Filled from the task DTO after addTask or addTaskWithAssignees, and read by updateTaskByUid
	  * and deleteTask. It stays null until one of the add methods has run.
	  */
	 static String taskUniqueId = null;
	 /**
	  * Set by createEmailInDrafts and read by deleteDraftEmail. Both methods set the drafts folder
	  * name on their connector, so the id is used against the same folder name.
	  */
	 static String draftEmailUniqueId = null;

	 
	/**
	 * Asks five questions in a fixed order and overwrites a static field only when the answer is
	 * neither null nor empty, then runs printEmails. A read error is printed for that question and
	 * the next one is still asked. An ExchangeGeneralException from the example is printed, not
	 * thrown.
	 */
	public static void main(String[] args) {
		
		try {
			
			// One reader serves all five questions in order, so answers must be typed in the same
			// order as the prompts.
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String input = null;
			
			System.out.println("Welcome to JEC example!");
			// Every question follows the same read, test and assign steps, so a default stays in
			// place unless a non-empty answer replaces it.
			System.out.println("To use the main default values just press <Enter>");
			System.out.println("");
			System.out.println("Please insert Exchange IP or host name: ");
			try {
				input = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// readLine returns null at end of input, so piping an empty file keeps every default.
			// Pressing Enter gives an empty string, which also keeps the default.
			if (input!=null&&!input.equals("")) {
				exchangeHost = input;
			}
			System.out.println("Exchange Host:" + exchangeHost);
			
			System.out.println("");
			System.out.println("Please insert Exchange user name: ");
			try {
				input = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (input!=null&&!input.equals("")) {
				userName = input;
			}
			System.out.println("");
			System.out.println("Application User Account Name:" + userName);
			
			System.out.print("Please insert Exchange password: ");
			try {
				input = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (input!=null&&!input.equals("")) {
				password = input;
			}
			System.out.println("");
			// Only a fixed mask is printed here, never the typed password.
			System.out.println("Application User Password:********");
			
			// The mailbox name is asked separately from the user name, and each keeps its own
			// default when left blank.
			System.out.print("Please insert mailbox name (in most cases its the same as the user name): ");
			try {
				input = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (input!=null&&!input.equals("")) {
				mailboxName = input;
			}
			System.out.println("");
			System.out.println("Mailbox Name:" + mailboxName);
			
			
			System.out.print("If your exchange is configured to use SSL/HTTPS write true, if not write false:");
			try {
				input = in.readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only four exact spellings are recognised; any other non-empty answer leaves useSsl
			// unchanged. For example, typing yes or TRUE keeps the default true, and typing False
			// sets it to false.
			if (input!=null&&!input.equals("")) {
				if (input.equals("true") || input.equals("True")) {
					useSsl = true;
				} else if (input.equals("false") || input.equals("False")) {
					useSsl = false;
				}
			}	
			System.out.println("");
			System.out.println("useSSL:" + useSsl);
			
			// Run an example:
			printEmails();

		} catch (ExchangeGeneralException e) {
			// Connector and query failures from the example arrive here. They are printed and main
			// returns normally.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds a contact with names, three email addresses with display names, phone and fax
	 * numbers, a birthday, one address object, a mailing address index and two categories. It
	 * gives the contact a millisecond-based unique id and adds it. The contacts folder name, FBA,
	 * domain and the NTLM flag are all set on the connector before addContact is called.
	 */
	public static void addContactExample() throws ExchangeGeneralException {
		// Each example makes its own factory and connector, so settings applied here do not carry
		// over to any other example.
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);

 		// set the name of the folder that contains the contacts
 		eci.setContactsFolderName("Contactpersonen");
 		
 		eci.setUseFba(true);
 		eci.setDomain(domain);
 		
 		//true if you want to use NTLM
 		//false if you want to use FBA
 		eci.setUseNTLMAuthentication(false);
 		
 		ExchangeContactDTO contactDTO = new ExchangeContactDTO();
 		// The FileAs text carries the current millisecond count, so repeated runs give distinct
 		// values such as test contact followed by a 13-digit number.
 		contactDTO.setFileAs("test contact" + System.currentTimeMillis());
 		contactDTO.setFirstName("test first");
 		contactDTO.setLastName("test last");
 		contactDTO.setEmail("test_email1@domain1.com");
 		contactDTO.setEmailDisplay("test1_email_display_name");
 		contactDTO.setEmail2("test_email2@domain1.com");
 		contactDTO.setEmail2Display("test2_email_display_name");
 		contactDTO.setEmail3("test_email3@domain1.com");
 		contactDTO.setEmail3Display("test3_email_display_name");
 		// new Date() is the current instant, so the birthday is the moment the example runs, time
 		// of day included.
 		contactDTO.setBirthDay(new Date());
 		
 		contactDTO.setTelMobile("111111111");
 		contactDTO.setTelHome2("222222222");
 		contactDTO.setHomeFax("333333333");
 		contactDTO.setOtherFax("444444444");
 		contactDTO.setWebAddress("web address");
 		
 		ExchangeAddressDTO exchangeAddressDTO = new ExchangeAddressDTO();
 		exchangeAddressDTO.setAddress1("setAddress1");
 		exchangeAddressDTO.setAddress2("setAddress2");
 		exchangeAddressDTO.setCity("setCity");
 		exchangeAddressDTO.setCountryOrRegion("Country");
 		exchangeAddressDTO.setPostcode("42445");
 		exchangeAddressDTO.setProvinceOrState("Prov");
 		exchangeAddressDTO.setStreet("setStreet");	
 		// One ExchangeAddressDTO instance is handed to both the business and the other address
 		// setters; no second address object is built.
 		contactDTO.setBusinessAddress(exchangeAddressDTO);
 		contactDTO.setOtherAddress(exchangeAddressDTO);
 		contactDTO.setMailingAddressIndex(2);
 		
 		contactDTO.setTextDescription("textDescription");
 		//Categories
 		Vector categories = new Vector();
 		// A raw Vector of strings carries the categories. The same two-entry pattern is used for
 		// events and tasks further down.
 		categories.add("cat-1");
 		categories.add("cat-2");
 		contactDTO.setCategories(categories);
 		
 		// The id is the current millisecond count as a string. It is stored in the static field so
 		// deleteContact can target this contact later. It comes from a separate clock reading than
 		// the FileAs text, so the two numbers can differ.
 		contactUniqueId = "" + System.currentTimeMillis();
 		contactDTO.setUniqueIdForUrl(contactUniqueId);
 		System.out.println("Adding contact: " + contactUniqueId);
		eci.addContact(contactDTO);
		System.out.println("look at the contact list to see that the contact is added.");
	}
	
	/**
	 * Loads all contacts without choosing a contacts folder. For each contact whose primary email
	 * equals the fixed address exactly, it appends a marker to the first name, replaces the
	 * categories and saves the contact. Every other contact prints a not-updated line, so 40
	 * contacts with one match print 39 such lines.
	 */
	public static void updateContactExample() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		// The list is fetched once and walked by index; each entry is cast to ExchangeContactDTO.
		ArrayList contacts = eci.getContacts();
		for (int currentContact = 0; currentContact < contacts.size(); currentContact++) {		
 			ExchangeContactDTO contactDTO = (ExchangeContactDTO) contacts.get(currentContact);
 			// The literal is the receiver of equals, so a contact whose email is null simply fails
 			// the test instead of throwing.
 			if ("testUserDefined1@domain1.com".equals(contactDTO.getEmail())){
 				// Each run appends the marker again, so running twice turns Anna into Anna
 				// *changed* *changed*.
 				contactDTO.setFirstName(contactDTO.getFirstName() + " *changed*");
 				//Categories
 				Vector categories = new Vector();
 				categories.add("cat-1");
 				categories.add("cat-2");
 				contactDTO.setCategories(categories);
				eci.updateContact(contactDTO);
 				System.out.println("look at the contact list to see that the contact was updated.");
 			} else {
 				System.out.println("contact was not updated.");
 			}
 		}
	}
	
	/**
	 * Deletes the contact whose id the last add-contact example stored. A failed delete is caught,
	 * printed and swallowed. The throws clause still matters, because connector creation sits
	 * outside the try.
	 */
	public static void deleteContact() throws  ExchangeGeneralException {
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		try {
			// Prints the id about to be deleted; it shows null when no add-contact example ran
			// first in this process.
			System.out.println("Deleting Contact: " + contactUniqueId);
			eci.deleteContact(contactUniqueId);
		} catch (ExchangeGeneralException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints a fixed set of fields for every contact on a connector with FBA and the configured
	 * domain, with a blank line after each contact.
	 */
	public static void printContacts() throws ExchangeGeneralException{
		
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
		// FBA and the domain are set on this connector before getContacts is called.
		eci.setUseFba(true);
 		eci.setDomain(domain);
 		
 		ArrayList contacts = eci.getContacts();
 		for(int i = 0; i < contacts.size(); i++){
 			ExchangeContactDTO contact = (ExchangeContactDTO)contacts.get(i);
 			
 			System.out.println("contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
 			System.out.println("contact.getFileAs(): " + contact.getFileAs());
 			System.out.println("contact.getExchangeId(): " + contact.getUid());
 			System.out.println("contact.getFirstName(): " + contact.getFirstName());
 			System.out.println("contact.getLastName(): " + contact.getLastName());
 			System.out.println("contact.getMiddleName(): " + contact.getMiddleName());
 			System.out.println("contact.getEmail(): " + contact.getEmail());
 			System.out.println("contact.getBirthDay(): " + contact.getBirthDay());
 			System.out.println("contact.getTelMobile(): " + contact.getTelMobile());
 			System.out.println("contact.getTelHome2(): " + contact.getTelHome2());
 			System.out.println("contact.getHomeFax(): " + contact.getHomeFax());
 			System.out.println("contact.getOtherFax(): " + contact.getOtherFax());		

 			System.out.println("contact.getEmailDisplay(): " + contact.getEmailDisplay());		
 			System.out.println("contact.getEmail2Display(): " + contact.getEmail2Display());
 			System.out.println("contact.getEmail3Display(): " + contact.getEmail3Display());	
 			System.out.println("contact.getMailingAddressIndex(): " + contact.getMailingAddressIndex());	
 			System.out.println("contact.getTextDescription(): " + contact.getTextDescription());	
 			System.out.println("contact.getLastModified(): " + contact.getLastModified());	
 			
 			
 			
 			// Only the first category is printed, and only when the category list is non-null.
 			if(contact.getCategories() != null){
 				// print the first Category
 				System.out.println("event "+i+" categories (the first one): " + contact.getCategories().get(0));
 			}
 			
 			System.out.println("");
 		}
	}
	
	/**
	 * Adds a one-hour, high-importance event from 11:00 to 12:00 on a fixed day, with a 15-minute
	 * reminder switched on, a location and two categories. Its millisecond id goes into
	 * eventUniqueId for updateEvent and deleteEvent.
	 */
	public static void addEventExample() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		// HH is the 0 to 23 hour, so 11:00:00 parses as late morning. The default time zone
 		// decides the resulting instant.
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			// Both strings fall on the same day one hour apart, which gives the event its one-hour
			// length.
			startDate = sdf.parse("2008-11-21 11:00:00");
			endDate = sdf.parse("2008-11-21 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		
 		ExchangeEventDTO eventDTO = new ExchangeEventDTO();
 		eventUniqueId = "" + System.currentTimeMillis();
 		eventDTO.setUniqueIdForUrl(eventUniqueId);
 		eventDTO.setSubject("test event");
 		eventDTO.setDescription("my test event");
 		eventDTO.setStartDate(startDate);
 		eventDTO.setEndDate(endDate);
 		
 		eventDTO.setReminderMinutesBeforeStart(15);
 		eventDTO.setReminderIsSet(true);
 		
 		eventDTO.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
 		eventDTO.setLocation("<test> location");
 		
 		//Categories
 		Vector categories = new Vector();
 		categories.add("cat-1");
 		categories.add("cat-2");
 		eventDTO.setCategories(categories);
 		
 		// The id was put on the DTO before the add, so the id stored in eventUniqueId and the one
 		// sent to the server are the same string.
 		eci.addEvent(eventDTO);
		System.out.println("look at: " + startDate  + " events to see that the event was added.");
	}
	
	/**
	 * Adds an event flagged as all day whose start and end both come from the clock at call time.
	 * The generated id is stored on the DTO as both the URL id and the plain id, and also goes
	 * into eventUniqueId.
	 */
	public static void addAllDayEvent() throws ExchangeGeneralException {
		System.out.println("============ addEventAllDayExample start =============");
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		Date now = new Date();
		// Two separate new Date() calls mean the end equals the start or trails it by a
		// millisecond or so.
		Date now2 = new Date();
 		
 		ExchangeEventDTO eventDTO = new ExchangeEventDTO();
 		eventUniqueId = "" + System.currentTimeMillis();
 		eventDTO.setUniqueIdForUrl(eventUniqueId);
 		eventDTO.setSubject("test all day event");
 		eventDTO.setDescription("my allday test event");
 		eventDTO.setStartDate(now);
 		eventDTO.setEndDate(now2);
 		
 		eventDTO.setIsAllDayEvent(true);
 		
 		// The same string goes into setId and setUniqueIdForUrl, so both hold, for example, the
 		// same 13-digit millisecond count.
 		eventDTO.setId(eventUniqueId);
 		
 		eci.addEvent(eventDTO);
		System.out.println("look at the todays events to see that the event was added.");
		System.out.println("============ addEventAllDayExample end =============");
	}
			
	/**
	 * Sends an update built from a fresh DTO that carries only the stored eventUniqueId, a new
	 * subject and description, a 30-minute reminder and two categories. Nothing is read from the
	 * server first. An add-event example must have run earlier in the same process, because
	 * eventUniqueId starts as null.
	 */
	public static void updateEvent() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		ExchangeEventDTO eventDTO = new ExchangeEventDTO();
 		// Only this id ties the new DTO to an existing event. Every field not set below stays at
 		// the DTO's own initial value in what is sent.
 		eventDTO.setUniqueIdForUrl(eventUniqueId);
 		eventDTO.setDescription("my event2");
 		eventDTO.setSubject("sample test2 updated");
 		//Categories
 		Vector categories = new Vector();
 		categories.add("cat-1");
 		categories.add("cat-2");
 		eventDTO.setReminderIsSet(true);
 		eventDTO.setReminderMinutesBeforeStart(30);
 		eventDTO.setCategories(categories);
 		
 		// The DTO's toString output is printed before the call, so the log shows what was passed
 		// to updateEvent.
 		System.out.println("updating event: " + eventDTO);
 		eci.updateEvent(eventDTO);

	}
	
	/**
	 * Deletes the event whose id the last add-event example stored. A failed delete is printed
	 * inside the method, so once the connector exists both banners always print.
	 */
	public static void deleteEvent() throws ExchangeGeneralException {
		System.out.println("============= delete event example start. =========================" );
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		try {
			eci.deleteEvent(eventUniqueId);
			// Runs only when deleteEvent returns normally, so this line confirms that the call
			// completed.
			System.out.println("event (eventUniqueId): " + eventUniqueId + " deleted." );
		} catch (ExchangeGeneralException e) {
			e.printStackTrace();
		}
		System.out.println("============= delete event example end. =========================" );
	}
		
	/**
	 * Fetches events in a fixed two-day window with 5 passed as the limit argument, prints each
	 * one, and tries to delete only the first. A failed delete is printed and the loop goes on to
	 * the remaining events.
	 */
	public static void printAndDeleteEvents() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			// The day is written with a single digit. SimpleDateFormat accepts that for dd when
			// parsing, so the string becomes the 5th.
			startDate = sdf.parse("2006-12-5 21:00:00");
			endDate = sdf.parse("2006-12-7 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		int limit = 5;
 		
 		// The three-argument overload takes the limit value after the two dates.
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		for(int i = 0; i < events.size(); i++){
 			
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 			System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
 			System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
 			try{
	 			// Only index 0 is deleted, so a window holding three events prints all three and
	 			// makes one delete attempt.
	 			if(i == 0){
	 				System.out.println("trying to delete event: " + ((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
	 				//Important: delete uses the UniqueIdForUrl property of the EventDTO
	 				eci.deleteEvent(((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
	 			}
 			} catch (ExchangeGeneralException e){
 				e.printStackTrace();
 			}
 		}
	}

	
	/**
	 * Fetches events in a fixed window through an EventSearchCriteria built from three .*
	 * patterns, the normal-importance constant and -1, then prints subject, location, dates, id
	 * and description. An InvalidSearchCriteriaException is printed, and the end banner is then
	 * skipped because it sits inside the try.
	 */
	public static void printFilteredEvents() throws ExchangeGeneralException{
		System.out.println("====== getEventsFilteredExample start ==========");
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-12-28 08:00:00");
			endDate = sdf.parse("2008-12-29 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
		 try {
			 // Read as a regular expression, .* matches any text, so the three patterns exclude
			 // nothing; only the last two arguments can narrow the result.
			 ArrayList events = eci.getEvents(startDate, endDate, new EventSearchCriteria(".*" , ".*", ".*", ExchangeEventDTO.IMPORTANCE_NORMAL, -1));
			for(int i = 0; i < events.size(); i++){
				System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
				System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
				System.out.println("event " + i + " StartDate: " + ((ExchangeEventDTO)events.get(i)).getStartDate());
				System.out.println("event " + i + " EndDate: " + ((ExchangeEventDTO)events.get(i)).getEndDate());
				System.out.println("event " + i + " exchange id: " + ((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
				System.out.println("event " + i + " description: " + ((ExchangeEventDTO)events.get(i)).getDescription());
			}
			System.out.println("====== getEventsFilteredExample end ==========");
		} catch (InvalidSearchCriteriaException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the domain, FBA and the calendar folder name Agenda on the connector, then fetches
	 * events in a fixed four-day window without a limit argument. For each event it prints ids,
	 * flags, dates, reminder, recurrence, organizer, priority, importance and sensitivity, plus
	 * the first category and every attendee in the To list.
	 */
	public static void printCalendarEvents() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 			
 		eci.setDomain(domain);
 		eci.setUseFba(true);
 		// The folder name is applied to this connector before the getEvents call below.
 		eci.setCalendarFolderName("Agenda");
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
 			startDate = sdf.parse("2009-02-04 06:00:00");
			endDate = sdf.parse("2009-02-07 23:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		// This overload takes only the two dates.
 		ArrayList events = eci.getEvents(startDate, endDate);
 		for(int i = 0; i < events.size(); i++){
 			System.out.println("event " + i + " getUniqueIdForUrl: " + ((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
 			System.out.println("event " + i + " uid: " + ((ExchangeEventDTO)events.get(i)).getUid());
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 			System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
 			System.out.println("event " + i + " busy status: " + ((ExchangeEventDTO)events.get(i)).getBusyStatus());
 			System.out.println("event " + i + " all day event: " + ((ExchangeEventDTO)events.get(i)).getIsAllDayEvent());
 			System.out.println("event " + i + " StartDate: " + ((ExchangeEventDTO)events.get(i)).getStartDate());
 			System.out.println("event " + i + " EndDate: " + ((ExchangeEventDTO)events.get(i)).getEndDate());
 			System.out.println("event " + i + " ReminderMinutesBeforeStart: " + ((ExchangeEventDTO)events.get(i)).getReminderMinutesBeforeStart());
 			System.out.println("event " + i + " isReminderIsSet: " + ((ExchangeEventDTO)events.get(i)).isReminderIsSet());
 			System.out.println("event " + i + " Is Recurrent event: " + ((ExchangeEventDTO)events.get(i)).getIsRecurrent());
 			System.out.println("event " + i + " isRecurrenceMasterRecord: " + ((ExchangeEventDTO)events.get(i)).isRecurrenceMasterRecord());
 			System.out.println("event Organizer: " + ((ExchangeEventDTO)events.get(i)).getOrganizer());
 			System.out.println("event " + i + " priority: " + ((ExchangeEventDTO)events.get(i)).getPriority());
 			System.out.println("event " + i + " importance: " + ((ExchangeEventDTO)events.get(i)).getImportance());
 			System.out.println("event " + i + " sensitivity: " + ((ExchangeEventDTO)events.get(i)).getSensitivity());
 			// The category line and the attendee block each check their list for null first, so an
 			// event without categories or attendees prints neither.
 			if(((ExchangeEventDTO)events.get(i)).getCategories() != null){
 				// print the first Category
 				System.out.println("event "+i+" categories (the first one): " + ((ExchangeEventDTO)events.get(i)).getCategories().get(0));
 			}
 			if(((ExchangeEventDTO)events.get(i)).getTo() != null){
 				System.out.println("event "+i+" number of attendees: " + ((ExchangeEventDTO)events.get(i)).getTo().size());
 				// For each attendee the entry is fetched from the event again and cast. Display
 				// name and address, the type, and the combined display-and-email string are
 				// printed on three lines.
 				for(int j=0; j<((ExchangeEventDTO)events.get(i)).getTo().size(); j++){
 					System.out.println("attendee " + j + ":" + ((ExchangeEventAttendeeDTO)((ExchangeEventDTO)events.get(i)).getTo().get(j)).getDisplayName() + " " + ((ExchangeEventAttendeeDTO)((ExchangeEventDTO)events.get(i)).getTo().get(j)).getEmailAddr());
 					System.out.println("attendee " + j + " type (ATTENDEE_TYPE_REQUIRED=1, ATTENDEE_TYPE_=3)" + j + ":" + ((ExchangeEventAttendeeDTO)((ExchangeEventDTO)events.get(i)).getTo().get(j)).getType());
 					System.out.println("attendee " + j + ":" + ((ExchangeEventAttendeeDTO)((ExchangeEventDTO)events.get(i)).getTo().get(j)).getDisplayNameAndEmailStr());
 				}
 			}
 			System.out.println("");
 		}
	}
	
	/**
	 * Prints summary fields for events in one day's 06:00 to 21:00 window, with 5 passed as the
	 * limit argument. The importance label reads the values 0, 1 and 2 as low, normal and high.
	 */
	public static void printEventsByDate() throws ExchangeGeneralException{
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci =  ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 			
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-02-07 06:00:00");
			endDate = sdf.parse("2008-02-07 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		int limit = 5;
 		
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		for(int i = 0; i < events.size(); i++){
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 			System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
 			System.out.println("event " + i + " StartDate: " + ((ExchangeEventDTO)events.get(i)).getStartDate());
 			System.out.println("event " + i + " EndDate: " + ((ExchangeEventDTO)events.get(i)).getEndDate());
 			System.out.println("event " + i + " isAllDay: " + ((ExchangeEventDTO)events.get(i)).getIsAllDayEvent());
 			System.out.println("event " + i + " priority: " + ((ExchangeEventDTO)events.get(i)).getPriority());
 			System.out.println("event " + i + " getUniqueIdForUrl: " + ((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
 			System.out.println("event " + i + " importance (0-> low, 1-> normal, 2->high): " + ((ExchangeEventDTO)events.get(i)).getImportance());
 		}
	}
	
	/**
	 * Sets the domain and FBA, then calls authenticate directly. It declares HttpException
	 * alongside ExchangeGeneralException, so either can reach the caller. The confirmation prints
	 * only when authenticate returns.
	 */
	public static void authenticate() throws ExchangeGeneralException, HttpException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		// create exchange connector without a password:
 		eci = ecf.createExchangeConnector(exchangeHost, userName, "", exchangeVersion, useSsl, mailboxName);
 		eci.setDomain(domain);
 		eci.setUseFba(true);
 		// authenticate is called only after the domain and FBA setting are in place on this
 		// connector.
 		eci.authenticate();
 		System.out.println("authenticated.");
	}
	
	/**
	 * The example main runs. It turns NTLM off on a connector with the configured domain, then
	 * fetches emails with a fixed start date, two nulls and 10 as arguments. For each email it
	 * prints id, subject, body, received date, addresses, read flag, Cc and Bcc.
	 */
	public static void printEmails() throws ExchangeGeneralException {
		System.out.println("============== getEmailsExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		// The domain is set and NTLM switched off before getEmails is called.
 		eci.setDomain(domain);
 		eci.setUseNTLMAuthentication(false);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2011-03-08 08:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		ArrayList emailsArrayList = null;
		
 		emailsArrayList = eci.getEmails(startDate, null, null, 10);
 		
 		
 		// The size is printed before the loop, so an empty result still shows size 0 between the
 		// two banners.
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 			
 			System.out.println("email1.getUniqueIdForUrl(): " + email1.getUniqueIdForUrl());
 			System.out.println("email1.getSubject(): " + email1.getSubject());
 			System.out.println("email1.getBody(): " + email1.getBody());
 			System.out.println("email1.getDateReceived(): " + email1.getDateReceived());
 			System.out.println("email1.getTo(): " + email1.getTo());
 			System.out.println("email1.getFrom(): " + email1.getFrom());		
 			System.out.println("email1.isRead: " + email1.isRead());	
 			System.out.println("email1.getCc: " + email1.getCc());	
 			System.out.println("email1.getBcc: " + email1.getBcc());	
 			System.out.println("");
 		}
 		System.out.println("============== getEmailsExample() end ============");
	}
	
	/**
	 * Reads from the folder name Sent%20Items, where %20 is the percent-encoded space, and also
	 * prints the HTML body.
	 */
	public static void printSentItems() throws ExchangeGeneralException {
 		System.out.println("============= getEmailsSentItemsExample start ================");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci =ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		// The folder name is passed already URL-encoded, as with every folder name in this class.
 		eci.setEmailFolderName("Sent%20Items");
 		
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2007-01-25 06:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		ArrayList emailsArrayList = null;
		
 		emailsArrayList = eci.getEmails(startDate, null, null, 10);
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		// The end banner sits inside this size check, so an empty result prints only the start
 		// banner and the size.
 		if(emailsArrayList.size() > 0){
 			for(int i=0; i < emailsArrayList.size(); i++){
 				ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 				
 				System.out.println("email1 email1.getSubject(): " + email1.getSubject());
 				System.out.println("email1.getBody(): " + email1.getBody());
 				System.out.println("email1.getHtmlBody(): " + email1.getHtmlBody());
 				System.out.println("email1.getDateReceived(): " + email1.getDateReceived());
 				System.out.println("email1.getTo(): " + email1.getTo());
 				System.out.println("email1.getFrom(): " + email1.getFrom());		
 				System.out.println("email1.isRead: " + email1.isRead());	
 				System.out.println("email1.getCc: " + email1.getCc());	
 				System.out.println("email1.getBcc: " + email1.getBcc());	
 				System.out.println("");
 			}
 			
 			System.out.println("============= getEmailsSentItemsExample end ================");
 		}
	}
		
	/**
	 * Prints at most the first ten tasks from a connector with FBA and the configured domain, or a
	 * notice when there are none.
	 */
	public static void printTasks() throws ExchangeGeneralException {

		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		eci.setUseFba(true);
 		eci.setDomain(domain);
 		
 		ArrayList tasks = eci.getTasks();
 		int amount = 0;
 		
 		if(tasks.size() > 0){	
 			
 			// amount becomes the smaller of the task count and 10. For example, 3 tasks give 3 and
 			// 25 tasks give 10; exactly 10 tasks take the else branch and also give 10.
 			if(tasks.size() < 10){
 				amount = tasks.size();
 			}
 			else{
 				amount = 10;
 			}
 			for(int i=0; i < amount; i++){
 				ExchangeTaskDTO task = (ExchangeTaskDTO) tasks.get(i);
 				System.out.println("============ task "+i+" start =============================");
 				System.out.println("task.subject(): " + task.getSubject());
 				System.out.println("task.isComplete(): " + task.isCompleted());
 				System.out.println("task.getDueDate(): " + task.getDueDate());
 				System.out.println("task.getPercentComplete(): " + task.getPercentComplete());
 				System.out.println("task.getPriority(): " + task.getPriority());
 				System.out.println("task.getFrom(): " + task.getFrom());
 				System.out.println("task.getCreationDate(): " + task.getCreationDate());
 				System.out.println("task.getLastModifiedDate(): " + task.getLastModifiedDate());
 				System.out.println("task.getStatus(): " + task.getStatus());
 				
 				if(task.getCategories() != null){
     				// print the first Category
     				System.out.println("task "+i+" categories (the first one): " + task.getCategories().get(0));
     			}
 					
 				System.out.println("task.getUniqueIdForUrl(): " + task.getUniqueIdForUrl());
 				System.out.println("============ task "+i+" end =============================");
 			}
 				
 		}
 		else{
 			System.out.println("you dont have tasks.");
 		}
	}
	
	/**
	 * Creates an open task with subject, description, string-valued priority, status and percent
	 * complete, a start date, a due date and two categories. It then stores the id read back from
	 * the DTO in taskUniqueId.
	 */
	public static void addTask() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		String subject = "test task2";
 		String description = "test desc2";
 		// Priority, status and percent complete are strings, not numbers, so each is passed as the
 		// text 0.
 		String priority =  "0";
 		boolean isCompleted = false;
 		String status =  "0";
 		String percentComplete =  "0";
 		
 		ExchangeTaskDTO task = new ExchangeTaskDTO();
 		task.setSubject(subject);
 		task.setDescription(description);
 		task.setPriority(priority);
 		task.setIsCompleted(isCompleted);
 		task.setPercentComplete(percentComplete);
 		task.setStatus(status);
 		
 		// One formatter parses both dates. The due time falls two days and five hours after the
 		// start time.
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date dueDate = null;
 		try {
 			dueDate = sdf.parse("2008-10-24 18:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		task.setDueDate(dueDate);
 		
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2008-10-22 13:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		task.setStartDate(startDate);
 		//Categories
 		Vector categories = new Vector();
 		categories.add("cat-1");
 		categories.add("cat-2");
 		task.setCategories(categories);
 		
 		eci.addTask(task);
 		// This method never set an id on the DTO, so the value is whatever the DTO holds once
 		// addTask has returned.
 		taskUniqueId = task.getUniqueIdForUrl();
 		System.out.println("task: " + taskUniqueId + " created.");
	}
	
	/**
	 * Same task setup as addTask, but the connector logs in as test2 on the test2 mailbox with the
	 * shared password. It also sets assignee addresses and the send flag before adding. Its id
	 * overwrites taskUniqueId, so a later updateTaskByUid or deleteTask reads this task's id.
	 */
	public static void addTaskWithAssignees() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
	
 		eci = ecf.createExchangeConnector(exchangeHost, "test2", password, exchangeVersion, useSsl, "test2");
		
 		String subject = "test task2";
 		String description = "test description2";
 		String priority =  "0";
 		boolean isCompleted = false;
 		String status =  "0";
 		String percentComplete =  "0";
 		
 		ExchangeTaskDTO task = new ExchangeTaskDTO();
 		task.setSubject(subject);
 		task.setDescription(description);
 		task.setPriority(priority);
 		task.setIsCompleted(isCompleted);
 		task.setPercentComplete(percentComplete);
 		task.setStatus(status);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date dueDate = null;
 		try {
 			dueDate = sdf.parse("2008-12-24 18:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		task.setDueDate(dueDate);
 		
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2008-10-22 13:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		task.setStartDate(startDate);
 		//Categories
 		Vector categories = new Vector();
 		categories.add("cat-1");
 		categories.add("cat-2");
 		task.setCategories(categories);
 		
 		//Delegates
 		String[] assignEmails = new String []{"test1@domain1.com", "test1@domain1.com"};
 		// setAssignEmails takes a plain String array.
 		task.setAssignEmails(assignEmails);
 		
 		// The send flag and the assignee list are both on the DTO before addTask is called.
 		task.setSendTask(true);
 		
 		eci.addTask(task);
 		taskUniqueId = task.getUniqueIdForUrl();
 		System.out.println("task: " + taskUniqueId + " created.");
	}
	
	/**
	 * Loads all tasks, takes the first one and prints it. It then replaces subject, description,
	 * priority, completion, percent, status and both dates, and saves the task. With no tasks it
	 * only prints a notice.
	 */
	public static void updateTask() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		ArrayList tasks = eci.getTasks();
 		
 		if(tasks.size() > 0){	
 			//update the fist task in the TasksArryaList
 			ExchangeTaskDTO task = (ExchangeTaskDTO) tasks.get(0);
 			System.out.println("task.subject(): " + task.getSubject());
 			System.out.println("task.isComplete(): " + task.isCompleted());
 			System.out.println("task.getDueDate(): " + task.getDueDate());
 			System.out.println("task.getStartDate(): " + task.getStartDate());
 			System.out.println("task.getPercentComplete(): " + task.getPercentComplete());
 			System.out.println("task.getPriority(): " + task.getPriority());
 			System.out.println("task.getStatus(): " + task.getStatus());
 			System.out.println("task.getUniqueIdForUrl(): " + task.getUniqueIdForUrl());
 			
 			// The old subject gets a trailing u, so each run lengthens it: Report becomes Report
 			// u, then Report u u.
 			String subject = task.getSubject();
 	 		subject += " u";
 			task.setSubject(subject);
 	 		
 	 		String description = "bla bla";
 	 		task.setDescription(description);
 	 		
 	 		String priority =  "2";
 	 		task.setPriority(priority);
 	 		
 	 		boolean isCompleted = true;
 	 		task.setIsCompleted(isCompleted);
 	 		
 	 		String percentComplete =  "1";
 	 		task.setPercentComplete(percentComplete);
 	 		
 	 		String status =  "2";
 	 		task.setStatus(status);
 	 		
 	 	 	// Fixed dates replace whatever the task had; the start is three days and five hours
 	 	 	// before the due time.
 	 	 	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 	 		Date dueDate = null;
 	 		try {
 	 			dueDate = sdf.parse("2007-01-16 18:00:00");
 			} catch (ParseException e) {
 				e.printStackTrace();
 			}
 	 		task.setDueDate(dueDate);
 	 		
 	 		Date startDate = null;
 	 		try {
 				startDate = sdf.parse("2007-01-13 13:00:00");
 			} catch (ParseException e) {
 				e.printStackTrace();
 			}
 	 		task.setStartDate(startDate);
 	 		eci.updateTask(task);
 	 		System.out.println("task: " + task.getUniqueIdForUrl() + " updated.");
 		}
 		else{
 			System.out.println("you dont have tasks.");
 		}
	}
	
	/**
	 * Updates the task in taskUniqueId from a bare DTO that carries only that id, a new subject
	 * and status 2, without fetching the task first. It must follow addTask or
	 * addTaskWithAssignees in the same run.
	 */
	public static void updateTaskByUid() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		ExchangeTaskDTO task = new ExchangeTaskDTO();
 		// The id is the only link between this new DTO and a stored task.
 		task.setUniqueIdForUrl(taskUniqueId);
 		task.setSubject("subject updated");
 		task.setStatus("2");
 		eci.updateTask(task);
 		System.out.println("task: " + task.getUniqueIdForUrl() + " updated.");
	}
	
	/**
	 * Lists the public contacts with URL id, first and last name and email, each preceded by an
	 * empty line.
	 */
	public static void printPublicContacts() throws ExchangeGeneralException{
 		System.out.println("========================= getPublicContactsExample ===================");
 		
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
		ArrayList contacts = eci.getPublicContacts();
		for(int i=0; i<contacts.size(); i++){
			ExchangeContactDTO contact = (ExchangeContactDTO)contacts.get(i);
			System.out.println();
			System.out.println("contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
			System.out.println("contact.getFirstName(): " + contact.getFirstName());
			System.out.println("contact.getLastName(): " + contact.getLastName());
			System.out.println("contact.getEmail() "  + contact.getEmail());
			
		}
	}
	
	/**
	 * Adds a minimal contact with names, an email and a millisecond id through addPublicContact.
	 */
	public static void addPublicContact() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		ExchangeContactDTO contactDTO = new ExchangeContactDTO();
 		contactDTO.setFirstName("first1");
 		contactDTO.setLastName("last1");
 		contactDTO.setEmail("contact1@mail.example");
 		
 		// Overwrites contactUniqueId, so a later deleteContact call passes this public contact's
 		// id.
 		contactUniqueId = "" + System.currentTimeMillis();
 		contactDTO.setUniqueIdForUrl(contactUniqueId);
 		System.out.println("Adding contact: " + contactUniqueId);
		eci.addPublicContact(contactDTO);
		System.out.println("look at the contact list to see that the contact is added.");
	}
	
	/**
	 * For each public contact whose email equals the fixed address exactly, appends a marker to
	 * the first name and saves it with updatePublicContact. Unlike updateContactExample it prints
	 * nothing per contact, and it prints the closing hint once even when nothing matched.
	 */
	public static void updatePublicContacts() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		ArrayList contacts = eci.getPublicContacts();
		for (int currentContact = 0; currentContact < contacts.size(); currentContact++) {		
 			ExchangeContactDTO contactDTO = (ExchangeContactDTO) contacts.get(currentContact);
 			// A literal receiver keeps a null email from throwing here.
 			if ("a@a.com".equals(contactDTO.getEmail())){
 				contactDTO.setFirstName(contactDTO.getFirstName() + " *changed*");
				eci.updatePublicContact(contactDTO);
 			}
 		}
		System.out.println("look at the contact list to see that the contact was updated.");
	}
		
	/**
	 * Same flow as printFilteredEvents, but with an OREventSearchCriteria of three .*test.*
	 * patterns and -1 for the last two arguments. It prints only subject, location and
	 * description.
	 */
	public static void printOrFilteredEvents() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2007-02-01 08:00:00");
			endDate = sdf.parse("2007-02-01 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
		 try {
			 // Read as a regular expression, .*test.* matches any text that contains test
			 // somewhere, such as my test event. All three patterns go to the OR criteria class.
			 ArrayList events = eci.getEvents(startDate, endDate, new OREventSearchCriteria(".*test.*" , ".*test.*", ".*test.*", -1, -1));
			for(int i = 0; i < events.size(); i++){
				System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
				System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
				System.out.println("event " + i + " description: " + ((ExchangeEventDTO)events.get(i)).getDescription());
			}
		} catch (InvalidSearchCriteriaException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Authenticates explicitly, fetches events over a three-week window with 100 as the limit
	 * argument, and deletes the first event returned. An empty result does nothing. Unlike
	 * printAndDeleteEvents, the delete is not wrapped, so its failure reaches the caller.
	 */
	public static void deleteFirstEvent() throws ExchangeGeneralException, HttpException{
		
		System.out.println("deleting the first event");
		

		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		//authenticate the base url
 		eci.authenticate();
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2007-01-24 21:00:00");
			endDate = sdf.parse("2007-02-14 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		int limit = 100;
 		
 		// The limit of 100 is passed as the third argument.
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		// Only index 0 is touched, and only when the list has at least one entry.
 		if(events.size()>0){
 			System.out.println("Trying to Delete the first event" +
 					"event 0 subject: " + ((ExchangeEventDTO)events.get(0)).getSubject() + "event 0 subject: " + ((ExchangeEventDTO)events.get(0)).getUniqueIdForUrl());
			eci.deleteEvent(((ExchangeEventDTO)events.get(0)).getUniqueIdForUrl());
 		}
	}
	
	/**
	 * Sets the calendar folder to a percent-encoded name, passed exactly as written, then prints
	 * subject, location and the all-day and recurrence flags of events in one day's window, with
	 * 100 as the limit argument.
	 */
	public static void printCalendarEventsInFolder() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);	
 		
 		// The name is already percent-encoded and is handed over unchanged.
 		eci.setCalendarFolderName("%D7%A4%D7%92%D7%99%D7%A9%D7%95%D7%AA");
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2007-06-07 06:00:00");
			endDate = sdf.parse("2007-06-07 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		int limit = 100;
 		
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		for(int i = 0; i < events.size(); i++){
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 			System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
 			System.out.println("event " + i + " all day event: " + ((ExchangeEventDTO)events.get(i)).getIsAllDayEvent());
 			System.out.println("event " + i + " Is Recurrent event: " + ((ExchangeEventDTO)events.get(i)).getIsRecurrent());
 		}
	}
	
	/**
	 * Opens the mailbox named public with its own version argument instead of exchangeVersion. It
	 * selects a nested calendar path and prints events in one day's window, with 100 as the limit
	 * argument.
	 */
	public static void printPublicCalendarEvents() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		String publicMailbox = "public";
 		
 		// The public connector ignores mailboxName and exchangeVersion; the host, credentials and
 		// SSL flag still come from the static fields.
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, "", useSsl, publicMailbox);	

 		// The slash separates the nested folder from its parent, and %20 stands for each space.
 		eci.setCalendarFolderName("public%20events/nested%20events");

 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2007-06-07 06:00:00");
			endDate = sdf.parse("2007-06-07 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		int limit = 100;
 		
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		for(int i = 0; i < events.size(); i++){
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 			System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
 			System.out.println("event " + i + " all day event: " + ((ExchangeEventDTO)events.get(i)).getIsAllDayEvent());
 			System.out.println("event " + i + " Is Recurrent event: " + ((ExchangeEventDTO)events.get(i)).getIsRecurrent());
 		}
	}
	
	/**
	 * Fetches one event by a fixed URL id and prints subject, organizer, location, the all-day and
	 * recurrence flags, and the reminder settings from the returned DTO.
	 */
	public static void getEventByUniqueId() throws ExchangeGeneralException {
		System.out.println("=========== getEventByUniqueIdForUrlExample start ===================");
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		ExchangeEventDTO eventDto = null;
 		
 		String eventId = "1208264054743";
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);	
 		
 		System.out.println("getting event by eventUniquIdForUrl: " + eventId);
 		// The id is the string form of a millisecond count, the same kind of value the add
 		// examples generate.
 		eventDto = eci.getEventByUniqueIdForURL(eventId);
 		System.out.println("event subject: " + eventDto.getSubject());
 		System.out.println("event Organizer: " + eventDto.getOrganizer());
 		System.out.println("event location: " + eventDto.getLocation());
 		System.out.println("event all day event: " + eventDto.getIsAllDayEvent());
 		System.out.println("event Is Recurrent event: " + eventDto.getIsRecurrent());
 		System.out.println("event ReminderMinutesBeforeStart: " + eventDto.getReminderMinutesBeforeStart());
 		System.out.println("event isReminderIsSet: " + eventDto.isReminderIsSet());
 		
 		System.out.println("=========== getEventByUniqueIdForUrlExample end ====================");
	}
	
	/**
	 * Fetches events in a fixed window with 5 as the limit argument. For each event whose subject
	 * exactly equals the fixed subject, it appends updated to the description and saves it. For
	 * example, a matching event described as Weekly sync ends up as Weekly sync updated.
	 */
	public static void updateEventsMatchingSubject() throws ExchangeGeneralException {
 		System.out.println("======================= getEventAndUpdateIt start =================");
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		ExchangeEventDTO eventDTO = null;
 		String subjectToUpdate = "outlook";
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-10-20 06:00:00");
			endDate = sdf.parse("2008-10-23 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		int limit = 5;
 		
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		for(int i = 0; i < events.size(); i++){
 			eventDTO = (ExchangeEventDTO) events.get(i); 
 			// Equality is exact and case-sensitive, so a subject with different case or extra
 			// words does not match.
 			if(eventDTO.getSubject().equals(subjectToUpdate)) {
 				// newDescription is used only for the log line; setDescription rebuilds the same
 				// string from the still unchanged description.
 				String newDescription = eventDTO.getDescription() + " updated";
 				System.out.println("event id: " + eventDTO.getUniqueIdForUrl() + " subject: " + eventDTO.getSubject() + " found, updeting desctiption: " + eventDTO.getDescription() + " to new description: " + newDescription);
 				eventDTO.setDescription(eventDTO.getDescription() + " updated");
 				//update event
 				eci.updateEvent(eventDTO);
 			}
 		}
 		System.out.println("======================= getEventAndUpdateIt end =================");
	}
	
	/**
	 * Forces SSL on regardless of useSsl, enables FBA with the configured domain, and fetches
	 * emails with null first arguments and 10. It prints headers for each email. Only the email at
	 * index 1 gets its text body printed; the others report whether an HTML body or a text body is
	 * present, checking HTML first.
	 */
	public static void printEmailsWithFba() throws ExchangeGeneralException {
		System.out.println("============== getEmailsWithFBAExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		// true is passed literally, so the SSL answer given to main has no effect on this example.
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, true, mailboxName);
 		
 		
 		eci.setDomain(domain);
 		eci.setUseFba(true);
 		ArrayList emailsArrayList = null;
		
 		emailsArrayList = eci.getEmails(null, null, null, 10);
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		if(emailsArrayList.size() > 0){
 			// i <= size - 1 covers the same indices as i < size. The size check above keeps the
 			// loop from running on an empty list.
 			for(int i=0; i<= emailsArrayList.size()-1; i++){
 				System.out.println("email " + i + " information: ");
 				ExchangeEmailDTO email = (ExchangeEmailDTO) emailsArrayList.get(i);
 				
 				System.out.println("email.getUniqueIdForUrl(): " + email.getUniqueIdForUrl());
 				System.out.println("email.getDateReceived(): " + email.getDateReceived());
 				System.out.println("email.getSubject(): " + email.getSubject());	
 				System.out.println("email.getFromEmailName(): " + email.getFromEmailName());
 				// The first recipient name is printed only when the array is non-null and has at
 				// least one entry.
 				if(email.getToEmailNames() != null && email.getToEmailNames().length > 0) System.out.println("email.getToEmailNames()[0]: " + email.getToEmailNames()[0]);	
 				
 				// For example, with three emails, indexes 0 and 2 get a body-type hint and index 1
 				// gets its body between separator lines.
 				if(i==1){
 					System.out.println("======================================================");
 					System.out.println("email.getBody(): " + email.getBody());
 					System.out.println("======================================================");
 				}
 				else if(email.getHtmlBody() != null)
 					System.out.println("----------the email is mimeOLE, use getHtmlBody() to get the body (as html)");
 				else if(email.getBody() != null)
 					System.out.println("----------Text Body, use email.getBody() to get the body");

 			}
 		}
 		System.out.println("============== getEmailsWithFBAExample() end ============");
	}
	
	/**
	 * Sets the deleted-items folder name and fetches emails with null filters and 10. It finds the
	 * first email whose subject is exactly jectest and deletes it by its URL id.
	 */
	public static void deleteEmailBySubjectUid() throws ExchangeGeneralException {
		System.out.println("============== deleteEmailExample() start ===========");
		System.out.println("Going to delete an email with subject jectest make sure you have one in your inbox");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		// The folder name is set before any email is fetched or deleted on this connector.
 		eci.setDeletedFolderName("Deleted%20Items");
 		
 		/**
 		 * just get emails to look for one with subject 'jectest'
 		 */
 		ArrayList emailsArrayList = null;
 		emailsArrayList = eci.getEmails(null, null, null, 10);
 		
 		
 		ExchangeEmailDTO email = null;
 		// The loop stops at the first match. When nothing matches, email still holds the last
 		// entry of the list, which is why the subject is tested again below.
 		for(int i=0; i < emailsArrayList.size(); i++){
 			email = (ExchangeEmailDTO) emailsArrayList.get(i); 
 			if("jectest".equals(email.getSubject())){
 				break;
 			}
 		}
 		
 		// email is null only when the list was empty. For example, subjects hello, jectest, bye
 		// stop at jectest and delete it; subjects hello, bye leave bye in email, fail the check
 		// and print the not-found line.
 		if(email != null){
	 		if(!"jectest".equals(email.getSubject())){
	 			System.out.println("didnt find email with subject jectest");
	 		} else {
	 			eci.deleteEmail(email.getUniqueIdForUrl());
	 		}
 		}
		System.out.println("============== deleteEmailExample() end ============");
	}
	
	/**
	 * Same flow as deleteEmailBySubjectUid, but the loop calls equals on the subject itself, and
	 * the check after the loop asks only whether the subject contains jectest.
	 */
	public static void deleteEmailBySubjectField() throws ExchangeGeneralException {
		System.out.println("============== deleteEmailExample() start ===========");
		System.out.println("Going to delete an email with subject jectest make sure you have one in your inbox");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		eci.setDeletedFolderName("Deleted%20Items");
 		
 		/**
 		 * just get emails to look for one with subject 'jectest'
 		 */
 		ArrayList emailsArrayList = null;
 		emailsArrayList = eci.getEmails(null, null, null, 10);
 		
 		
 		ExchangeEmailDTO email = null;
 		for(int i=0; i < emailsArrayList.size(); i++){
 			email = (ExchangeEmailDTO) emailsArrayList.get(i); 
 			// Here the subject is the receiver, unlike the literal-first test in
 			// deleteEmailBySubjectUid.
 			if(email.getSubject().equals("jectest")){
 				break;
 			}
 		}
 		
 		if(email != null){
	 		// indexOf tests containment. If no exact match was found but the last email's subject
	 		// contains jectest, for example re: jectest, the check passes and that email is
	 		// deleted.
	 		if(email.getSubject().indexOf("jectest") < 0){
	 			System.out.println("didnt find email with subject jectest");
	 		} else {
	 			eci.deleteEmail(email.getUniqueIdForUrl());
	 		}
 		}
		System.out.println("============== deleteEmailExample() end ============");
	}
	
	/**
	 * Deletes the email whose id createEmailInDrafts stored, with the drafts folder name set as in
	 * that method. Without an earlier createEmailInDrafts in this run the id is null.
	 */
	public static void deleteDraftEmail() throws ExchangeGeneralException {
		
		System.out.println("============== deleteEmailExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		// The folder name matches the one createEmailInDrafts sets.
 		eci.setEmailFolderName("drafts");
 		String uid2Remove = draftEmailUniqueId;
 		eci.deleteEmail(uid2Remove);
 		
		System.out.println("============== deleteEmailExample() end ============");
	}
	
	/**
	 * Requests availability data for testEmailAddress between 08:00 and 21:00 on a fixed day and
	 * prints the scheduling data string. The address is passed inside an attendee DTO, with 30 as
	 * the third argument.
	 */
	public static void printUserAvailability() throws ExchangeGeneralException {
 		System.out.println("======================= getUserAvalabilityExample start =================");

		String userEmailAddress = testEmailAddress;
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
		
 		System.out.println("");
		System.out.println("Email Address:" + userEmailAddress);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-07-20 08:00:00");
			endDate = sdf.parse("2008-07-20 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting user availability from startDate: " + startDate + " to endDate: " + endDate);
		ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
		attendee.setEmailAddr(userEmailAddress);
		
		// The attendee carries only an email address; no type or display name is set.
		UserAvailabilityData userAvailabilityData = eci.getUserAvailabilityData(startDate, endDate, 30, attendee);
		System.out.println("userAvailabilityData.getSchedulingDataStr(): " + userAvailabilityData.getSchedulingDataStr());
		
		System.out.println("======================= getUserAvalabilityExample end =================");
	}
	
	/**
	 * Builds an event that starts and ends at the current instant, with a sender, one attendee
	 * with no type set and one marked optional, then sends it as a meeting request.
	 */
	public static void sendMeetingRequest() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		String  fromEmail = "test2@domain1.com", toEmail = "test1@domain1.com";
		String eventLocation = "location 21";
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		ExchangeEventDTO eventDTO = new ExchangeEventDTO();
 		// Start and end come from two separate clock readings, so the end equals the start or
 		// trails it slightly.
 		eventDTO.setStartDate(new Date());
 		eventDTO.setLocation(eventLocation);
 		eventDTO.setEndDate(new Date());
 		eventDTO.setSubject("Meet Me");
 		eventDTO.setDescription("This is a test meeting");
 		
 		
        ExchangeEventAttendeeDTO from = new ExchangeEventAttendeeDTO();
        from.setEmailAddr(fromEmail);
        eventDTO.setFrom(from);
        
 		ExchangeEventAttendeeDTO to1 = new ExchangeEventAttendeeDTO();
 		to1.setEmailAddr(toEmail);

        // Attendees are added one at a time through addTo, the untyped one first.
        eventDTO.addTo(to1);
        
 		ExchangeEventAttendeeDTO to2= new ExchangeEventAttendeeDTO();
 		to2.setEmailAddr("test3@domain1.com");
 		// Only the second attendee gets an explicit type.
 		to2.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);

        eventDTO.addTo(to2);
        
        eci.sendMeetingRequest(eventDTO);
        System.out.println("check out your inbox you should have received an invitation for a meeting");
        
	}
	
	/**
	 * Shows the factory constructor that takes a directory path. The connector is held as the
	 * concrete ExchangeConnector type, and only its toString output is printed.
	 */
	public static void createConnectorWithLicenseFile() throws ExchangeGeneralException {
 		System.out.println("========== createConnectorWithExplicitLicenseFileLocationExample start =================");

 		// The directory is an absolute path on the local machine, passed as a plain string.
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory("C:/projects/JEC/jec/lib");
 		ExchangeConnector eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		System.out.println("connector: " + eci + " created using explicit license file location.");
		
		System.out.println("========== createConnectorWithExplicitLicenseFileLocationExample end =================");
	}
	
	/**
	 * Adds a contact with a middle name under the folder path Contacts/private%20contacts and
	 * stores its millisecond id in contactUniqueId.
	 */
	public static void addContactWithMiddleName() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		// The slash separates the subfolder and %20 stands for the space. printContactsInFolder
 		// sets the same path to read these contacts back.
 		eci.setContactsFolderName("Contacts/private%20contacts");
 		
 		ExchangeContactDTO contactDTO = new ExchangeContactDTO();
 		contactDTO.setFirstName("first1");
 		contactDTO.setLastName("last1");
 		contactDTO.setMiddleName("middle1");
 		contactDTO.setEmail("contact1@mail.example");
 		
 		contactUniqueId = "" + System.currentTimeMillis();
 		contactDTO.setUniqueIdForUrl(contactUniqueId);
 		System.out.println("Adding contact: " + contactUniqueId);
		eci.addContact(contactDTO);
		System.out.println("look at the contact list to see that the contact is added.");
	}
	
	/**
	 * Lists the URL id and the three name parts of each contact under the same subfolder path that
	 * addContactWithMiddleName writes to.
	 */
	public static void printContactsInFolder() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;	
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		eci.setContactsFolderName("Contacts/private%20contacts");
 		
 		ArrayList contactsArrayList = eci.getContacts();
 		for(int i=0; i<contactsArrayList.size(); i++){
 			ExchangeContactDTO contact = (ExchangeContactDTO) contactsArrayList.get(i); 
 			System.out.println("contact.getUniqueIdForUrl: " + contact.getUniqueIdForUrl());
 			System.out.println("contact.getFirstName(): " + contact.getFirstName());
 			System.out.println("contact.getMiddleName(): " + contact.getMiddleName());
 			System.out.println("contact.getLastName(): " + contact.getLastName());
 			
 			System.out.println("");
 		}
	}
	
	/**
	 * Creates or updates an email with subject, body, sender and recipients under the drafts
	 * folder name, using a millisecond id kept in draftEmailUniqueId so deleteDraftEmail can
	 * remove it later in the same run.
	 */
	public static void createEmailInDrafts() throws ExchangeGeneralException {
		System.out.println("============== createEmailInFolderExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		eci.setEmailFolderName("drafts");
 		
 		
 		ExchangeEmailDTO mail = new ExchangeEmailDTO();
 		// The id is set on the DTO before the call and also kept in the static field.
 		draftEmailUniqueId = "" + System.currentTimeMillis();
 		mail.setUniqueIdForUrl(draftEmailUniqueId);
 		
 		mail.setSubject("test + email for drafts");
 		mail.setBody("test body");
 		mail.setFrom("test2@domain1.com");
 		// Recipients are one comma-separated string, leading space included, passed to setTo
 		// exactly as written.
 		mail.setTo(" user1@domain.com, user1@domain.com");
 		mail.setCc("test1@domain1.com");
 		mail.setBcc("bcc1@mail.example");
 		
 		eci.createOrUpdateEmail(mail);
 		System.out.println("email: " + mail.getUniqueIdForUrl() + " create or updated, check the folder: " + eci.getEmailFolderName());
 		
		System.out.println("============== createEmailInFolderExample() end ============");
	}
	
	/**
	 * Sends an email already stored under the drafts folder name, found by a fixed URL id, through
	 * the connector's sentEmail method.
	 */
	public static void sendExistingEmail() throws ExchangeGeneralException {
		System.out.println("============== sendEmailThatExistsInExchangeExample() start ===========");
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;	
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		eci.setEmailFolderName("drafts");
 		String uniqueIdForUrl = "1187875469932";
 		// The folder name is set before this call, so the id is used together with the drafts
 		// folder.
 		eci.sentEmail(uniqueIdForUrl);
		System.out.println("============== sendEmailThatExistsInExchangeExample() end ===========");
	}
	
	/**
	 * Sends a new email with from, to and cc addresses, a subject, a body and a millisecond URL
	 * id.
	 */
	public static void sendEmail() throws ExchangeGeneralException {
		System.out.println("============== sendEmailExample() start ===========");
		String fromEmail = testEmailAddress, toEmail = "test2@domain1.com";
		String ccEmail = "test3@domain1.com";
		
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		ExchangeEmailDTO email = new ExchangeEmailDTO();
 		// Each run gets a new id from the clock, so repeated sends do not reuse an id.
 		email.setUniqueIdForUrl("" + System.currentTimeMillis());
 		
 		email.setSubject("test email for send");
 		email.setBody("test body for send");
 		
 		email.setFrom(fromEmail);
 		email.setTo(toEmail);
 		email.setCc(ccEmail);
 		
 		// A failure prints a fixed message and is passed on to the caller, so the end banner does
 		// not print.
 		try{
 			eci.sendEmail(email);
 		} catch(ExchangeGeneralException e){
 			System.out.println("General!!!!!!!!!!!!!!!!!!!!!");
 			throw e;
 		}

		System.out.println("============== sendEmailExample() end ============");
	}	
	
	/**
	 * Deletes the task in taskUniqueId. A failed delete is printed and not rethrown, while errors
	 * from connector creation still reach the caller.
	 */
	public static void deleteTask() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		// The id printed here is null when no add-task example ran first.
 		try {
			System.out.println("Deleting task: " + taskUniqueId);
			//Important: deleteTask uses the UniqueIdForUrl property of the TaskDTO
			eci.deleteTask(taskUniqueId);
		} catch (ExchangeGeneralException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a half-hour, high-importance event marked Busy, with an organizer, one required
	 * attendee and one optional attendee, after setSendMeetingReqs(false) has been applied to the
	 * connector. A NoClassDefFoundError from addEvent gets its own catch: it prints a hint and the
	 * method carries on. Other failures still reach the caller.
	 */
	public static void addEventWithMeetingRequests() throws ExchangeGeneralException {
		System.out.println("============= addEventWithMeetingReqsExample start. ==========");
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		String fromEmail = testEmailAddress;
 		String to1Email = "test2@domain1.com";
 		String to2Email = "test3@domain1.com";


		// The meeting-request flag is set on the connector before the event is built and added.
		eci.setSendMeetingReqs(false);
		 		 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-07-23 21:00:00");
			endDate = sdf.parse("2008-07-23 21:30:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		
 		ExchangeEventDTO eventDTO = new ExchangeEventDTO();
 		
         ExchangeEventAttendeeDTO from = new ExchangeEventAttendeeDTO();
         from.setEmailAddr(fromEmail);
         eventDTO.setFrom(from);
         // The organizer is the address read back from the from attendee, so the two always agree.
         eventDTO.setOrganizer(from.getEmailAddr());
         
         ExchangeEventAttendeeDTO requiredAttendee = new ExchangeEventAttendeeDTO();
         requiredAttendee.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
         requiredAttendee.setEmailAddr(to1Email);
         eventDTO.addTo(requiredAttendee);

         ExchangeEventAttendeeDTO optionalAttendee = new ExchangeEventAttendeeDTO();
         optionalAttendee.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);
         optionalAttendee.setEmailAddr(to2Email);
         eventDTO.addTo(optionalAttendee);
 		
 		eventDTO.setSubject("test event1");
 		eventDTO.setLocation("test location");
 		
 		eventDTO.setDescription("test description");
 		eventDTO.setStartDate(startDate);
 		eventDTO.setEndDate(endDate);
 		
 		eventDTO.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
 		// The busy status is given as the text Busy.
 		eventDTO.setBusyStatus("Busy");

 		// NoClassDefFoundError is an Error, not an Exception, so it needs this explicit catch; the
 		// final line still prints afterwards.
 		try {
 	 		eci.addEvent(eventDTO);
 		} catch(NoClassDefFoundError e) {
 			e.printStackTrace();
 			System.out.println("you probelby missing the optional package,");
 			System.out.println("download from: http://downloads.example/optional1.1.zip");
 		}
		System.out.println("look at: " + startDate  + " events to see that the event was added.");
	}
	
	/**
	 * Fetches emails from a fixed start date with 100 as the limit argument and the full email
	 * string requested, and prints every subject. For each email flagged as a meeting request it
	 * prints the raw string and the meeting details, then calls accept. Every meeting request in
	 * the batch is accepted, not just the first.
	 */
	public static void acceptMeetingRequests() throws ExchangeGeneralException {
		System.out.println("============== acceptMeetingExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2007-01-25 06:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		
 		int limit = 100;
 		
 		//fetch the full email string as well
 		eci.setGetFullEmailStr(true);
 		
 		// The full-string setting was applied just before this fetch, so it covers the emails
 		// returned here.
 		ArrayList emailsArrayList = eci.getEmails(startDate, null, null, limit);
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email = (ExchangeEmailDTO) emailsArrayList.get(i); 
 			System.out.println("subject: " + email.getSubject());
 			// Emails that are not meeting requests are only listed by subject.
 			if(email.isMeetingRequest()){
 				System.out.println("found meeting request email accepting ...");
 				System.out.println(email.getEmailStr());
 				System.out.println("getMeetingStartTimeStr: " + email.getMeetingStartTimeStr());
 	 			System.out.println("getMeetingDescription: " + email.getMeetingDescription());
 	 			System.out.println("getMeetingReqLocation: " + email.getMeetingReqLocation());
 				
 	 			// accept receives the whole DTO rather than an id.
 	 			eci.accept(email);
 			}
 		}
	}
	
	/**
	 * Reads emails from a folder of the public mailbox, passing its own version argument and
	 * mailbox name in place of the static ones, and prints the usual header fields. Its banners
	 * reuse the wording of printEmails.
	 */
	public static void printPublicEmails() throws ExchangeGeneralException{
		 System.out.println("============== getEmailsExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		// As in printPublicCalendarEvents, only host, credentials and the SSL flag come from the
 		// static fields.
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, "", useSsl, "public");
 		
 		//the folder name is URL-encoded ("public email" becomes "public%20email")
 		eci.setEmailFolderName("public%20email");
 		 
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2007-10-03 17:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		ArrayList emailsArrayList = null;
		
 		emailsArrayList = eci.getEmails(startDate, null, null, 10);
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 			
 			System.out.println("email1.getUniqueIdForUrl(): " + email1.getUniqueIdForUrl());
 			System.out.println("email1.getSubject(): " + email1.getSubject());
 			System.out.println("email1.getDateReceived(): " + email1.getDateReceived());
 			System.out.println("email1.getTo(): " + email1.getTo());
 			System.out.println("email1.getFrom(): " + email1.getFrom());		
 			System.out.println("email1.isRead: " + email1.isRead());
 			System.out.println("email1.getCc: " + email1.getCc());	
 			System.out.println("email1.getBcc: " + email1.getBcc());		
 			System.out.println("");
 		}
 		System.out.println("============== getEmailsExample() end ============");
	}
	
	/**
	 * Lists the URL and name of every root folder. Only for a root folder named exactly
	 * emails_test does it fetch the direct children by URL and print their URLs; deeper levels are
	 * not visited.
	 */
	public static void printFolders() throws ExchangeGeneralException {
 		
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;

		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		eci.setUseFba(true);
 		eci.setDomain(domain);
 		
		// The root list is fetched once, after FBA and the domain have been set.
		ArrayList folders = eci.getRootFolders();
		ArrayList subfolders = null;
		String url = null;
		String name = null;
		String subfolderUrl = null;
		
		for(int i=0; i < folders.size(); i++){
			url = ((FolderDTO)folders.get(i)).getUrl();
			name = ((FolderDTO)folders.get(i)).getName();
			System.out.println("folder Url: " + url);
			System.out.println("folder name: " + name);
			
			// Reset on every pass, so a child list from an earlier folder is never reused.
			subfolders = null;
			// Exact, case-sensitive match on the folder name.
			if(name.equals("emails_test"))
			{
				subfolders = eci.getFolders(url);
				
				for(int j=0; j < subfolders.size(); j++){
					subfolderUrl = ((FolderDTO)subfolders.get(j)).getUrl();
					System.out.println("subfolder Url: " + subfolderUrl);
				}
			}
		}
	}
	
	/**
	 * Produces the same output as printEventsByDate for a different day, with 5 as the limit
	 * argument, but enables NTLM with the configured domain first.
	 */
	public static void printEventsWithNtlm() throws ExchangeGeneralException {
		
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-02-27 06:00:00");
			endDate = sdf.parse("2008-02-27 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Domain and NTLM are set after the dates are parsed and before getEvents is called.
		eci.setDomain(domain);
		eci.setUseNTLMAuthentication(true);
		
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		int limit = 5;
 		
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		for(int i = 0; i < events.size(); i++){
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 			System.out.println("event " + i + " location: " + ((ExchangeEventDTO)events.get(i)).getLocation());
 			System.out.println("event " + i + " StartDate: " + ((ExchangeEventDTO)events.get(i)).getStartDate());
 			System.out.println("event " + i + " EndDate: " + ((ExchangeEventDTO)events.get(i)).getEndDate());
 			System.out.println("event " + i + " isAllDay: " + ((ExchangeEventDTO)events.get(i)).getIsAllDayEvent());
 			System.out.println("event " + i + " priority: " + ((ExchangeEventDTO)events.get(i)).getPriority());
 			System.out.println("event " + i + " getUniqueIdForUrl: " + ((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
 			System.out.println("event " + i + " importance (0-> low, 1-> normal, 2->high): " + ((ExchangeEventDTO)events.get(i)).getImportance());
 		}
	}
	
	/**
	 * Adds a contact with the single category Gifts and stores its millisecond id in
	 * contactUniqueId.
	 */
	public static void addContactWithCategory() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		ExchangeContactDTO contactDTO = new ExchangeContactDTO();
 		// The first name and the id each take their own clock reading, so the number in the name
 		// and the stored id can differ.
 		contactDTO.setFirstName("cat1 " + System.currentTimeMillis());
 		contactDTO.setLastName("last");
 		contactDTO.setEmail("cat@mail.example");
 		
 		contactUniqueId = "" + System.currentTimeMillis();
 		contactDTO.setUniqueIdForUrl(contactUniqueId);
 		
 		//Categories
 		Vector categories = new Vector();
 		categories.add("Gifts");
 		contactDTO.setCategories(categories);
 		
 		System.out.println("Adding contact: " + contactUniqueId);
		eci.addContact(contactDTO);
		System.out.println("look at the contact list to see that the contact is added.");
	}
	
	/**
	 * Adds an event, reads it back by the same URL id, and updates the read-back DTO after
	 * changing its description and setting both dates to null. The start date is printed after
	 * parsing and again after the read, so the two values can be compared.
	 */
	public static void createEventAndUpdate() throws ExchangeGeneralException {
 		System.out.println("======================= createEventGetItByIDAndUpdateIt start =================");
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		ExchangeEventDTO eventDTO = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-05-29 11:00:00");
 			System.out.println("Add startDate: " + startDate);
			endDate = sdf.parse("2008-05-29 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
 		String eventUniqueIdForURL = "" + System.currentTimeMillis();
 		eventDTO = new ExchangeEventDTO();
 		eventDTO.setUniqueIdForUrl(eventUniqueIdForURL);
 		eventDTO.setSubject("sample test event");
 		eventDTO.setDescription("my test event");
 		eventDTO.setStartDate(startDate);
 		eventDTO.setEndDate(endDate);
 		eventDTO.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
 		eventDTO.setLocation("location");
 		eci.addEvent(eventDTO);
 		System.out.println("======== Event Added =========");
		
 		// The read-back DTO replaces the one that was sent, so the update starts from the server's
 		// copy.
 		eventDTO = eci.getEventByUniqueIdForURL(eventUniqueIdForURL);
		System.out.println("======== Event retrieved by Id =========");
		System.out.println("get startDate: " + eventDTO.getStartDate());
		
 		eventDTO.setDescription("my test event updated");
		// Both dates are set to null on the DTO that is then passed to updateEvent.
		eventDTO.setStartDate(null);
		eventDTO.setEndDate(null);
 		eci.updateEvent(eventDTO);
 		System.out.println("======== Event updated =========");
 		System.out.println("======================= createEventGetItByIDAndUpdateIt end =================");
	}
	
	/**
	 * Logs in with one account's own credentials while opening a different mailbox name, then
	 * prints ids, names and email for that mailbox's contacts.
	 */
	public static void printSharedMailboxContacts() throws ExchangeGeneralException{
		System.out.println("Mailbox sharing example");
  		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
		String catchAllUserName = "test2";
		String catchAllPassword = "<shared-password>";
		String sharedMailboxPid = "test1";
		
		// Only the host, version and SSL flag come from the static fields here.
		eci = ecf.createExchangeConnector(exchangeHost, catchAllUserName, catchAllPassword, exchangeVersion, useSsl, sharedMailboxPid);
		
		ArrayList contacts = eci.getContacts();
		for(int i = 0; i < contacts.size(); i++){
			ExchangeContactDTO contact = (ExchangeContactDTO)contacts.get(i);
			
			System.out.println("contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
			System.out.println("contact.getExchangeId(): " + contact.getUid());
			System.out.println("contact.getFirstName(): " + contact.getFirstName());
			System.out.println("contact.getLastName(): " + contact.getLastName());
			System.out.println("contact.getMiddleName(): " + contact.getMiddleName());
			System.out.println("contact.getEmail(): " + contact.getEmail());
			System.out.println("");
		}
	}
	
	/**
	 * Sends an email with one file attachment taken from a fixed local path, after setting the
	 * drafts folder name. The brackets in the subject and file name are passed unchanged.
	 */
	public static void sendEmailWithAttachment() throws ExchangeGeneralException {
		System.out.println("============== sendEmailWithAttachmentsExample() start ===========");
		String fromEmail = testEmailAddress;
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		// The drafts folder name is set before the email is built and sent.
 		eci.setDraftsFolderName("drafts");
 		
 		ExchangeEmailDTO email = new ExchangeEmailDTO();
 		email.setUniqueIdForUrl("" + System.currentTimeMillis());
		 		
 		email.setSubject("send [] attachment");
 		email.setBody("test body for send");
 		
 		// create the AttachmentDTO
 		AttachmentDTO attachment = new AttachmentDTO();
 		// The attachment name matches the file name at the end of the path on the next line.
 		attachment.setName("kite_jump[].txt");
 		attachment.setPath("c:/temp/kite_jump[].txt"); // same name
 		
 		// The attachment is added to the email before sendEmail is called.
 		email.AddAttachemt(attachment);
 		
 		email.setFrom(fromEmail);
 		email.setTo("test2@domain1.com");
 		email.setCc("test3@domain1.com");
 		
 	
 		eci.sendEmail(email);
 			
		System.out.println("============== sendEmailWithAttachmentsExample() end ============");
	}
	
	/**
	 * Registers one user-defined field name on the connector, then queries contacts by a fixed
	 * uid. For each contact it prints email, uid, and every user-defined field name and value
	 * returned with it.
	 */
	public static void printContactsByUid() throws ExchangeGeneralException{
 		
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
		eci.setDomain(domain);
		
		ArrayList userDefinedArrayList = new ArrayList();
		//ATENTION: set UserDefinedFields if exists
		userDefinedArrayList.add("testUserDefined1"); // need to add this user date field
		// The field list is set on the connector before getContactsByUid runs.
		eci.setUserDefinedFields(userDefinedArrayList);
		String uid = "AQMAAAAADBACAAAAAAAAAAAAAAAA";
		ArrayList contacts = eci.getContactsByUid(uid);
 		for(int i = 0; i < contacts.size(); i++){
 			ExchangeContactDTO contact = (ExchangeContactDTO)contacts.get(i);
 				
 			System.out.println("contact.getEmail(): " + contact.getEmail());
 			System.out.println("contact.getUid(): " + contact.getUid());
 			// Fields print only when the map has at least one entry.
 			HashMap userDefinedData = contact.getUserDefinedFields();
 			if(userDefinedData.size() > 0){
 				// Iterating the raw keySet gives Object keys, and each value is printed through
 				// toString.
 				for (Object key : userDefinedData.keySet()) {
 				    String value = userDefinedData.get(key).toString();
 				   System.out.println("user defined field name:"+key);
 				   System.out.println("user defined field value:"+value);
 				}
 			}
 					
 			System.out.println("");
 		}
	}
	
	/**
	 * Creates a connector through the seven-argument factory method with true as the extra flag,
	 * then fetches contacts and discards the result. The method prints nothing itself.
	 */
	public static void fetchContacts() throws ExchangeGeneralException {

		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		// The extra boolean is the only difference from the six-argument calls used elsewhere.
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl,
				mailboxName, true);
	
 		eci.getContacts();
	}
	
	/**
	 * Adds a one-hour event on a fixed day, then lists the ids and subjects of events over a wider
	 * window with 1000 as the limit argument.
	 */
	public static void addAndListEvents() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-10-22 11:00:00");
			endDate = sdf.parse("2008-10-22 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
 		ExchangeEventDTO eventDTO = new ExchangeEventDTO();
 		String eventUniqueIdForURL = "" + System.currentTimeMillis();
 		System.out.println("!!!!!!!!!!!!!!!!eventUniqueIdForURL: " + eventUniqueIdForURL);
 		eventDTO.setUniqueIdForUrl(eventUniqueIdForURL);
 		eventDTO.setSubject("test event");
 		eventDTO.setDescription("my test event");
 		eventDTO.setStartDate(startDate);
 		eventDTO.setEndDate(endDate);
 		eventDTO.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
 		eventDTO.setLocation("test location");
 		eci.addEvent(eventDTO);
 		
 		System.out.println("look at: " + startDate  + " events to see that the event was added.");
 		// The same variables are reused for the listing window. It opens two days before the new
 		// event and closes one day after it, so the added hour lies inside.
 		startDate = null;
 		endDate = null;
 		try {
			startDate = sdf.parse("2008-10-20 11:00:00");
			endDate = sdf.parse("2008-10-23 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		int limit = 1000;
 		
 		// The same connector that added the event runs the listing.
 		ArrayList events = eci.getEvents(startDate, endDate,limit);
 		for(int i = 0; i < events.size(); i++){
 			System.out.println("event " + i + " getUniqueIdForUrl: " + ((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 		}
	}
	
	/**
	 * Fetches emails from the inbox since a fixed date. For the first email only, it saves a new
	 * DTO holding just that email's URL id, its URL and a false read flag through
	 * createOrUpdateEmail. Later entries are passed over.
	 */
	public static void updateFirstEmail() throws ExchangeGeneralException {
		System.out.println("============== createEmailInFolderExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		// The inbox folder name is set before the fetch, so getEmailFolderName later prints inbox.
 		eci.setEmailFolderName("inbox");
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2008-02-19 13:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		ArrayList emailsArrayList = null;
		
 		emailsArrayList = eci.getEmails(startDate, null, null, 10);
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 			// Only index 0 is acted on; the loop still walks the other entries without doing
 			// anything.
 			if(i==0){
	 			System.out.println("updating email: " + email1.getUniqueIdForUrl() + " " +email1.getSubject() );
	 			// A fresh DTO is built rather than editing the fetched one, so only the id, URL
	 			// and read flag are set on what is sent.
	 			ExchangeEmailDTO mail = new ExchangeEmailDTO();
	 			mail.setUniqueIdForUrl(email1.getUniqueIdForUrl());
	 			mail.setUrl(email1.getUrl());
	 			
	 			// mark the email as unread
	 			mail.setIsRead(false);
	 			
	 			eci.createOrUpdateEmail(mail);
	 			System.out.println("email: " + mail.getUniqueIdForUrl() + " create or updated, check the folder: " + eci.getEmailFolderName());
 			}
 		}
 		
		System.out.println("============== createEmailInFolderExample() end ============");
	}
	
		
	/**
	 * Lists events in a fixed window without a limit argument. For the first event only, it reads
	 * the uid and fetches the event again through getEventByUid, printing the subject of both
	 * copies for comparison.
	 */
	public static void getEventByUidExample() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-12-22 06:00:00");
			endDate = sdf.parse("2008-12-30 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		ArrayList events = eci.getEvents(startDate, endDate);
 		for(int i = 0; i < events.size(); i++){
 			// Only index 0 triggers the lookup; later events are not printed at all.
 			if(i == 0){
 				System.out.println("getting event uid: " + ((ExchangeEventDTO)events.get(i)).getUid());
 				System.out.println("original event subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 				String uid = ((ExchangeEventDTO)events.get(i)).getUid();
 				System.out.println("========= using uid: " + uid + " to get the event. ========");
 				// The second fetch uses the uid, not the URL id the other lookups use.
 				ExchangeEventDTO event = eci.getEventByUid(uid);
 				System.out.println("===========================================================");
 				System.out.println("event getSubject: " + event.getSubject());
 			}
 		}
	}
	
	/**
	 * Creates a folder at a path built from mailboxName, passing 0 as the second argument.
	 */
	public static void createFolder2() throws ExchangeGeneralException{
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		// With the default mailbox name the path becomes /Exchange/sampleuser/testfolder1.
		String folderUrl = "/Exchange/" + mailboxName + "/testfolder1";
		eci.createFolder(folderUrl, 0);
	}
	
	/**
	 * Fetches emails since a fixed date and prints the URL and attachment flag of each. It saves
	 * the first attachment of the first email that reports one into the working directory; later
	 * emails are only printed.
	 */
	public static void saveFirstEmailAttachment() throws ExchangeGeneralException {
		System.out.println("============== getAttachmensExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);

 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		try {
			startDate = sdf.parse("2007-03-02 13:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		// The one-argument overload takes only the start date.
 		ArrayList emailsArrayList = eci.getEmails(startDate);
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		boolean foundOneWithAttachmentToSave = false;
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 			System.out.println("email1.getUrl(): " + email1.getUrl());
 			System.out.println("email1.hasAttachment(): " + email1.hasAttachment());
 			// The flag turns true after one save, so with attachments on the second and fifth
 			// emails only the second email's attachments are fetched and saved.
 			if(email1.hasAttachment() && !foundOneWithAttachmentToSave){
	 			System.out.println("getting attachments for: " + email1.getUrl());
	 			AttachmentDTO [] attachments = eci.getAttachments(email1.getUrl());
	 			// File.getName keeps only the last path segment, so an attachment named
	 			// docs/report.pdf is saved as report.pdf in the current directory.
	 			String fileName = new File(attachments[0].getName()).getName();
	 			byte [] attachmentData = attachments[0].getByteData();
	 			System.out.println("attachments[0].getName(): " + attachments[0].getName());
	 			System.out.println("attachments[0].getByteData().length: " + attachmentData.length);
	 			foundOneWithAttachmentToSave = true;
	 			
	 			// save to file system
				try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
					// try-with-resources closes the stream even when write fails. Both exception
					// types are printed and the loop goes on.
					fileOutputStream.write(attachmentData);
					System.out.println("saved attachment to file system successfully.");
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {	
					e.printStackTrace();
				}
				
				
 			}
 			System.out.println("");
 		}
 		
		System.out.println("============== getEmailAttachmensExample() end ============");
	}
	
	/**
	 * Walks the events of one day and calls getAttachments for each until one returns a non-empty
	 * array. It saves the first attachment of that event to the working directory; remaining
	 * events are only printed.
	 */
	public static void saveEventAttachment() throws ExchangeGeneralException {
		System.out.println("============== getEventAttachmensExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);

 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-10-23 06:00:00");
			endDate = sdf.parse("2008-10-23 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		
 		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		ArrayList events = eci.getEvents(startDate, endDate);
 		boolean foundOneWithAttachmentToSave = false;
 		ExchangeEventDTO event = null;
 		for(int i = 0; i < events.size(); i++){
 			event = (ExchangeEventDTO)events.get(i);
 			System.out.println("event " + i + " getUniqueIdForUrl: " + event.getUniqueIdForUrl());
 			System.out.println("event " + i + " uid: " + event.getUid());
 			// No attachment flag is checked first, so getAttachments is called for every event
 			// until a save happens. A null or empty result prints No Attachments and the next
 			// event is tried.
 			if(!foundOneWithAttachmentToSave){
 				System.out.println("getting attachments for: " + event.getUrl());
	 			// Attachments are looked up by the event's URL, not its URL id or uid.
	 			AttachmentDTO [] attachments = eci.getAttachments(event.getUrl());
	 			/**
	 			 * if not Attachments the array can be null
	 			 */
	 			if(attachments!=null && attachments.length>0){
		 			String fileName = new File(attachments[0].getName()).getName();
		 			byte [] attachmentData = attachments[0].getByteData();
		 			System.out.println("attachments[0].getName(): " + attachments[0].getName());
		 			System.out.println("attachments[0].getByteData().length: " + attachmentData.length);
		 			foundOneWithAttachmentToSave = true;
		 			
		 			// save to file system
					try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
						fileOutputStream.write(attachmentData);
						System.out.println("saved attachment to file system successfully.");
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {	
						e.printStackTrace();
					}
	 			}else{
	 				System.out.println("No Attachments");
	 			}
 			}
 			System.out.println("");
 		}
		System.out.println("============== getEventAttachmensExample() end ============");
	}

	
	/**
	 * Same search-and-save loop over all contacts, keyed by each contact's URL. Its banners and
	 * per-item label reuse the wording of the event version.
	 */
	public static void saveContactAttachment() throws ExchangeGeneralException {
		System.out.println("============== getEventAttachmensExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);

 		ArrayList contacts = eci.getContacts();
 		boolean foundOneWithAttachmentToSave = false;
 		ExchangeContactDTO contact = null;
 		for(int i = 0; i < contacts.size(); i++){
 			contact = (ExchangeContactDTO)contacts.get(i);
 			System.out.println("event " + i + " getUniqueIdForUrl: " + contact.getUniqueIdForUrl());
 			// After the first save, later contacts only print their id line and a blank line.
 			if(!foundOneWithAttachmentToSave){
 				System.out.println("getting attachments for: " + contact.getUrl());
	 			AttachmentDTO [] attachments = eci.getAttachments(contact.getUrl());
	 			
	 			/**
	 			 * if not Attachments the array can be null
	 			 */
	 			if(attachments!=null && attachments.length>0){
		 			String fileName = new File(attachments[0].getName()).getName();
		 			byte [] attachmentData = attachments[0].getByteData();
		 			System.out.println("attachments[0].getName(): " + attachments[0].getName());
		 			System.out.println("attachments[0].getByteData().length: " + attachmentData.length);
		 			foundOneWithAttachmentToSave = true;
		 			
		 			// save to file system
					try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
						fileOutputStream.write(attachmentData);
						System.out.println("saved attachment to file system successfully.");
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {	
						e.printStackTrace();
					}
	 			}else{
	 				System.out.println("No Attachments");
	 			}
 			}
 			System.out.println("");
 		}
		System.out.println("============== getEventAttachmensExample() end ============");
	}
	
	/**
	 * Same search-and-save loop over all tasks, printing each task's URL id and uid before the
	 * attachment lookup.
	 */
	public static void saveTaskAttachment() throws ExchangeGeneralException {
		System.out.println("============== getTaskAttachmensExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);

 		ArrayList tasks = eci.getTasks();
 		boolean foundOneWithAttachmentToSave = false;
 		ExchangeTaskDTO task = null;
 		for(int i = 0; i < tasks.size(); i++){
 			task = (ExchangeTaskDTO)tasks.get(i);
 			System.out.println("task " + i + " getUniqueIdForUrl: " + task.getUniqueIdForUrl());
 			System.out.println("task " + i + " uid: " + task.getUid());
 			if(!foundOneWithAttachmentToSave){
 				System.out.println("getting attachments for: " + task.getUrl());
	 			AttachmentDTO [] attachments = eci.getAttachments(task.getUrl());
	 			
	 			/**
	 			 * if not Attachments the array can be null
	 			 */
	 			if(attachments!=null && attachments.length>0){
		 			String fileName = new File(attachments[0].getName()).getName();
		 			byte [] attachmentData = attachments[0].getByteData();
		 			System.out.println("attachments[0].getName(): " + attachments[0].getName());
		 			System.out.println("attachments[0].getByteData().length: " + attachmentData.length);
		 			foundOneWithAttachmentToSave = true;
		 			
		 			// save to file system
					try (FileOutputStream fileOutputStream = new FileOutputStream(fileName)) {
						fileOutputStream.write(attachmentData);
						System.out.println("saved attachment to file system successfully.");
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {	
						e.printStackTrace();
					}
	 			}else{
	 				System.out.println("No Attachments");
	 			}
 			}
 			System.out.println("");
 		}
		System.out.println("============== getTaskAttachmensExample() end ============");
	}
	
	/**
	 * Fetches emails by a fixed uid on a connector with FBA and the configured domain, and prints
	 * the subject of the first entry in the returned list.
	 */
	public static void printEmailByUid() throws ExchangeGeneralException {
		System.out.println("============== getEmailByUidExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		eci.setUseFba(true);
 		eci.setDomain(domain);
 		
 		ArrayList emails = eci.getEmailByUid("AQEAAAAAgfBAAAAAAAAAAAAAAAAA");
 		ExchangeEmailDTO email = null;
 		// The result is a list even for a single uid, so the first entry is taken.
 		email = (ExchangeEmailDTO) emails.get(0);
 		System.out.println("email2.getSubject(): " + email.getSubject());
		System.out.println("============== getEmailByUidExample() end ============");
	}
	
	/**
	 * Fetches emails between two fixed dates with 0 and 9 as the last two arguments, and prints
	 * the subject and uid of each.
	 */
	public static void printEmailsInRange() throws ExchangeGeneralException{
		System.out.println("============== getEmailsUsingRangeExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-03-05 00:00:00");
			endDate = sdf.parse("2008-03-08 00:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		// This four-argument overload takes two dates followed by two integers.
 		ArrayList emailsArrayList = eci.getEmails(startDate, endDate, 0, 9);
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 			System.out.println("email1.getSubject(): " + email1.getSubject());
 			System.out.println("email1.getUid(): " + email1.getUid());
 		}
 		System.out.println("============== getEmailsUsingRangeExample() end ============");
	}
	
	/**
	 * Uses the nine-argument getEmails over a window of almost two years. It passes three nulls,
	 * then 0, 9 and 1000, and a Sorter built from the descending received-date type.
	 */
	public static void printEmailsSortedInRange() throws ExchangeGeneralException{
		System.out.println("============== getEmailsUsingRangeWithSortExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2007-03-05 00:00:00");
			endDate = sdf.parse("2009-01-08 00:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		// The Sorter is built from a single type constant; the subject-sorted example passes a
 		// field constant as well.
 		ArrayList emailsArrayList = eci.getEmails(startDate, endDate, null, null, null, 0, 9, 1000, new Sorter(Sorter.TYPE_DATE_RECEIVED_DESCENDING));
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 			System.out.println("email1.getSubject(): " + email1.getSubject());
 			System.out.println("email1.getUid(): " + email1.getUid());
 		}
 		System.out.println("============== getEmailsUsingRangeWithSortExample() end ============");
	}
	
	/**
	 * Points the calendar at the subfolder path calendarTest/sub and prints the id, uid and
	 * subject of events in one day's window.
	 */
	public static void printCalendarEventsSubfolder() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);	
 		
 		// No percent-encoding is needed here because the path has no spaces.
 		eci.setCalendarFolderName("calendarTest/sub");

 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
 			startDate = sdf.parse("2008-04-30 06:00:00");
			endDate = sdf.parse("2008-04-30 21:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		System.out.println("getting events from startDate: " + startDate + " to endDate: " + endDate);
 		
 		ArrayList events = eci.getEvents(startDate, endDate);
 		for(int i = 0; i < events.size(); i++){
 			System.out.println("event " + i + " getUniqueIdForUrl: " + ((ExchangeEventDTO)events.get(i)).getUniqueIdForUrl());
 			System.out.println("event " + i + " uid: " + ((ExchangeEventDTO)events.get(i)).getUid());
 			System.out.println("event " + i + " subject: " + ((ExchangeEventDTO)events.get(i)).getSubject());
 			System.out.println("");
 		}
	}
	
	
	/**
	 * Adds a one-hour event and reads it back by its URL id to obtain its URL. It converts the
	 * event to a recurring one with a default RecurrenceDTO, then reads it a third time and prints
	 * the rule only if the event now reports itself as the recurrence master. Its id also becomes
	 * eventUniqueId.
	 */
	public static void makeRecurrentEvent() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2008-11-13 11:00:00");
			endDate = sdf.parse("2008-11-13 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		ExchangeEventDTO eventDTO = new ExchangeEventDTO();
 		eventUniqueId = "" + System.currentTimeMillis();
 		eventDTO.setUniqueIdForUrl(eventUniqueId);
 		eventDTO.setSubject("test event");
 		eventDTO.setDescription("my test event");
 		eventDTO.setStartDate(startDate);
 		eventDTO.setEndDate(endDate);
 		
 		eventDTO.setReminderMinutesBeforeStart(15);
 		eventDTO.setReminderIsSet(true);
 		
 		eventDTO.setImportance(ExchangeEventDTO.IMPORTANCE_HIGH);
 		eventDTO.setLocation("test location");
 		
 		eci.addEvent(eventDTO);
 		
 		ExchangeEventDTO eventDTO2 = null;
 		// The locally built DTO never had a URL set, so the server copy is fetched to supply one
 		// for updateEventAsRecurrent.
 		eventDTO2 = eci.getEventByUniqueIdForURL(eventUniqueId);
 		
 		RecurrenceDTO recur = new RecurrenceDTO();
 		// The RecurrenceDTO is passed with none of its fields set.
 		eci.updateEventAsRecurrent(eventDTO2.getUrl(), recur);
 		
 		ExchangeEventDTO eventDTO3 = eci.getEventByUniqueIdForURL(eventUniqueId);
 		// A fresh fetch is checked, not the earlier copies, so the flag reflects the state after
 		// the recurrence update.
 		if(eventDTO3.isRecurrenceMasterRecord()){
 			System.out.println("event3 is Reccurence master recored, event3.getRrule(): " + eventDTO3.getRrule());
 		}
	}
	
	/**
	 * Takes the first contact from the list and fetches it again by its URL id with false as the
	 * second argument, printing the id and email before and after.
	 */
	public static void printContactByUid() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);	
		ArrayList contacts = eci.getContacts();
		
		if(contacts.size()>0){
			ExchangeContactDTO contact = (ExchangeContactDTO)contacts.get(0);
			System.out.println("orig contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
			System.out.println("orig contact.getEmail(): "  + contact.getEmail());
			
			// The reference is replaced by the refetched contact, so the second pair of lines
			// shows the fetched copy.
			contact = eci.getContactByUniqueIdForURL(contact.getUniqueIdForUrl(), false);
			System.out.println("contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
			System.out.println("contact.getEmail(): "  + contact.getEmail());
		}
	}
	
	/**
	 * Same round trip over the public contacts, with true as the second argument where
	 * printContactByUid passes false.
	 */
	public static void printPublicContactByUid() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);	
		ArrayList publicContacts = eci.getPublicContacts();
		
		if(publicContacts.size()>0){
			ExchangeContactDTO contact = (ExchangeContactDTO)publicContacts.get(0);
			System.out.println("orig contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
			System.out.println("orig contact.getEmail(): "  + contact.getEmail());
			
			// true is passed alongside a contact that came from getPublicContacts.
			contact = eci.getContactByUniqueIdForURL(contact.getUniqueIdForUrl(), true);
			System.out.println("contact.getUniqueIdForUrl(): " + contact.getUniqueIdForUrl());
			System.out.println("contact.getEmail(): "  + contact.getEmail());
		}
	}
	
	
	/**
	 * For each contact whose email equals the fixed address, replaces its user-defined fields with
	 * a new map holding testUserDefined1 set to the text 13, and saves the contact. Every
	 * non-matching contact prints a not-updated line.
	 */
	public static void updateUserDefinedFields() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		ArrayList contacts = eci.getContacts();
		for (int currentContact = 0; currentContact < contacts.size(); currentContact++) {		
 			ExchangeContactDTO contactDTO = (ExchangeContactDTO) contacts.get(currentContact);
 			if ("testUserDefined1@domain1.com".equals(contactDTO.getEmail())){
 				// A new map replaces whatever fields the contact had, rather than adding one entry
 				// to them.
 				HashMap userDefinedFields = new HashMap();
 				userDefinedFields.put("testUserDefined1", "13");
 				contactDTO.setUserDefinedFields(userDefinedFields);
 				eci.updateContact(contactDTO);
 				System.out.println("look at the contact list to see that the contact was updated.");
 			} else {
 				System.out.println("contact was not updated.");
 			}
 		}
	}
	
	/**
	 * Authenticates a connector with the configured domain and FBA, and turns every failure into a
	 * printed credentials message, so nothing reaches the caller despite the throws clause. The
	 * catches are tried top to bottom: HttpException, any Error, AuthenticationException,
	 * ArrayIndexOutOfBoundsException, then any other Exception.
	 */
	public static void authenticateWithErrorHandling() throws ExchangeGeneralException {
		try {
	 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
	 		ExchangeConnectorInterface eci = null;
	 		
	 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
	 		eci.setDomain(domain);
	 		eci.setUseFba(true);
	 		eci.authenticate();
	 		
		} catch (HttpException e) {
			System.out.println("Http Exception, Username or password is incorrect.");
		}catch (Error e) {
			System.out.println("Error, Username or password is incorrect.");
		}catch (AuthenticationException e) {
			System.out.println("JEC Authenticate Exception, Username or password is incorrect.");
		}catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Calender Exception, Username or password is incorrect.");
		}catch (Exception e) {
			System.out.println("Calender Exception, Username or password is incorrect.");
		}

	}
	
	/**
	 * Only configures a connector with the domain and FBA switched off, then discards it. It calls
	 * nothing beyond the two setters.
	 */
	public static void setDomainWithoutFba() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		eci.setDomain(domain);
 		eci.setUseFba(false);
	}
	
	/**
	 * Same nine-argument query as printEmailsSortedInRange, over a ten-day window, with a Sorter
	 * built from the ascending field type and the subject field constant.
	 */
	public static void printEmailsSortedBySubject() throws ExchangeGeneralException{
		System.out.println("============== getEmailsUsingRangeWithSortExample() start ===========");
 		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
 		ExchangeConnectorInterface eci = null;
 		
 		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
 		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 		Date startDate = null;
 		Date endDate = null;
 		try {
			startDate = sdf.parse("2009-06-20 09:00:00");
			endDate = sdf.parse("2009-06-30 09:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
 		// The Sorter here is built from a type constant plus a field constant.
 		ArrayList emailsArrayList = eci.getEmails(startDate, endDate, null, null, null, 0, 9, 1000, new Sorter(Sorter.TYPE_FIELD_ASCENDING, Sorter.FIELD_subject));
 		
 		
 		System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
 		for(int i=0; i < emailsArrayList.size(); i++){
 			ExchangeEmailDTO email1 = (ExchangeEmailDTO) emailsArrayList.get(i);
 			System.out.println("email1.getSubject(): " + email1.getSubject());
 			System.out.println("email1.getUid(): " + email1.getUid());
 		}
 		System.out.println("============== getEmailsUsingRangeWithSortExample() end ============");
	}
	
	/**
	 * For each contact whose company starts with the fixed prefix, prints the current first two
	 * address lines, sets new values on the business address it returns, and saves the contact.
	 * Every other contact prints a not-updated line.
	 */
	public static void updateBusinessAddress() throws ExchangeGeneralException {
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		ArrayList contacts = eci.getContacts();
		for (int currentContact = 0; currentContact < contacts.size(); currentContact++) {		
 			ExchangeContactDTO contactDTO = (ExchangeContactDTO) contacts.get(currentContact);
 			// String.valueOf turns a null company into the text null, so startsWith never runs on
 			// null. A company that begins with the prefix and has more words after it matches; a
 			// missing company does not.
 			if(String.valueOf(contactDTO.getCompany()).startsWith("Example Corp")){
 				ExchangeAddressDTO businessAddress = contactDTO.getBusinessAddress();
 				System.out.println("address1: " + businessAddress.getAddress1());
 				System.out.println("address2: " + businessAddress.getAddress2());
 				
 				businessAddress.setAddress1("YES");
 				businessAddress.setAddress2("NO");
 				businessAddress.setCity("Sample City");
				businessAddress.setCountryOrRegion("Germany");
				businessAddress.setPostcode("00000");
				businessAddress.setProvinceOrState("NRW");
				// The street holds two lines joined by a newline character.
				businessAddress.setStreet("Sample house\nExample Street 1");
				
				eci.updateContact(contactDTO);
 				System.out.println("look at the contact list to see that the contact was updated.");
 			} else {
 				System.out.println("contact was not updated.");
 			}
 		}
	}
	
	/**
	 * Sets a fixed display name on each contact whose email equals the fixed address exactly and
	 * saves it. Every other contact prints a not-updated line.
	 */
	public static void updateDisplayName() throws ExchangeGeneralException{
		ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		eci = ecf.createExchangeConnector(exchangeHost, userName, password, exchangeVersion, useSsl, mailboxName);
		ArrayList contacts = eci.getContacts();
		for (int currentContact = 0; currentContact < contacts.size(); currentContact++) {		
 			ExchangeContactDTO contactDTO = (ExchangeContactDTO) contacts.get(currentContact);
 			if ("test_email11@domain1.com".equals(contactDTO.getEmail())){
				// The other fields of the fetched contact are left as they came back from
				// getContacts.
				contactDTO.setDisplayname("displayname25feb");		
				eci.updateContact(contactDTO);
 				System.out.println("look at the contact list to see that the contact was updated.");
 			} else {
 				System.out.println("contact was not updated.");
 			}
 		}
	}
}
