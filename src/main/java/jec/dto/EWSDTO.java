package jec.dto;

import java.io.Serializable;

/**
 * An EWS item reference: item id and change key.
 */
public class EWSDTO implements Serializable {
    private String id;
    /**
     * Names one version of the item together with id; an update needs the current one.
     */
    private String changeKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChangeKey() {
        return changeKey;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }
}
