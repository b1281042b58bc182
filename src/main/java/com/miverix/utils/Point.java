/*
 * An immutable pixel-space point whose only behaviour is measuring straight-line distance.
 */
package com.miverix.utils;

/**
 * A point in bitmap pixels.
 */
public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean distance computed in floats, for example (0,0) to (3,4) gives 5.
     */
    public float distanceTo(Point other) {
        float dx = x - other.x;
        float dy = y - other.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
