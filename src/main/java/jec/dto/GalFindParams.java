/*
 * Collects optional GalFind search terms through setters and turns them into a query-string
 * fragment in generateParams. A field that was never set stays null and is left out of the result.
 */
package jec.dto;

/**
 * Parameters of a GalFind query.
 * 
 */
public class GalFindParams {
    private String firstName;
    private String lastName;
    private String displayName;
    private String office;
    private String aliasName;
    
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public void setOffice(String office) {
        this.office = office;
    }
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }
    
    /**
     * Writes fn, ln, dn, of, an in that fixed order, skipping null fields and putting & before
     * every term after the first. Example: lastName "Smith" and office "B2" give "ln=Smith&of=B2";
     * all null gives "". Values are appended as given, so an empty string still produces a term
     * such as "fn=".
     */
    public String generateParams(){
        StringBuffer result=new StringBuffer();
        
        if(this.firstName!=null){
            result.append("fn="+this.firstName);
        }
        
        if(this.lastName!=null){
            if(result.length()==0)result.append("ln="+this.lastName); else result.append("&ln="+this.lastName);
        }
        
        if(this.displayName!=null){
            if(result.length()==0)result.append("dn="+this.displayName); else result.append("&dn="+this.displayName);
        }
        
        if(this.office!=null){
            if(result.length()==0)result.append("of="+this.office); else result.append("&of="+this.office);
        }
        
        if(this.aliasName!=null){
            if(result.length()==0)result.append("an="+this.aliasName); else result.append("&an="+this.aliasName);
        }
        
        return result.toString();
    }
   
}
