/*
 * Pairs a display name with an email address; both start null and are stored as given.
 */
package jec.dto;

import java.io.Serializable;

/**
 * A display name and an email address.
 */
public class EmailAddressDTO implements Serializable {
    private String name;
    private String emailAddress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
