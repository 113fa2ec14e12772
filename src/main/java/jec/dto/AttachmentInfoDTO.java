/*
 * A getter/setter holder for the name, url, size and content type of an attachment, using the same
 * field names as AttachmentDTO but carrying no content.
 */
package jec.dto;

import java.io.Serializable;

/**
 * What the server lists for an attachment, without its content.
 */
public class AttachmentInfoDTO implements Serializable {
    private String name;
    private String url;
    /**
     * Stays 0 until it is set.
     */
    private long size;
    private String contentType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
