package com.miverix.bean;

/**
 * Registration request: device facts and both hands' gzipped features.
 */
public class RegistBean {
    private String sessionId;
    private String sdkVer;
    private String deviceId;
    private String gaid;
    private String androidId;
    private String model;
    private String osVersion;
    private String featureRight;
    private String featureLeft;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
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

    public void setFeatureRight(String featureRight) {
        this.featureRight = featureRight;
    }

    public void setFeatureLeft(String featureLeft) {
        this.featureLeft = featureLeft;
    }
}
