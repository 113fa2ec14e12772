package jec.framework.exchange.webdav;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * PROPPATCH that creates or updates one item. addProperty escapes the value; addRawProperty passes
 * ready-made XML, which may use the prefixes declared on the root: ex (exchange), x (xml:),
 * ud (user defined fields), m (httpmail) and D (DAV:).
 */
public class PropPatchMethod extends XMLResponseMethodBase {
    private StringBuffer properties = new StringBuffer();

    public PropPatchMethod(String url) {
        super(url);
        setRequestHeader("Content-Type", "text/xml; charset=utf-8");
    }

    @Override
    public String getName() {
        return "PROPPATCH";
    }

    public void addProperty(String name, String value, String prefix, String nsURI) {
        properties.append("<" + prefix + ":" + name + " xmlns:" + prefix + "=\"" + nsURI + "\">" + escapeXml(value) + "</" + prefix + ":" + name + ">");
    }

    public void addRawProperty(String xml) {
        properties.append(xml);
    }

    /**
     * Markup placed before the set element; the batch variant names its target item here.
     */
    protected String targetXml() {
        return "";
    }

    @Override
    public String generateRequestBody() {
        return "<?xml version=\"1.0\"?><D:propertyupdate xmlns:D=\"DAV:\" xmlns:ex=\"http://schemas.microsoft.com/exchange/\" xmlns:x=\"xml:\""
                + " xmlns:ud=\"http://schemas.microsoft.com/mapi/string/{00020329-0000-0000-C000-000000000046}/\" xmlns:m=\"urn:schemas:httpmail:\">"
                + targetXml() + "<D:set><D:prop>" + properties + "</D:prop></D:set></D:propertyupdate>";
    }

    // null is written as an empty value
    protected static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
