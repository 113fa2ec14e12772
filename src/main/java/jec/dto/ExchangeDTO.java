package jec.dto;

import java.io.Serializable;

import jec.utils.AppLogger;

public class ExchangeDTO implements Serializable {
    private String uniqueIdForUrl = null;
    private String url;    

    /**
     * Falls back to a timestamp-based id when none was set.
     */
    public String getUniqueIdForUrl() {
        // The generated id is stored, so every later call returns the same value.
        if (uniqueIdForUrl == null) {
            uniqueIdForUrl = "" + System.currentTimeMillis();
            AppLogger.getLogger().warn("UniqueIdForUrl is null, generated: " + uniqueIdForUrl);
        }
        return uniqueIdForUrl;
    }

    /**
     * Null is ignored. Each '/' becomes "xF8FF" only when a slash appears after index 0: "a/b"
     * gives "axF8FFb", while "/a" is stored unchanged.
     */
    public void setUniqueIdForUrl(String uniqueIdForUrl) {
        if (uniqueIdForUrl != null) {
            String cleanUp = uniqueIdForUrl;
            if (uniqueIdForUrl.indexOf("/") > 0) {
                cleanUp = cleanUp.replaceAll("/", "xF8FF");
            }
            this.uniqueIdForUrl = cleanUp;
        }
    }

    public String getUrl() {
        return url;
    }
	
    public void setUrl(String url) {
        this.url = url;
    }

}
