package jec.dto;

import java.io.Serializable;

import jec.utils.RecipientUtils;

/**
 * A Dto for each event attendee.
 * 
 */
public class ExchangeEventAttendeeDTO implements Serializable {
    
    /**
     * These type codes are compared with == in ExchangeEventDTO to split attendees into the To and
     * Cc strings.
     */
    public static final int ATTENDEE_TYPE_REQUIRED=1;
    public static final int ATTENDEE_TYPE_ORGENIZER=2;
    public static final int ATTENDEE_TYPE_OPTIONAL=3;
    public static final int ATTENDEE_TYPE_RESOURCE=4;

    private String emailAddr;
    private String displayName;
    /**
     * New attendees count as required until setType is called, so getToEmailAsStr picks them up by
     * default.
     */
    private int type=ATTENDEE_TYPE_REQUIRED;
    private String displayNameAndEmailStr;
    private String responseType;
	
    /**
     * @return the responseType
     */
    public String getResponseType() {
        return responseType;
    }
    /**
     * @param responseType the responseType to set
     */
    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
    

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * @return the emailAddr
     */
    public String getEmailAddr() {
        return emailAddr;
    }

    /**
     * @param displayName the displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param emailAddr the emailAddr to set
     */
    public void setEmailAddr(String emailAddr) {
        this.emailAddr = emailAddr;
    }
    /**
     * @return the displayNameAndEmailStr
     */
    public String getDisplayNameAndEmailStr() {
        return displayNameAndEmailStr;
    }
    /**
     * Gets the the Attendee and parsed the Display name and the email.
     * @param displayNameAndEmailStr the displayNameAndEmailStr to set
     * @post: set displayName and email address.
     */
    public void setDisplayNameAndEmailStr(String displayNameAndEmailStr) {
        this.displayNameAndEmailStr = displayNameAndEmailStr;
        // Parsing runs on every set, so email and display name follow the latest combined string,
        // except where the parser returns null for a part.
        splitDisplayNameAndEmail(displayNameAndEmailStr);
    }

    /**
     * Gets the the Attendee and parsed the Display name and the email.
     * @post: set displayName and email address.
     * @param displayNameAndEmailStr
     */
    private void splitDisplayNameAndEmail(String displayNameAndEmailStr) {
        // Index 0 holds the email and index 1 the display name; a null part leaves the current
        // value as it was.
        String[] email_name = RecipientUtils.parseNameAndEmail(displayNameAndEmailStr);

        //set email address
        if(email_name[0] != null) { setEmailAddr(email_name[0]);}

        //set the name
        if(email_name[1] != null ) { setDisplayName(email_name[1]);}
    }
  

}
