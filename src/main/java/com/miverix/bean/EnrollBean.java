/*
 * Plain holder for the session request body. Gson writes its two fields by name, and leaves a null
 * field out of the JSON.
 */
package com.miverix.bean;

/**
 * Request body of the session call: the device asking and the business type (VERIFY or SCAN).
 */
public class EnrollBean {
    private String deviceId;
    private String bizType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }
}
