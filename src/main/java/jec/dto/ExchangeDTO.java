package jec.dto;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import jec.utils.AppLogger;

public class ExchangeDTO implements Serializable {
    /** The last time-based id handed out; the next is one more when the clock has not moved past it. */
    static final AtomicLong lastTimeId = new AtomicLong();
    private String uniqueIdForUrl = null;
    private String url;    

    /**
     * Falls back to a timestamp-based id when none was set.
     */
    public String getUniqueIdForUrl() {
        // The generated id is stored, so every later call returns the same value.
        if (uniqueIdForUrl == null) {
            uniqueIdForUrl = "" + lastTimeId.updateAndGet(t -> Math.max(t + 1, System.currentTimeMillis()));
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
