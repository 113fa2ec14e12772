package jec.dto;

/**
 * A WebDAV sorter.
 * 
 */
public class Sorter extends WebDAVFields {
    /**
     * These type codes are public and non-final, so they can be reassigned at runtime.
     */
    public static int TYPE_DATE_RECEIVED_ASCENDING=1;
    public static int TYPE_DATE_RECEIVED_DESCENDING=2;
    public static int TYPE_FIELD_ASCENDING=3;
    public static int TYPE_FIELD_DESCENDING=4;
    /**
     * 1 matches TYPE_DATE_RECEIVED_ASCENDING.
     */
    private int type = 1;
    private String fieldName = "urn:schemas:httpmail:datereceived";
    
    public Sorter(){}
    public Sorter(int type){ this.type=type;}
    public Sorter(int type, String fieldName){ this.type=type; this.fieldName=fieldName;}
    
    public void setType(int type){
        this.type=type;
    }

    public int getType(){
        return this.type;
    }

    /**
     * 
     * Generates the sorter string to be used in the query.
     * Currently it supports only:
     * "ORDER BY datereceived asc"
     * "ORDER BY datereceived desc"
     * "ORDER BY .. SET BY USER ..."
     * 
     */
    public String getSorterStr(){
        // Stays null when the type matches none of the four codes.
        String sorter = null;
        if(getType()==TYPE_DATE_RECEIVED_ASCENDING){
            // Both date-received cases use the fixed field and ignore fieldName.
            sorter ="ORDER BY "+'"'+"urn:schemas:httpmail:datereceived"+'"'+" ";
            sorter+="ASC ";
        }else if(getType()==TYPE_DATE_RECEIVED_DESCENDING){
            sorter ="ORDER BY "+'"'+"urn:schemas:httpmail:datereceived"+'"'+" ";
            sorter+="DESC ";
        }else if(getType()==TYPE_FIELD_DESCENDING){
            // fieldName is quoted as given and not escaped.
            sorter="ORDER BY "+'"'+fieldName+'"'+" ";
            sorter+="DESC ";
        }else if(getType()==TYPE_FIELD_ASCENDING){
            sorter="ORDER BY "+'"'+fieldName+'"'+" ";
            sorter+="ASC ";
        }
        
        return sorter;
    }
}
