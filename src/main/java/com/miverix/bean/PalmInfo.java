/*
 * Mutable record of one frame's measurements, with no behaviour of its own. All fields start as
 * zero or null. The short constructors set only the error code, message and centre, plus the
 * radius in the five-argument one, and the ints they take widen to float. Only centre, radius and
 * luma have getters; the rest are write-only. hasImage is an int kept apart from image, so setting
 * one does not set the other.
 */
package com.miverix.bean;

import android.graphics.Bitmap;

/**
 * What the gate measured on one frame: palm centre and radius in pixels, ISO, luma, noise and
 * clarity, the error it raised and, for some errors, the frame itself.
 */
public class PalmInfo {
    private int iso;
    private float cx;
    private float cy;
    private float cr;
    private double luma;
    private double noise;
    private double sharpness;
    private double sharpEX;
    private int errorCode;
    private String errorMessage;
    private int hasImage;
    private Bitmap image;

    public PalmInfo() {
    }

    public PalmInfo(int errorCode, String errorMessage, int cx, int cy) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.cx = cx;
        this.cy = cy;
    }

    /**
     * Chains to the four-argument constructor, then adds the radius.
     */
    public PalmInfo(int errorCode, String errorMessage, int cx, int cy, int cr) {
        this(errorCode, errorMessage, cx, cy);
        this.cr = cr;
    }

    public void setIso(int iso) {
        this.iso = iso;
    }

    public float getCx() {
        return cx;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public float getCr() {
        return cr;
    }

    public void setCr(float cr) {
        this.cr = cr;
    }

    public double getLuma() {
        return luma;
    }

    public void setLuma(double luma) {
        this.luma = luma;
    }

    public void setNoise(double noise) {
        this.noise = noise;
    }

    public void setSharpness(double sharpness) {
        this.sharpness = sharpness;
    }

    public void setSharpEX(double sharpEX) {
        this.sharpEX = sharpEX;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setHasImage(int hasImage) {
        this.hasImage = hasImage;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
