/*
 * Sends a WebDAV request with the X-MS-ENUMATTS verb; everything else is inherited from the base
 * method.
 */
package jec.framework.exchange.webdav;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

public class ExchangeEnumAttsMethod extends XMLResponseMethodBase {


    public ExchangeEnumAttsMethod(String url) {
        super(url);
    }


    @Override
    public String getName() {
        return "X-MS-ENUMATTS";
    }

}
