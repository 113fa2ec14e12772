/*
 * Carries one attachment between caller and connector, with separate fields for each way of giving
 * its content and for what the server reports about it.
 */
package jec.dto;

import java.io.InputStream;
import java.io.Serializable;

/**
 * An attachment: to send, a file path or a FileInputStream (inputStreamContent); as read from
 * the server, its bytes plus url, content type and size. A non-null cid marks an inline attachment.
 */
public class AttachmentDTO implements Serializable {
    private String name;
    private String path;
    /**
     * Filled, together with the name, for each attachment part that the WebDAV connector's
     * loadEmail parses.
     */
    private byte[] byteData;
    private String cid;
    /**
     * transient because an InputStream is not Serializable, so a serialized copy of this DTO comes
     * back with a null stream.
     */
    private transient InputStream inputStreamContent;
    private String url;
    private String contentType;
    /**
     * Stays 0 until it is set; being a long, it holds sizes past 2 GB.
     */
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public InputStream getInputStreamContent() {
        return inputStreamContent;
    }

    public void setInputStreamContent(InputStream inputStreamContent) {
        this.inputStreamContent = inputStreamContent;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
