/*
 * Names WebDAV property URIs for mail, contact and calendar fields as string constants. Filter and
 * Sorter extend this class and so inherit these names.
 */
package jec.dto;

/**
 * Exchange WebDAV field names.
 */
public class WebDAVFields {
    
	/**
	 * These fields are static but not final, so assigning one changes it for every reader in the
	 * program. FIELD_datereceived has the same value as Sorter's default field name.
	 */
	public static String FIELD_datereceived="urn:schemas:httpmail:datereceived";
	public static String FIELD_lastmodified="DAV:getlastmodified";
	public static String FIELD_subject="urn:schemas:httpmail:subject";
	public static String FIELD_CONTACTS_givenName = "urn:schemas:contacts:givenName";
	public static String FIELD_CONTACTS_middlename = "urn:schemas:contacts:middlename";
	public static String FIELD_CONTACTS_lastname = "urn:schemas:contacts:sn";
	public static String FIELD_CONTACTS_fileas = "urn:schemas:contacts:fileas";
    public static String FIELD_CONTACTS_business_postalcode = "urn:schemas:contacts:postalcode";
    public static String FIELD_CONTACTS_home_postalcode = "urn:schemas:contacts:homePostalCode";
    public static String FIELD_CONTACTS_other_postalcode = "urn:schemas:contacts:otherPostalCode";
    
    /**
     * Unlike the urn: names above, this contact email field is a full http URI.
     */
    public static String FIELD_CONTACTS_email1 = "http://schemas.microsoft.com/mapi/email1emailaddress";
    
    public static String FIELD_EVENTS_startdate = "urn:schemas:calendar:dtstart";
    public static String FIELD_EVENTS_enddate = "urn:schemas:calendar:dtend";
    


  
}
