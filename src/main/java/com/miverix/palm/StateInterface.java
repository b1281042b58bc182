/*
 * Listener contract that PalmInterface forwards its state, log, identification and threshold
 * reports to.
 */
package com.miverix.palm;

public interface StateInterface {

    void setStateCallBack(int state,String loghtm);

    void printLogCallBack(int state,String loghtm);

    void identifyCallBack(int index, double maxSim);

    void greaterThreshold(int[] index, double[] greaterSim);

}
