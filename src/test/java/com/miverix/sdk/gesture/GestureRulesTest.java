/*
 * Checks GestureRecognition.recognizeGesture on Person poses turned into Point lists, and the
 * segment test in GestureRecognitionUtils. The result holds the hand side, the gesture name and,
 * at index 2, a reason text; recognize keeps just the first two.
 */
package com.miverix.sdk.gesture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talletro.example.Person;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GestureRulesTest {
    private static String[] recognize(float[][] pose) {
        String[] result = GestureRecognition.recognizeGesture(toPoints(pose));
        return new String[] {result[0], result[1]};
    }

    @Test
    public void eachGestureIsRecognizedOnEitherHand() throws Exception {
        for (String gesture : new String[] {"fiveopen", "nofinger", "thumb", "oneopen"}) {
            // Person.mirrored of each pose must give the same gesture, with left instead of right.
            assertArrayEquals(gesture, new String[] {"right", gesture}, recognize(Person.pose(gesture)));
            assertArrayEquals(gesture, new String[] {"left", gesture}, recognize(Person.mirrored(Person.pose(gesture))));
        }
    }

    @Test
    public void aHandUpsideDownOrHalfClosedIsNoGesture() throws Exception {
        float[][] upsideDown = Person.pose("fiveopen");
        for (float[] p : upsideDown) {
            // y becomes 1 - y, turning the hand upside down in normalized coordinates; the side
            // must be unknow and the reason text must be the one checked below.
            p[1] = 1 - p[1];
        }
        String[] result = GestureRecognition.recognizeGesture(toPoints(upsideDown));
        assertEquals("unknow", result[0]);
        assertEquals("手角度不对", result[2]);

        float[][] half = Person.pose("fiveopen");
        float[][] fist = Person.pose("nofinger");
        // Landmarks 9 to 12 come from the fist, so one group of points is folded while the rest
        // stay open, and neither side nor gesture is recognized.
        for (int i = 9; i < 13; i++) {
            half[i] = fist[i];
        }
        assertArrayEquals(new String[] {"unknow", "unknow"}, recognize(half));
    }

    @Test
    public void segmentsIntersectOnlyWhereTheyCrossOrTouch() {
        Point a = new Point(0, 0, 0), b = new Point(2, 2, 0);
        // Crossing diagonals intersect, and a segment ending at (1, 1) on a-b counts by touching;
        // the parallel one offset by one does not.
        assertTrue(GestureRecognitionUtils.doSegmentsIntersect(a, b, new Point(0, 2, 0), new Point(2, 0, 0)));
        assertTrue(GestureRecognitionUtils.doSegmentsIntersect(a, b, new Point(1, 1, 0), new Point(2, 0, 0)));
        assertFalse(GestureRecognitionUtils.doSegmentsIntersect(a, b, new Point(0, 1, 0), new Point(1, 2, 0)));
    }

    private static List<Point> toPoints(float[][] pose) {
        List<Point> points = new ArrayList<>();
        for (float[] p : pose) {
            points.add(new Point(p[0], p[1], p[2]));
        }
        return points;
    }
}
