/*
 * Registration body: Gson writes these three fields together with the six inherited from
 * PrecheckBean, so one object carries both the device facts and the features.
 */
package com.miverix.bean;

/**
 * Registration request: the device facts of a precheck, the SDK version and both hands' gzipped
 * features.
 */
public class RegistBean extends PrecheckBean {
    private String sdkVer;
    private String featureRight;
    private String featureLeft;

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public void setFeatureRight(String featureRight) {
        this.featureRight = featureRight;
    }

    public void setFeatureLeft(String featureLeft) {
        this.featureLeft = featureLeft;
    }
}
