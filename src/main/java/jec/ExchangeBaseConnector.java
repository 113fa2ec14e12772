package jec;

import java.util.TimeZone;

/**
 * The connection settings and folder names that ExchangeConnector reads and writes.
 */
public class ExchangeBaseConnector {

	/** scheme and host with a trailing slash; the clients append the prefix and mailbox */
	protected String _url;
	/** the host as given, also the SMTP host */
	protected String _exchangeHost;
	protected String _prefix = "Exchange";
	protected String _mailbox;
	protected String _username;
	protected String _password;
	protected boolean _useSSL;
	protected String _domain;
	/** a Java zone ID; EventClient hands it to MeetingSender as "GMT+hh:mm" */
	protected String _timeZone;
	protected String _inboxFolderName = "Inbox";
	protected String _calendarFolderName = "Calendar";
	protected String _contactsFolderName = "Contacts";
	protected String _tasksFolderName = "Tasks";

	/**
	 * Same as the eight-argument form with the JVM's default zone.
	 */
	public ExchangeBaseConnector(String exchangeURL, String domain, String account, String username, boolean useSSL, String password, boolean useNtlm) {
		this(exchangeURL, domain, account, username, useSSL, password, useNtlm, null);
	}

	/**
	 * A null timeZoneOverride selects the JVM's default zone, with its summer time.
	 */
	public ExchangeBaseConnector(String exchangeHost, String domain, String account, String username, boolean useSSL, String password, boolean useNtlm, String timeZoneOverride) {
		_exchangeHost = exchangeHost;
		_url = (useSSL ? "https://" : "http://") + exchangeHost + "/";
		_domain = domain;
		_mailbox = account;
		_username = username;
		_useSSL = useSSL;
		_password = password;
		// The default zone's ID is read once here; later changes to the JVM default do not reach
		// this connector.
		_timeZone = timeZoneOverride == null ? TimeZone.getDefault().getID() : timeZoneOverride;
	}
}
