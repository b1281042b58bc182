/*
 * Geometry helpers over points with x, y and z fields, used by the gesture classifier. Distances
 * and joint angles come in 3D and xy-only forms. Point-to-line distance and segment intersection
 * work in the xy plane only, and line angles are 3D folded to at most 90 degrees. Angles are in
 * degrees, and no method keeps state.
 */
package com.miverix.sdk.gesture;

public class GestureRecognitionUtils {

    public static double calculateDistance(Point p1, Point p2) {
        return Math.sqrt(
                Math.pow((p1.x - p2.x), 2) + Math.pow((p1.y - p2.y), 2) + Math.pow((p1.z - p2.z), 2));
    }

    public static double calculateDistance2D(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Returns the angle at joint between the xy projections of start and end, from acos of the
     * normalised dot product. A zero-length vector gives 0/0 and so NaN.
     */
    public static double calculateAngle2D(Point start, Point joint, Point end) {
        double[] vector1 = new double[] { start.x - joint.x, start.y - joint.y };
        double[] vector2 = new double[] { end.x - joint.x, end.y - joint.y };
        double dot = vector1[0] * vector2[0] + vector1[1] * vector2[1];
        double mag1 = Math.sqrt(vector1[0] * vector1[0] + vector1[1] * vector1[1]);
        double mag2 = Math.sqrt(vector2[0] * vector2[0] + vector2[1] * vector2[1]);
        return Math.toDegrees(Math.acos(dot / (mag1 * mag2)));
    }

    public static double calculateAngle(Point start, Point joint, Point end) {

        double[] vector1 = new double[] { start.x - joint.x, start.y - joint.y, start.z - joint.z };
        double[] vector2 = new double[] { end.x - joint.x, end.y - joint.y, end.z - joint.z };
        double dot = vector1[0] * vector2[0] + vector1[1] * vector2[1] + vector1[2] * vector2[2];
        double mag1 = Math.sqrt(vector1[0] * vector1[0] + vector1[1] * vector1[1] + vector1[2] * vector1[2]);
        double mag2 = Math.sqrt(vector2[0] * vector2[0] + vector2[1] * vector2[1] + vector2[2] * vector2[2]);
        // Clamping the cosine to [-1, 1] keeps rounding just past ±1 from making acos return NaN.
        // Points on opposite sides of the joint along one line give 180.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot / (mag1 * mag2)))));
    }

    // 计算点到直线的距离
    public static double distancePointToLine(Point p, Point l1, Point l2) {
        // The line through l1 and l2 is written as Ax + By + C = 0. For example, l1 (0,0) and l2
        // (1,0) give A 0, B −1 and C 0, so the result is |p.y|. l1 and l2 must differ in xy, or
        // the divisor is zero.
        double A = l2.y - l1.y;
        double B = l1.x - l2.x;
        double C = l2.x * l1.y - l1.x * l2.y;
        return Math.abs(A * p.x + B * p.y + C) / Math.sqrt(A * A + B * B);
    }

    /**
     * True when p lies in the xy bounding box of a–b and the cross product of p−a and b−a is
     * within 1e-6 of zero.
     */
    public static boolean isPointOnSegment(Point a, Point b, Point p) {
        return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) &&
                Math.min(a.y, b.y) <= p.y && p.y <= Math.max(a.y, b.y) &&
                Math.abs((p.x - a.x) * (b.y - a.y) - (p.y - a.y) * (b.x - a.x)) < 1e-6;
    }

    // 判断两条线段是否相交
    public static boolean doSegmentsIntersect(Point a, Point b, Point c, Point d) {
        // Disjoint xy bounding boxes rule out an intersection before any cross products are
        // computed.
        if (Math.max(a.x, b.x) < Math.min(c.x, d.x) || Math.max(c.x, d.x) < Math.min(a.x, b.x) ||
                Math.max(a.y, b.y) < Math.min(c.y, d.y) || Math.max(c.y, d.y) < Math.min(a.y, b.y)) {
            return false;
        }

        // Side of c and d against a-b, then of a and b against c-d: the cross product of the
        // segment's direction and the point's offset from its start, zero on its line.
        double d1 = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
        double d2 = (b.x - a.x) * (d.y - a.y) - (b.y - a.y) * (d.x - a.x);
        double d3 = (d.x - c.x) * (a.y - c.y) - (d.y - c.y) * (a.x - c.x);
        double d4 = (d.x - c.x) * (b.y - c.y) - (d.y - c.y) * (b.x - c.x);

        // An endpoint exactly on the other segment's line counts only if it lies within that
        // segment, so segments that merely touch return true.
        if (d1 == 0.0 && isPointOnSegment(a, b, c))
            return true;
        if (d2 == 0.0 && isPointOnSegment(a, b, d))
            return true;
        if (d3 == 0.0 && isPointOnSegment(c, d, a))
            return true;
        if (d4 == 0.0 && isPointOnSegment(c, d, b))
            return true;

        // Otherwise the segments cross only if each straddles the other's line, so each pair of
        // signs must differ.
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    // 计算两条线段的夹角
    public static double calculateLinesAngle(Point l1, Point l2, Point l3, Point l4) {
        double[] vector1 = new double[] { l2.x - l1.x, l2.y - l1.y, l2.z - l1.z };
        double[] vector2 = new double[] { l4.x - l3.x, l4.y - l3.y, l4.z - l3.z };

        double dot = vector1[0] * vector2[0] + vector1[1] * vector2[1] + vector1[2] * vector2[2];
        double mag1 = Math.sqrt(vector1[0] * vector1[0] + vector1[1] * vector1[1] + vector1[2] * vector1[2]);

        double mag2 = Math.sqrt(vector2[0] * vector2[0] + vector2[1] * vector2[1] + vector2[2] * vector2[2]);
        double cosTheta = dot / (mag1 * mag2);
        double theta = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosTheta))));
        // Folding θ to min(θ, 180 − θ) ignores segment direction: 170 and 10 degrees both give 10,
        // and the result lies in [0, 90].
        return Math.min(theta, 180 - theta);
    }

}
