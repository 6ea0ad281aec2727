/*
 * Carries one feedback submission as write-only state: callers fill it through the setters, and
 * with no getters the values leave only through the private fields.
 */
package com.xt.powersave.relaxed.bean;

/**
 * A feedback entry sent to the backend; Gson writes the fields as JSON.
 */
public class RelaxFeedbackBean {
    private String appSource;
    private String appVersion;
    private String deviceId;
    private String content;
    private String contactInformation;
    /**
     * Being an int, it reads 0 when its setter is never called, while unset String fields stay
     * null.
     */
    private int feedbackType;

    public void setAppSource(String appSource) {
        this.appSource = appSource;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContactInformation(String contactInformation) {
        this.contactInformation = contactInformation;
    }

    public void setFeedbackType(int feedbackType) {
        this.feedbackType = feedbackType;
    }
}
