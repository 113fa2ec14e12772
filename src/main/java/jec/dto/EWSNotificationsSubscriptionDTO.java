package jec.dto;

/**
 * A pull subscription to EWS notifications: its id and the last watermark.
 */
public class EWSNotificationsSubscriptionDTO {
    private String subscriptionId;
    /**
     * Replace it with the watermark of each pull so the next pull resumes after it.
     */
    private String watermark;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getWatermark() {
        return watermark;
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark;
    }
}
