package jec.framework.exchange.methods;

/**
 * Sends a saved item: a BMOVE on the mailbox that moves the item to the mailbox's submission URI.
 */
public class BSubmitMethod extends BMoveMethod {

    public BSubmitMethod(String mailboxUrl, String itemUrl, String submissionUrl) {
        // mailboxUrl is the request URL; submissionUrl becomes the Destination header.
        super(mailboxUrl, itemUrl, submissionUrl);
    }
}
