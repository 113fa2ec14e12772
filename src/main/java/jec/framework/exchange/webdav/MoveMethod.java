package jec.framework.exchange.webdav;

import java.io.IOException;
import java.io.InputStream;

import jec.utils.AppLogger;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * MOVE of one item. A destination that is a folder URL (ending in "/") keeps the item's name there;
 * any other destination is the item's new URL. Only the response status is recorded.
 */
public class MoveMethod extends XMLResponseMethodBase {
    /**
     * Stays -1 until a response is parsed.
     */
    int statusCode = -1;

    public MoveMethod(String folderPath, String itemUrl, String destinationUrl) {
        super(itemUrl);
        AppLogger.getLogger().debug("move from " + folderPath + ": " + itemUrl + " to " + destinationUrl);
        setRequestHeader("Destination", destinationUrl);
    }

    @Override
    public String getName() {
        return "MOVE";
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
