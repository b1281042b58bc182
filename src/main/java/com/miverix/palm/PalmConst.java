/*
 * Integer codes for palm capture states, from the start state 0 through checks, success and
 * movement hints.
 */
package com.miverix.palm;

public class PalmConst {

    public static final int STATE_BEGAIN = 0;

    public static final int STATE_NOT_PALM = 1;

    public static final int STATE_BAD_IMAGE = 2;

    public static final int STATE_OTSU_SMALL = 3;

    public static final int STATE_CONTOURS_NOT_FOUND = 4;

    public static final int STATE_CONTOURS_TOO_SMALL = 5;

    public static final int STATE_KEYPOINTS_NOT_FOUND = 6;

    public static final int STATE_KEYPOINTS_IS_WRONG = 7;

    public static final int STATE_PALM_EXTEND = 8;

    public static final int STATE_PALM_PUT_RIGHT = 9;

    public static final int STATE_PALM_UNKNOWN_ERROR = 10;

    public static final int STATE_DEAL_SUCCESS = 11;

    public static final int STATE_MOVE_UP = 12;

    public static final int STATE_MOVE_DOWN = 13;

    public static final int STATE_MOVE_LEFT = 14;

    public static final int STATE_MOVE_RIGHT = 15;

    public static final int STATE_A_PALM = 16;

    /**
     * Shares the value 16 with STATE_A_PALM, so a switch on these codes cannot hold both as
     * separate cases, and an int 16 matches either name.
     */
    public static final int FOUR_POINT_LOCATION_WRONG = 16;

}
