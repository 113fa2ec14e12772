package jec.framework.exchange.methods;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * BDELETE sent to the item's folder with the item as its one target.
 */
public class BDeleteMethod extends XMLResponseMethodBase {

    public BDeleteMethod(String itemUrl) {
        super(parentFolder(itemUrl));
        setRequestHeader("Content-Type", "text/xml; charset=utf-8");
        setRequestBody("<?xml version=\"1.0\"?><D:delete xmlns:D=\"DAV:\">" + target(itemUrl) + "</D:delete>");
    }

    @Override
    public String getName() {
        return "BDELETE";
    }

    // the folder URL of an item URL, with its trailing slash
    static String parentFolder(String itemUrl) {
        return itemUrl.substring(0, itemUrl.lastIndexOf('/') + 1);
    }

    static String target(String itemUrl) {
        // '&' is escaped first so the entities added for '<' and '>' are not escaped again.
        return "<D:target><D:href>" + itemUrl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</D:href></D:target>";
    }
}
