package jec.dto;

/**
 * Sort order of an EWS FindItem: one field (an EWS FieldURI such as "item:DateTimeReceived")
 * ascending or descending.
 */
public class EWSSorter {
    /**
     * Default: oldest received first.
     */
    private String fieldURI = "item:DateTimeReceived";
    private boolean ascending = true;

    public EWSSorter() {
    }

    public EWSSorter(String fieldURI, boolean ascending) {
        this.fieldURI = fieldURI;
        this.ascending = ascending;
    }

    public void setFieldURI(String fieldURI) {
        this.fieldURI = fieldURI;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /** The &lt;SortOrder&gt; element (messages namespace, t = types). */
    public String getXmlString() {
        // fieldURI goes into the attribute as given, so it must be a plain FieldURI without quotes
        // or &.
        return "<SortOrder><t:FieldOrder Order=\"" + (ascending ? "Ascending" : "Descending") + "\"><t:FieldURI FieldURI=\""
                + fieldURI + "\"/></t:FieldOrder></SortOrder>";
    }
}
