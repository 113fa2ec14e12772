/*
 * Plain mutable holder for one member's numeric id, display name and email address; setters store
 * values as given with no checks, and a new instance has id 0 and null strings.
 */
package jec.dto;

public class DistributionListMemberDTO {
    private int memberId;
    private String displayName;
    private String emailAddress;

    public DistributionListMemberDTO() {
    }
	
    public int getMemberId() {
        return memberId;
    }
	
    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }
	
    public String getDisplayName() {
        return displayName;
    }
	
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
	
    public String getEmailAddress() {
        return emailAddress;
    }
	
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
