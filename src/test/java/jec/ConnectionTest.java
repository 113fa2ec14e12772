/*
 * Checks how connectors sign in to the test server: basic sign-in, form-based sign-in, NTLM, and a
 * factory built with a licence path. Wrong passwords and a missing form path must raise
 * AuthenticationException, and server.getLastSignIn confirms which account the server saw.
 */
package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Test;

import jec.framework.exchange.exception.AuthenticationException;

public class ConnectionTest extends StandInTestBase {

	@Test
	public void authenticateWithBasicSignIn() throws Exception {
		connect("alice").authenticate();
		assertEquals("alice", server.getLastSignIn());
	}

	@Test
	public void authenticateWithFormSignIn() throws Exception {
		ExchangeConnector eci = connect("bob");
		eci.setUseFba(true);
		eci.authenticate();
		assertEquals("bob", server.getLastSignIn());
		// without the sign-in form there is no session, even with the right password
		ExchangeConnector noForm = connect("bob");
		noForm.setUseFba(true);
		// The path points to no sign-in form, so authenticate must fail even though the password
		// is right.
		noForm.setFbaPath("/exchweb/bin/auth/missing");
		try {
			noForm.authenticate();
			fail("signed in without the sign-in form");
		} catch (AuthenticationException expected) {
		}
	}

	@Test
	public void wrongPasswordFailsWithAuthenticationException() throws Exception {
		// Both connectors use the same wrong password; the second uses form sign-in, so each kind
		// of sign-in is checked to reject it.
		ExchangeConnectorInterface[] connectors = {
				new ExchangeConnectorFactory().createExchangeConnector(host(), "alice", "wrong", "Exchange", false, "alice"),
				new ExchangeConnectorFactory().createExchangeConnector(host(), "alice", "wrong", "Exchange", false, "alice")};
		connectors[1].setUseFba(true);
		for (int i = 0; i < connectors.length; i++) {
			try {
				connectors[i].authenticate();
				fail("a wrong password was accepted");
			} catch (AuthenticationException expected) {
			}
		}
	}

	@Test
	public void ntlmConnectorReachesTheMailbox() throws Exception {
		// The extra true argument asks the factory for an NTLM connector; the domain is set before
		// the first request.
		ExchangeConnectorInterface eci = new ExchangeConnectorFactory().createExchangeConnector(host(), "alice", "secret", "Exchange", false, "alice", true);
		eci.setDomain("EXAMPLE");
		// An empty result from the epoch onward still shows that the mailbox was reached.
		assertEquals(0, eci.getEmails(new Date(0)).size());
		ExchangeConnector switched = connect("bob");
		// An existing basic connector is switched to NTLM before it signs in.
		switched.setUseNTLMAuthentication(true);
		switched.authenticate();
	}

	@Test
	public void connectorFromALicenceFileFactoryWorks() throws Exception {
		ExchangeConnector eci = new ExchangeConnectorFactory("/opt/licence").createExchangeConnector(host(), "bob", "secret", "Exchange", false, "bob");
		eci.authenticate();
		assertEquals("bob", server.getLastSignIn());
	}
}
