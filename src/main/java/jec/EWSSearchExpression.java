package jec;

/**
 * Restriction of an EWS FindItem: one comparison of a field (an EWS FieldURI such as
 * "item:Subject") with a constant, e.g. operator "IsEqualTo", "IsNotEqualTo", "IsGreaterThan",
 * "IsGreaterThanOrEqualTo", "IsLessThan" or "IsLessThanOrEqualTo".
 */
public class EWSSearchExpression {
    private String fieldURI;
    private String operator;
    private String value;

    public EWSSearchExpression(String fieldURI, String operator, String value) {
        this.fieldURI = fieldURI;
        this.operator = operator;
        this.value = value;
    }

    /** The &lt;Restriction&gt; element (messages namespace, t = types). */
    public String getSearchXmlStr() {
        // & is replaced first so the &amp; made for the other characters is not escaped again;
        // e.g. a<b&c becomes a&lt;b&amp;c.
        String constant = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
        return "<Restriction><t:" + operator + "><t:FieldURI FieldURI=\"" + fieldURI + "\"/><t:FieldURIOrConstant><t:Constant Value=\""
                + constant + "\"/></t:FieldURIOrConstant></t:" + operator + "></Restriction>";
    }
}
