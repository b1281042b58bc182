/*
 * A mutable holder of three public doubles; nothing here checks or changes their range.
 */
package com.miverix.sdk.gesture;

/**
 * One hand landmark in MediaPipe's normalized coordinates.
 */
public class Point {
    public double x;
    public double y;
    public double z;

    public Point(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
