/*
 * Holds one contact's fields as a mutable bean: names, company, phones, faxes, three emails with
 * separate display strings, three IM addresses, dates, notes and three ExchangeAddressDTO objects.
 * It inherits the URL and unique id from ExchangeDTO, whose getter generates an id on first read
 * when none was set. Most accessors store and return values as given. getUserDefinedFields creates
 * its map lazily, containsCategory scans the categories Vector, and setMailingAddressIndex accepts
 * only 0 to 3, logging a warning and keeping the old value for anything else.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import jec.utils.AppLogger;

/**
 * Serializable both here and through ExchangeDTO; every instance field is a String, Date, int,
 * Vector, HashMap or ExchangeAddressDTO, and the last of these is Serializable too.
 */
public class ExchangeContactDTO extends ExchangeDTO implements Serializable {    
    public static String DISTRIBUTION_LIST = "urn:content-classes:group";    
	
    private String uid = null;   	
    private String firstName = null;
    private String middleName = null;
    private String lastName = null;   
    private String company = null;
    private String webAddress = null;
    private String jobTitle = null;
    private String personalTitle  = null;
	
    /**
     * Each address is null until set, and its getter returns the stored object itself, so edits
     * made through that object change this contact.
     */
    private ExchangeAddressDTO businessAddress = null;
    private ExchangeAddressDTO homeAddress = null;
    private ExchangeAddressDTO otherAddress = null;
    /**
     * -1 means no mailing address was chosen; the setter only ever stores 0, 1, 2 or 3, so once a
     * valid index is stored -1 cannot come back.
     */
    private int mailingAddressIndex = -1;

    private String telBusiness = null;
    private String telBusiness2 = null;
    private String telMobile= null;
    private String telHome = null;
    private String telOther = null;		

    private String fax = null;
    private String email = null;
    private String email2 = null;
    private String email3 = null;
	
    private String emailDisplay = null;
    private String email2Display = null;
    private String email3Display = null;	
	
    private Date birthDay = null;
	
    private String telHome2 = null;
    private String homeFax = null;
    private String otherFax = null;
    private String fileAs = null;

    private String textDescription = null;
    private Date lastModified;

    /**
     * Defaults to 0 and is stored without any range check, unlike mailingAddressIndex.
     */
    private int fileAsId = 0;

    /**
     * Stays null until setCategories; containsCategory copes with null, but getCategories returns
     * it as is.
     */
    private Vector categories = null; // of String
    /**
     * Created on the first getUserDefinedFields call rather than at construction.
     */
    private HashMap userDefinedFields = null;

    private String imAddress1 = null;
    private String imAddress2 = null;
    private String imAddress3 = null;

    private String contentclass = null;
    private String displayname = null;

    public String getPersonalTitle() {
		
        return personalTitle;
    }

    public void setPersonalTitle(String argPersonalTitle) {
        personalTitle = argPersonalTitle;
    }
	
    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    /**
     * Free text; nothing in this class compares it with DISTRIBUTION_LIST.
     */
    public String getContentclass() {
        return contentclass;
    }

    public void setContentclass(String contentclass) {
        this.contentclass = contentclass;
    }    

   
    /**
     * Never returns null: a null map is replaced by a new empty HashMap, and the same map is
     * returned on every call, so the caller's puts persist. After setUserDefinedFields(null), the
     * next call creates a fresh empty map.
     */
    public HashMap getUserDefinedFields() {
        if (userDefinedFields == null) {
            userDefinedFields = new HashMap();
        }
        return userDefinedFields;
    }
    public void setUserDefinedFields(HashMap userDefinedFields) {
        this.userDefinedFields = userDefinedFields;
    }

    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
	
    public String getFirstName() {
        return firstName;
    }
	
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
	
    public String getLastName() {
        return lastName;
    }
	
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    
    public ExchangeAddressDTO getBusinessAddress() {
        return businessAddress;
    }
    public void setBusinessAddress(ExchangeAddressDTO businessAddress) {
        this.businessAddress = businessAddress;
    }
    public ExchangeAddressDTO getHomeAddress() {
        return homeAddress;
    }
    public void setHomeAddress(ExchangeAddressDTO homeAddress) {
        this.homeAddress = homeAddress;
    }
    public ExchangeAddressDTO getOtherAddress() {
        return otherAddress;
    }
    public void setOtherAddress(ExchangeAddressDTO otherAddress) {
        this.otherAddress = otherAddress;
    }

    public String getCompany() {
        return company;
    }
	
    public void setCompany(String company) {
        this.company = company;
    }
	
    public String getWebAddress() {
        return webAddress;
    }
	
    public void setWebAddress(String webAddress) {
        this.webAddress = webAddress;
    }
	
    public String getEmail() {
        return email;
    }
	
    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public String getFax() {
        return fax;
    }
	
    public void setFax(String fax) {
        this.fax = fax;
    }
    
    public String getJobTitle() {
        return jobTitle;
    }
	
    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }
	
    public String getMiddleName() {
        return middleName;
    }
	
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }
    
    public String getTelBusiness() {
        return telBusiness;
    }
	
    public void setTelBusiness(String telBusiness) {
        this.telBusiness = telBusiness;
    }

    public String getTelBusiness2() {
        return telBusiness2;
    }
	
    public void setTelBusiness2(String telBusiness2) {
        this.telBusiness2 = telBusiness2;
    }
	
    public String getTelHome() {
        return telHome;
    }
	
    public void setTelHome(String telHome) {
        this.telHome = telHome;
    }
    
    public String getTelMobile() {
        return telMobile;
    }
	
    public void setTelMobile(String telMobile) {
        this.telMobile = telMobile;
    }
    
    public String getTelOther() {
        return telOther;
    }
	
    public void setTelOther(String telOther) {
        this.telOther = telOther;
    }    

    public Vector getCategories() {
        return categories;
    }

	
    public void setCategories(Vector categories) {
        this.categories = categories;
    }

    /**
     * Scans every element with equals, so matching is exact and case-sensitive. For example,
     * categories ["Work", "Home"] gives true for "Home" and false for "home". Each element is cast
     * and dereferenced, so all elements must be non-null Strings. A null argument gives false, and
     * so does a null or empty Vector.
     */
    public boolean containsCategory(String category) {
        boolean found = false;
		
        if (categories != null && categories.size() > 0) {
            for (int i = 0 ; i < categories.size() ; i++) {
                if (((String)categories.get(i)).equals(category)) {
                    found = true;
                }	
            }
        }
		
        return found;
    }

    public int getFileAsId() {
        return fileAsId;
    }	
	
    public void setFileAsId(int fileAsId) {
        this.fileAsId = fileAsId;
    }
    
    /**
     * Dates are kept as the references passed in; neither setter copies them.
     */
    public Date getBirthDay() {
        return birthDay;
    }
    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }
    public String getTelHome2() {
        return telHome2;
    }
    public void setTelHome2(String telHome2) {
        this.telHome2 = telHome2;
    }
    public String getHomeFax() {
        return homeFax;
    }
    public void setHomeFax(String homeFax) {
        this.homeFax = homeFax;
    }
    public String getOtherFax() {
        return otherFax;
    }
    public void setOtherFax(String otherFax) {
        this.otherFax = otherFax;
    }
    public String getFileAs() {
        return fileAs;
    }
    public void setFileAs(String fileAs) {
        this.fileAs = fileAs;
    }
    
    /**
     * The three display strings are stored apart from email, email2 and email3, and setting one
     * never changes its partner.
     */
    public String getEmailDisplay() {
        return emailDisplay;
    }
    public void setEmailDisplay(String emailDisplay) {
        this.emailDisplay = emailDisplay;
    }
    public String getEmail2Display() {
        return email2Display;
    }
    public void setEmail2Display(String email2Display) {
        this.email2Display = email2Display;
    }
    public String getEmail3Display() {
        return email3Display;
    }
    public void setEmail3Display(String email3Display) {
        this.email3Display = email3Display;
    }    
    
    public int getMailingAddressIndex() {
        return mailingAddressIndex;
    }
    /**
     * Example: a call with 2 stores 2, and a later call with 5 logs a warning and leaves 2 in
     * place. Every call is checked, so the field is always -1 or 0 to 3.
     */
    public void setMailingAddressIndex(int mailingAddressIndex) {
        if (mailingAddressIndex == 0 || mailingAddressIndex == 1 || mailingAddressIndex == 2 || mailingAddressIndex == 3) {
            this.mailingAddressIndex = mailingAddressIndex;
        } else {
            AppLogger.getLogger().warn("mailingAddressIndex should be 0, 1, 2 or 3. mailingAddressIndex is not set.");
        }
    }
    public String getTextDescription() {
        return textDescription;
    }
    public void setTextDescription(String textDescription) {
        this.textDescription = textDescription;
    }
    
    public Date getLastModified() {
        return lastModified;
    }
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The three IM addresses are independent fields with no format check.
     */
    public String getImAddress1() {
        return imAddress1;
    }
    public void setImAddress1(String imAddress1) {
        this.imAddress1 = imAddress1;
    }
    public String getImAddress2() {
        return imAddress2;
    }
    public void setImAddress2(String imAddress2) {
        this.imAddress2 = imAddress2;
    }
    public String getImAddress3() {
        return imAddress3;
    }
    public void setImAddress3(String imAddress3) {
        this.imAddress3 = imAddress3;
    }   
}
