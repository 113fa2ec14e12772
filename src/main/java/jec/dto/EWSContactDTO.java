/*
 * Holds a contact's EWS fields and inherits the item id and change key from EWSDTO. Every field is
 * private, with a plain getter and setter that store the value as given, so the ExchangeAddressDTO
 * objects and other references are shared with the caller. Every String field starts null. On
 * update a null field is left unchanged, so an update built from a fresh object changes only the
 * fields that were set.
 */
package jec.dto;

/**
 * A contact for EwsRequestBuilder.buildCreateContact / buildUpdateContact. On update a null field
 * is left unchanged and "" deletes it. bodyType: 0 = Text, else HTML. birthday: an xs:dateTime
 * string. postalAddressIndex: -1 unset, 0 None, 1 Home, 2 Business, 3 Other.
 */
public class EWSContactDTO extends EWSDTO {
    private String body;
    /**
     * The int default 0 means a new contact's body is Text unless this is set.
     */
    private int bodyType;
    /**
     * A single String, not a list.
     */
    private String categoriesStr;
    private String fileAs;
    private String firstName;
    private String initials;
    private String middleName;
    private String nickName;
    private String surname;
    private String companyName;
    private String department;
    private String jobTitle;
    private String manager;
    private String assistantName;
    /**
     * Kept as a String, so no Date conversion happens here. The caller supplies the xs:dateTime
     * form, e.g. "1980-05-17T00:00:00Z", and "" on update deletes the birthday.
     */
    private String birthday;
    private String businessHomePage;
    /**
     * The three email slots are numbered, each with its own display name. Nothing here requires an
     * address when a display name is set.
     */
    private String emailAddress1;
    private String emailAddress1DisplayName;
    private String emailAddress2;
    private String emailAddress2DisplayName;
    private String emailAddress3;
    private String emailAddress3DisplayName;
    /**
     * Three numbered IM slots, set independently of one another.
     */
    private String imAddress1;
    private String imAddress2;
    private String imAddress3;
    /**
     * Phone and fax numbers are free text; no format is checked.
     */
    private String businessPhone;
    private String businessPhone2;
    private String homePhone;
    private String homePhone2;
    private String mobilePhone;
    private String businessFax;
    private String homeFax;
    /**
     * The three address objects match postalAddressIndex values 2 (Business), 1 (Home) and 3
     * (Other).
     */
    private ExchangeAddressDTO businessAddress;
    private ExchangeAddressDTO homeAddress;
    private ExchangeAddressDTO otherAddress;
    /**
     * Starts at -1 (unset), unlike bodyType, whose default 0 already has a meaning.
     */
    private int postalAddressIndex = -1;

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public int getBodyType() { return bodyType; }
    /**
     * Any value other than 0 selects HTML, so 1 and 2 both mean HTML.
     */
    public void setBodyType(int bodyType) { this.bodyType = bodyType; }

    public String getCategoriesStr() { return categoriesStr; }
    public void setCategoriesStr(String categoriesStr) { this.categoriesStr = categoriesStr; }

    public String getFileAs() { return fileAs; }
    public void setFileAs(String fileAs) { this.fileAs = fileAs; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getInitials() { return initials; }
    public void setInitials(String initials) { this.initials = initials; }

    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }

    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }

    public String getSurname() { return surname; }
    public void setSurname(String surname) { this.surname = surname; }

    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public String getJobTitle() { return jobTitle; }
    public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }

    public String getManager() { return manager; }
    public void setManager(String manager) { this.manager = manager; }

    public String getAssistantName() { return assistantName; }
    public void setAssistantName(String assistantName) { this.assistantName = assistantName; }

    public String getBirthday() { return birthday; }
    /**
     * Stores the string without checking its format.
     */
    public void setBirthday(String birthday) { this.birthday = birthday; }

    public String getBusinessHomePage() { return businessHomePage; }
    public void setBusinessHomePage(String businessHomePage) { this.businessHomePage = businessHomePage; }

    public String getEmailAddress1() { return emailAddress1; }
    public void setEmailAddress1(String emailAddress1) { this.emailAddress1 = emailAddress1; }

    public String getEmailAddress1DisplayName() { return emailAddress1DisplayName; }
    public void setEmailAddress1DisplayName(String emailAddress1DisplayName) { this.emailAddress1DisplayName = emailAddress1DisplayName; }

    public String getEmailAddress2() { return emailAddress2; }
    public void setEmailAddress2(String emailAddress2) { this.emailAddress2 = emailAddress2; }

    public String getEmailAddress2DisplayName() { return emailAddress2DisplayName; }
    public void setEmailAddress2DisplayName(String emailAddress2DisplayName) { this.emailAddress2DisplayName = emailAddress2DisplayName; }

    public String getEmailAddress3() { return emailAddress3; }
    public void setEmailAddress3(String emailAddress3) { this.emailAddress3 = emailAddress3; }

    public String getEmailAddress3DisplayName() { return emailAddress3DisplayName; }
    public void setEmailAddress3DisplayName(String emailAddress3DisplayName) { this.emailAddress3DisplayName = emailAddress3DisplayName; }

    public String getImAddress1() { return imAddress1; }
    public void setImAddress1(String imAddress1) { this.imAddress1 = imAddress1; }

    public String getImAddress2() { return imAddress2; }
    public void setImAddress2(String imAddress2) { this.imAddress2 = imAddress2; }

    public String getImAddress3() { return imAddress3; }
    public void setImAddress3(String imAddress3) { this.imAddress3 = imAddress3; }

    public String getBusinessPhone() { return businessPhone; }
    public void setBusinessPhone(String businessPhone) { this.businessPhone = businessPhone; }

    public String getBusinessPhone2() { return businessPhone2; }
    public void setBusinessPhone2(String businessPhone2) { this.businessPhone2 = businessPhone2; }

    public String getHomePhone() { return homePhone; }
    public void setHomePhone(String homePhone) { this.homePhone = homePhone; }

    public String getHomePhone2() { return homePhone2; }
    public void setHomePhone2(String homePhone2) { this.homePhone2 = homePhone2; }

    public String getMobilePhone() { return mobilePhone; }
    public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }

    public String getBusinessFax() { return businessFax; }
    public void setBusinessFax(String businessFax) { this.businessFax = businessFax; }

    public String getHomeFax() { return homeFax; }
    public void setHomeFax(String homeFax) { this.homeFax = homeFax; }

    public ExchangeAddressDTO getBusinessAddress() { return businessAddress; }
    public void setBusinessAddress(ExchangeAddressDTO businessAddress) { this.businessAddress = businessAddress; }

    public ExchangeAddressDTO getHomeAddress() { return homeAddress; }
    public void setHomeAddress(ExchangeAddressDTO homeAddress) { this.homeAddress = homeAddress; }

    public ExchangeAddressDTO getOtherAddress() { return otherAddress; }
    public void setOtherAddress(ExchangeAddressDTO otherAddress) { this.otherAddress = otherAddress; }

    public int getPostalAddressIndex() { return postalAddressIndex; }
    /**
     * Stores any int; values outside -1..3 are not rejected here.
     */
    public void setPostalAddressIndex(int postalAddressIndex) { this.postalAddressIndex = postalAddressIndex; }
}
