package jec.framework.exchange.methods;

import jec.framework.exchange.webdav.PropPatchMethod;

/**
 * BPROPPATCH sent to the item's folder with the item as its target; it creates the item when it
 * does not exist yet.
 */
public class BPropPatchMethod extends PropPatchMethod {
    private String itemUrl;

    public BPropPatchMethod(String itemUrl) {
        // The request goes to the folder, e.g. ".../Inbox/" for ".../Inbox/a.eml".
        super(BDeleteMethod.parentFolder(itemUrl));
        this.itemUrl = itemUrl;
    }

    @Override
    public String getName() {
        return "BPROPPATCH";
    }

    @Override
    protected String targetXml() {
        return BDeleteMethod.target(itemUrl);
    }
}
