package jec.dto;

import java.io.Serializable;

/**
 * A mailbox folder: its display name, and its URL (getUrl) to list its subfolders.
 */
public class FolderDTO extends ExchangeDTO implements Serializable {
    /**
     * Display name only; the folder's URL is the inherited getUrl.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
