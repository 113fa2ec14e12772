package jec.framework.exchange.methods;

import java.io.IOException;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * BMOVE sent to a folder: moves the target item to the Destination (a folder URL keeps the item's
 * name). With a timeout and a retry count set, the reply is awaited for up to retryCount seconds,
 * checked every timeout ms; without one it fails with IOException("ParseResponseTimeOut").
 */
public class BMoveMethod extends XMLResponseMethodBase {
    private int timeout = 0;
    private int retryCount = 0;

    public BMoveMethod(String folderUrl, String itemUrl, String destinationUrl) {
        super(folderUrl);
        setRequestHeader("Destination", destinationUrl);
        setRequestHeader("Content-Type", "text/xml; charset=utf-8");
        setRequestBody("<?xml version=\"1.0\"?><D:move xmlns:D=\"DAV:\">" + BDeleteMethod.target(itemUrl) + "</D:move>");
    }

    @Override
    public String getName() {
        return "BMOVE";
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    protected void writeRequest(HttpState state, HttpConnection conn) throws IOException, HttpException {
        super.writeRequest(state, conn);
        // With either value zero or below, no waiting happens here.
        if (timeout <= 0 || retryCount <= 0) {
            return;
        }
        // Each check counts as a full timeout, so retryCount 5 and timeout 500 allow at most 10
        // checks.
        for (long waited = 0; waited < retryCount * 1000L; waited += timeout) {
            if (conn.isResponseAvailable(timeout)) {
                return;
            }
        }
        // The request has already been written, so the server may still carry out the move.
        throw new IOException("ParseResponseTimeOut");
    }
}
