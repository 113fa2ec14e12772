package jec;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.MailServerStandIn;

/**
 * Starts the mail server stand-in on free ports for one test class, with the accounts alice and bob
 * (password "secret") of example.com.
 */
public abstract class StandInTestBase {
	protected static MailServerStandIn server;

	@BeforeClass
	public static void startStandIn() throws IOException {
		server = MailServerStandIn.start(0, 0, "example.com", new String[] {"alice:secret", "bob:secret"});
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
	}

	/** A connector for the user's own mailbox, made as JecExample makes it. */
	protected static ExchangeConnector connect(String user) {
		return new ExchangeConnectorFactory().createExchangeConnector(host(), user, "secret", "Exchange", false, user);
	}

	protected static String host() {
		return "localhost:" + server.getHttpPort();
	}
}
