package jec.dto;

/**
 * WebDAV filter.
 * 
 */
public class Filter extends WebDAVFields{
    private String fieldValue;
    private String fieldName;

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * 
     * Sets the Filter to the following clause:
     * "FIELD_NAME"="FIELD_VALUE"
     * 
     */
    public Filter(String fieldName,String fieldValue){
        this.fieldName=fieldName;
        this.fieldValue=fieldValue;
        
    }

    /**
     * 
     * Generates the Filter String expression.
     * 
     */
   
    public String generateFilterStr(){
        // single quotes in the value are doubled so it stays one literal
        String escapedValue = fieldValue == null ? null : fieldValue.replace("'", "''");
        String filterStr = "";
        filterStr += " WHERE";
        // The field name is wrapped in double quotes and is not escaped, so it must not contain a
        // double quote.
        filterStr+=" "+'"'+fieldName+'"'+"="+"'"+escapedValue+"'";
        return filterStr;
    }

    
}
