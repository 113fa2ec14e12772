package jec.dto;

import java.io.Serializable;

public class ExchangeAddressDTO implements Serializable {
    private String street = null;
    private String city = null;
    private String provinceOrState = null;
    private String postcode = null;
    private String countryOrRegion = null; 
	
    // address lines; derived from street when not set, and joined into street when street is not set
    private String address1 = null;
    private String address2 = null;	

    /**
     * Takes precedence over the first line split from street.
     */
    public void setAddress1(String value) {
        this.address1 = value;
    }

    /**
     * Takes precedence over the remaining lines split from street.
     */
    public void setAddress2(String value) {    	
        this.address2 = value;    	
    }

    /**
     * Derived on demand: a null address1 with a non-null street fills the address lines that are
     * still null from street. With street null, it stays null.
     */
    public String getAddress1() {
        if (address1 == null) {
            splitStreet(street);
        }    	
        return address1;
    }

    public String getAddress2() {
        if (address2 == null) {
            splitStreet(street);
        }
        return address2;
    }
	
    /**
     * Fills address1 and address2 together, whichever getter asked, but keeps a line that is already
     * set. The first line goes to address1 and the rest are concatenated with no separator, e.g. "1
     * Main St\nSuite 4\nRear" gives "1 Main St" and "Suite 4Rear". An empty street gives two empty
     * strings.
     */
    private void splitStreet(String fullStreet) {
        if (fullStreet != null) {
            String[] lines = fullStreet.split("\n|\n\r|\r\n|\r");        	
            String rest = "";
            if (lines != null && lines.length > 0) {
                if (address1 == null) address1 = lines[0];
                for (int i = 1 ; i < lines.length; i++) {
                    rest = rest + lines[i];
                }
            }
            if (address2 == null) address2 = rest;
        }
    }
    /**
     * Result is address1, a newline, then address2. The newline is added only when the first part
     * is non-empty. Both lines null leaves street null.
     */
    private void joinAddressLines() {
        if (address1 != null) {
            street = address1;
        } 
        if (address2 != null) {
            if (street != null && street.length() > 0) {
                street = street + "\n";
            }
            street = (street == null ? "" : street) + address2;
        }    	
    }
	
	
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryOrRegion() {
        return countryOrRegion;
    }

    public void setCountryOrRegion(String countryOrRegion) {
        this.countryOrRegion = countryOrRegion;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getProvinceOrState() {
        return provinceOrState;
    }

    public void setProvinceOrState(String provinceOrState) {
        this.provinceOrState = provinceOrState;
    }

    /**
     * Once street is built from the lines it is kept, so later setAddress1/setAddress2 calls no
     * longer change it.
     */
    public String getStreet() {
        if (street == null) {
            joinAddressLines();
        }
		
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }	
}
