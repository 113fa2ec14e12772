/*
 * Sends a WebDAV DELETE request and keeps only the reply's status code, copied from the status
 * line when the response is parsed; the response stream is left unread.
 */
package jec.framework.exchange.webdav;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * HTTP DELETE method sent through the WebDAV client; it only records the response status code.
 */

public class ExchangeDeleteMethod extends XMLResponseMethodBase {
    int statusCode;


    public ExchangeDeleteMethod(String url) {
        super(url);
        // -1 means no response has been parsed yet, and getStatusCode returns it until
        // parseResponse runs.
        statusCode = -1;
    }

    @Override
    public String getName() {
        return "DELETE";
    }

    @Override
    public void parseResponse(InputStream inputstream, HttpState httpstate, HttpConnection httpconnection) throws IOException, HttpException {
        statusCode = getStatusLine().getStatusCode();
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }
}
