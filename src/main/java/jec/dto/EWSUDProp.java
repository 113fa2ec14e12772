package jec.dto;

/**
 * A user-defined (PublicStrings extended) property: name, EWS PropertyType (e.g. "String") and value.
 */
public class EWSUDProp {
    private String name;
    /**
     * Defaults to "String"; set it for other types so the value is read as that type, e.g.
     * "Integer" with "42".
     */
    private String type = "String";
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
