/*
 * Holds a palm id and a score read from the server's JSON; it has no accessors.
 */
package com.miverix.bean;

/**
 * One palm the server already holds that matched a registration, with its similarity score.
 */
public class DataPalmBean {
    private String palmid;
    private double score;
}
