/*
 * Holds one GalFind result as seven string fields, each with a plain getter and setter and no
 * checks. All fields start as null, and none is derived from another. Callers fill and read it
 * field by field.
 */
package jec.dto;

public class GalFindDTO {
    private String displayName;
    private String telephone;
    private String office;
    private String title;
    private String company;
    /**
     * The account name and the email address are separate values; setting one leaves the other as
     * it was.
     */
    private String accountName;
    private String email;
    
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    public String getTelephone() {
        return telephone;
    }
    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
    public String getOffice() {
        return office;
    }
    public void setOffice(String office) {
        this.office = office;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getCompany() {
        return company;
    }
    public void setCompany(String company) {
        this.company = company;
    }
    public String getAccountName() {
        return accountName;
    }
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    
    
}
