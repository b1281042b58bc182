/*
 * Request body for the precheck and error calls, and the base of RegistBean, so registration
 * bodies carry the same six fields. It has setters only; Gson reads the fields directly and leaves
 * any null one out of the JSON.
 */
package com.miverix.bean;

/**
 * Device facts sent with the precheck and error-report calls.
 */
public class PrecheckBean {
    private String sessionId;
    private String deviceId;
    private String gaid;
    private String androidId;
    private String model;
    private String osVersion;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
