package jec;

/**
 * Creates connectors. Each call builds a new connector and makes no server call; the connection is
 * first used by the connector's own methods.
 */
public class ExchangeConnectorFactory {

	/**
	 * The licence file location given to the one-String constructor, kept as given.
	 */
	private String licenseLocation = null;

	public ExchangeConnectorFactory() {
	}

	public ExchangeConnectorFactory(String licenseLocation) {
		this.licenseLocation = licenseLocation;
	}

	/**
	 * prefix is the server's path prefix of the mailboxes ("Exchange" by default; "" for none);
	 * mailbox is the mailbox opened with the user's credentials.
	 */
	public ExchangeConnector createExchangeConnector(String host, String user, String password, String prefix, boolean useSsl, String mailbox) {
		return createExchangeConnector(host, user, password, prefix, useSsl, mailbox, false);
	}

	public ExchangeConnector createExchangeConnector(String host, String user, String password, String prefix, boolean useSsl, String mailbox, boolean useNtlm) {
		// The domain is always null here; assigning _prefix after construction replaces the
		// "Exchange" default, so a null prefix is stored as null.
		ExchangeConnector connector = new ExchangeConnector(host, null, mailbox, user, useSsl, password, useNtlm);
		connector._prefix = prefix;
		return connector;
	}
}
